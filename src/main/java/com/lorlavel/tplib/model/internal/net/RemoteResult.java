/*
 * Parses an HTTP response body, as JSON or as XML, into one map of names to values and answers
 * typed lookups against it. The constructor runs the parse once and records whether it succeeded.
 * The static accessors take any map, so nested maps pulled out by pairsForKey or groupForKey can
 * be read with the same rules, and the instance versions pass the parsed result. Scalar lookups go
 * through rawValueForKey, which unwraps the one-attribute element shape the XML handler produces,
 * and string lookups are also URL-decoded. The inner XML handler fills the shared result map
 * directly as SAX events arrive.
 */
package com.lorlavel.tplib.model.internal.net;

import android.util.Log;

import com.fasterxml.jackson.jr.ob.JSON;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.util.DebugOptions;
import com.lorlavel.tplib.util.Objects;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class RemoteResult
{
	public static enum ResultFormat { JSON, XML }
	private static enum ParseState { INIT, START, ROOT, GROUP, END, ERROR }
	
	/**
	 * Filled only by parseFromData during construction; getResult hands out this same map, not a
	 * copy.
	 */
	private final HashMap<String, Object> result = new HashMap<String, Object>();
	private final int httpResponseCode;
	private final boolean parseSuccess;
	private final ResultFormat format;

	/**
	 * URL-decodes as UTF-8, so both + and %20 become a space. Null passes through as null, while
	 * any decoding error yields an empty string, the initial value.
	 */
	private static String decodeEscapedValue(String value)
	{
		String decoded = "";
		try
		{
			decoded = value == null ? null : URLDecoder.decode(value, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
		}
		catch(Exception e)
		{
		}
		return decoded;
	}
	
	/**
	 * Both a null decoded value and the literal text null come back as an empty string, so this
	 * never returns null.
	 */
	public static String valueForKey(Map<String, Object> result, String key)
	{
        final String decoded = decodeEscapedValue(Objects.toString(rawValueForKey(result, key)));
		return decoded == null || "null".equals(decoded) ? "" : decoded;
	}
	
	/**
	 * A null stream skips parsing and counts as a failed parse; the response code is kept either
	 * way.
	 */
	public RemoteResult(int httpResponseCode, InputStream in, ResultFormat format) 
	{
		this.httpResponseCode = httpResponseCode;
		this.parseSuccess = in != null && parseFromData(in, format);
		this.format = format;
	}
	
	public int getHttpResponseCode() 
	{
		return httpResponseCode;
	}

	public boolean wasDataParsed()
	{		
		return parseSuccess;
	}
	
	public ResultFormat getFormat()
	{
		return format;
	}
	
	public Map<String, Object> getResult()
	{
		return result;
	}
	
	private Object rawValueForKey(String key)
	{
		return rawValueForKey(result, key);
	}
	
	/**
	 * A key whose value is a map, or a list starting with a map, is treated as an attribute set.
	 * One entry gives that set's entry named value, and more than one gives null. Otherwise the
	 * plain value stored under the key is returned. For example, XML name value="x" under the root
	 * is stored as a one-map list and yields x, while a single id=3 attribute yields null.
	 */
	public static Object rawValueForKey(Map<String, Object> result, String key)
	{
		Object value = null;
		if(key != null)
		{
			final Map<String, Object> pairs = pairsForKey(result, key);
			if(pairs == null)
			{
				value = result.get(key);
			}
			else if(pairs.size() > 1)
			{
				value = null;
			}
			else
			{
				value = pairs.get("value");
			}
		}
		
		return value;
	}
    
    public String valueForKey(String key) 
    {
    	return valueForKey(result, key);
    }
    
    public int intValueForKey(String key) 
    {
    	return intValueForKey(result, key);
    }
    
    /**
     * The numeric, boolean and time forms convert the raw, undecoded value; what an absent or
     * unparsable value becomes is decided by Objects.
     */
    public static int intValueForKey(Map<String, Object> result, String key) 
    {
		return Objects.parseInt(rawValueForKey(result, key));
    }
    
    public long longValueForKey(String key) 
    {
    	return longValueForKey(result, key);
    }
    
    public static long longValueForKey(Map<String, Object> result, String key) 
    {
    	return Objects.parseLong(rawValueForKey(result, key));
    }
    
    public float floatValueForKey(String key) 
    {
    	return floatValueForKey(result, key);
    }
    
    public static float floatValueForKey(Map<String, Object> result, String key) 
    {
		return Objects.parseFloat(rawValueForKey(result, key));
    }
    
    public boolean boolValueForKey(String key) 
    {
    	return boolValueForKey(result, key);
    }
    
    public static boolean boolValueForKey(Map<String, Object> result, String key) 
    {
    	return Objects.parseBoolean(rawValueForKey(result, key));
    }
    
    public TimeInterval timeValueForKey(String key)
    {
    	return timeValueForKey(result, key);
    }
    
    public static TimeInterval timeValueForKey(Map<String, Object> result, String key)
    {
    	return new TimeInterval(Objects.parseLong(rawValueForKey(result, key)));
    }

	public Map<String, Object> pairsForKey(String key) 
	{
		return pairsForKey(result, key);
	}
	
	/**
	 * Returns the map stored under the key, or the first element of a stored list when that
	 * element is a map. Any other value, an empty list or a missing key gives null, and later list
	 * elements are ignored.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> pairsForKey(Map<String, Object> result, String key) 
	{
        Map<String, Object> pairs = null;
        
		Object value = result.get(key);
		        
        if(value instanceof List)
	    {
	    	final List<?> list = (List<?>) value;
	        if(list != null && !list.isEmpty())
	        {
	            value = list.get(0);
	            if(value instanceof Map)
	            {
	                pairs = (Map<String, Object>) value;
	            }
	        }
	    }
		else if (value instanceof Map)
		{
			pairs = (Map<String, Object>) value; 
		}
		
		return pairs;
	}
	
	public List<Map<String, Object>> groupForKey(String key) 
	{
		return groupForKey(result, key, null);
	}
	
	public List<Map<String, Object>> groupForKey(String key1, String key2) 
	{
		return groupForKey(result, key1, key2);
	}
	
	public static List<Map<String, Object>> groupForKey(Map<String, Object> result, String key) 
	{
		return groupForKey(result, key, null);
	}
	
	/**
	 * A list under key1 is returned as is, a map under key1 is searched for key2 one level deeper,
	 * and anything else gives null. For example, campaigns={campaign=[...]} with campaigns and
	 * campaign returns the inner list. In the XML form, campaigns itself holds the list, so it is
	 * returned at the first step.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> groupForKey(Map<String, Object> result, String key1, String key2) 
	{
		List<Map<String, Object>> group = null;
		Object value = result.get(key1);
	    if(value instanceof List)
	    {
	    	value = (List<Map<String, Object>>) value;
	    }
	    else if(value instanceof Map)
	    {
	    	value = groupForKey((Map<String, Object>) value, key2, null);
	    }
	    else
	    {
	    	value = null;
	    }
	    
	    group = (List<Map<String, Object>>) value;


		return group;
	}
	
	/**
	 * The value is cast without checking, so it must be a List of strings or absent; absent gives
	 * null, and a non-List throws ClassCastException here.
	 */
	public static List<String> stringArrayForKey(Map<String, Object> result, String key)
	{
		@SuppressWarnings("unchecked")
		final List<String> strings = (List<String>) result.get(key);
		return strings;
	}
	
	/**
	 * Logs the response code, the parse flag and every entry of the result, descending into nested
	 * maps.
	 */
	public void print()
	{
		Log.i(this.getClass().getSimpleName(), "HTTP Response Code: " + httpResponseCode);
		Log.i(this.getClass().getSimpleName(), "was parsed: " + parseSuccess);
		
		printMap(result);
	}
	
	private void printMap(Map<String, Object> data)
	{
		for(String key : data.keySet())
		{
			Log.i(this.getClass().getSimpleName(), "checking map key: " + key);
			printValueForKey(data, key);
		}
	}
	
	/**
	 * Lists with several items are logged item by item, numbered from 1, and each map item is
	 * spread over its entries. A single map with one entry is logged as its value entry, matching
	 * rawValueForKey. Nested maps recurse through printMap.
	 */
	@SuppressWarnings("unchecked")
	public void printValueForKey(Map<String, Object> result, String key)
	{
		Object value = result.get(key);
		if(value instanceof Map)
		{
			printMap((Map<String, Object>)value);
		}
		else if(value instanceof List)
		{
			final List<Object> list = (List<Object>)value;
			if(list != null)
			{
				if(list.size() > 1)
				{
					Log.i(this.getClass().getSimpleName(), "key: " + key + " group count: " + list.size());
					
					int i=0;
					Map<String, Object> map;
					String prefix;
					for(;i<list.size();i++)
					{
						prefix = " " + (i+1) + ". ";
						if(!(list.get(i) instanceof Map))
						{
							Log.i(this.getClass().getSimpleName(), prefix + "value:" + list.get(i));
							continue;
						}
						map = (Map<String, Object>)list.get(i);
						for(String mkey : map.keySet())
						{
							Log.i(this.getClass().getSimpleName(), prefix + "key: " + mkey + " value:" + map.get(mkey));
						}
					}
				}
				else if(!list.isEmpty() && !(list.get(0) instanceof Map))
				{
					Log.i(this.getClass().getSimpleName(), "key: " + key + " value: " + list.get(0));
				}
				else if(!list.isEmpty())
				{
					final Map<String, Object> map = (Map<String, Object>)list.get(0);
					if(map.size() == 1)
					{
						Log.i(this.getClass().getSimpleName(), "key: " + key + " value: " + map.get("value"));
					}
					else
					{
						for(String mkey : map.keySet())
						{
							Log.i(this.getClass().getSimpleName(), "key: " + key + " pairKey: " + mkey + " value:" + map.get(mkey));
						}
					}
				}
			}
			
		}
		else
		{
			Log.i(this.getClass().getSimpleName(), "key: " + key + " value: " + value);
		}
	}
	
    /**
     * Clears the previous result first. A JSON failure logs and returns false at once, leaving the
     * benchmark unfinished, and putAll runs only after a full parse. An XML failure, including any
     * Throwable from the handler, is logged and reported as false, and the map keeps whatever the
     * handler stored before the error.
     */
    private boolean parseFromData(InputStream in, ResultFormat format) 
	{
    	boolean success = true;
        
	    long timer = DebugOptions.startBenchmark();

		result.clear();
		
		if(format == ResultFormat.JSON)
		{
			try
			{
                Map<String, Object> data = JSON.std.mapFrom(in);
                result.putAll(data);
			}
			catch(Exception e)
			{
				Log.e(this.getClass().getSimpleName(), "Parse error", e);
				return false;
			} 

            DebugOptions.endBenchmark(timer, "JSON Parsing");
		}
		else
		{
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness is what makes SAX supply the localName the handler keys on;
			// validation stays off.
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			
			try 
			{
				SAXParser parser = factory.newSAXParser();
                parser.parse(in, new XMLHandler());
		        DebugOptions.endBenchmark(timer, "XML Parsing");
			}
			catch(Throwable t)
			{
				success = false;
				
				Log.e(this.getClass().getSimpleName(), "Parse error", t);
			}
		}
		
		return success;
	}
    
    /**
     * State machine over SAX events. Nothing is stored until an element named api, in any case,
     * moves it to ROOT, except that an element with a count attribute starts a group wherever it
     * appears. In ROOT, each element becomes a one-map list of its attributes under its local
     * name; in GROUP, every element's attributes are appended to the current group. For example,
     * api containing user name="a" and items count="2" holding two item id elements gives
     * user=[{name=a}] and items=[{id=1},{id=2}].
     */
    private class XMLHandler extends DefaultHandler
    {
    	private ParseState parseState = ParseState.INIT;
        private ArrayList<Map<String, String>> currentGroup;
        private String currentGroupName;
        
        public XMLHandler()
        {
            super();
        }
        
        /**
         * Keys are attribute local names, so namespace prefixes are dropped; null attributes give
         * an empty map.
         */
        private HashMap<String, String> attributesToMap(Attributes attributes)
        {
            final HashMap<String, String> map = new HashMap<String, String>();
            
            if(attributes != null)
            {
	            for(int i=0;i<attributes.getLength();i++) 
	            {
	            	map.put(attributes.getLocalName(i), attributes.getValue(i));
	            }
            }
        	
        	return map;
        }
        /**
         * Returning an empty source instead of null stops the parser from loading the entity from
         * its system id.
         */
        @Override 
        public InputSource resolveEntity (String publicId, String systemId)
        {
        	//ignore DTDs and all other external entities
        	return new InputSource(new ByteArrayInputStream(new byte[0]));
        }

        @Override 
        public void startDocument() 
        {
        	parseState = ParseState.START;
            currentGroup = null;
            currentGroupName = null;
        }    
        
        @Override 
        public void startElement(String uri, String localName, String qName, Attributes attributes) 
        {
			// The count value only sets the list's initial capacity; the list grows with the
			// elements actually present.
			String count = attributes.getValue("count");
			if(count != null)
			{
				parseState = ParseState.GROUP;
				final int c = Objects.parseInt(count);
				currentGroup = new ArrayList<Map<String, String>>(c);
				currentGroupName = localName;
				// The group element's own attributes become the first entry only when it has
				// attributes besides count, and count itself stays in that map.
				if(attributes.getLength() > 1)
				{
					currentGroup.add(attributesToMap(attributes));
				}
                // The list is stored at once and filled afterwards, so the result holds the same
                // list the later elements are added to. A later group with the same name replaces
                // it.
                result.put(localName, currentGroup);
			}
			else if(parseState == ParseState.GROUP)
			{
				currentGroup.add(attributesToMap(attributes));
			}
			else if(parseState == ParseState.ROOT)
            {
                final ArrayList<Map<String, String>> group = new ArrayList<Map<String, String>>(1);
                group.add(attributesToMap(attributes));
                // A repeated element name in ROOT state replaces the earlier entry rather than
                // adding to it.
                result.put(localName, group);
            }
			else if("api".equalsIgnoreCase(localName))
			{
				parseState = ParseState.ROOT;
			}
        }
        
        /**
         * Group state is not stacked: closing any element named like the most recent group,
         * ignoring case, returns to ROOT.
         */
        @Override 
        public void endElement(String uri, String localName, String qName) 
		{
        	if(localName != null && localName.equalsIgnoreCase(currentGroupName))
        	{
        		parseState = ParseState.ROOT;
        	}
		}
        
        @Override
        public void endDocument()
        {
        	parseState = ParseState.END;
        }
    }
}
