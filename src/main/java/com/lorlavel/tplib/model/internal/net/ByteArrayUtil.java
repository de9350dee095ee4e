/*
 * Static helpers for byte arrays: one wraps an array in an input stream and the other joins
 * several arrays into one.
 */
package com.lorlavel.tplib.model.internal.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayUtil
{
	public static InputStream toStream(byte[] bytes)
	{
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	/**
	 * Null arrays inside the varargs are skipped, and a null varargs array yields an empty result;
	 * for example {1,2}, null, {3} gives {1,2,3}. Lengths are summed first so the result is
	 * allocated once.
	 */
	public static byte[] append(byte[]... byteArrays)
	{
		final byte[] result;
		if(byteArrays == null)
		{
			result = new byte[0];
		}
		else
		{
			int totalLen = 0;
			for(int i = 0; i < byteArrays.length; i++)
			{
				final byte[] ba = byteArrays[i];
				if(ba != null)
				{
					totalLen += ba.length;
				}
			}

			result = new byte[totalLen];
			
			int destPos = 0;
			for(int i = 0; i < byteArrays.length; i++)
			{
				final byte[] ba = byteArrays[i];
				if(ba != null)
				{
					System.arraycopy(ba, 0, result, destPos, ba.length);
					destPos += ba.length;
				}
			}
		}

		return result;
	}
}
