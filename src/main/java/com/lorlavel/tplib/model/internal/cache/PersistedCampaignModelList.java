/*
 * Keeps a local SQLite cache of ad campaigns that is replaced wholesale from a server
 * configuration map while each campaign keeps its click and impression counters. Every write goes
 * through one of the lazily built statements and sets needsRefill, so the next getCampaigns call
 * reloads the in-memory list from the table. Rows come back as String arrays in COLUMNS order, and
 * fillList turns them back into Campaign objects. getRunningCampaigns queries by the current time
 * and can drop campaigns that have reached their impression cap, and close releases the statements
 * and then the database.
 */
package com.lorlavel.tplib.model.internal.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lorlavel.tplib.model.Campaign;
import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.util.Objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PersistedCampaignModelList
{
    private static final String DATABASE_NAME = "textPlusCampaignModel";
    /**
     * Run in order on every open: the older campaign_cache table is dropped, while campaign_cache2
     * is only created when absent, so its rows survive from one open to the next. Every column is
     * declared CHAR, so values are stored and read back as text.
     */
    private static final String[] SQL_CREATE_TABLES =
    {
        "DROP TABLE IF EXISTS campaign_cache;",
        "CREATE TABLE IF NOT EXISTS campaign_cache2" +
            " (" +
            "'pk' INTEGER PRIMARY KEY," +
            "'identifier' CHAR," +
            "'campaign_key' CHAR," +
            "'width' CHAR," +
            "'height' CHAR," +
            "'imageurl' CHAR," +
            "'ad_key' CHAR," +
            "'minsec' CHAR," +
            "'firstn' CHAR," +
            "'campaign_start' CHAR," +
            "'campaign_end' CHAR," +
            "'enabled' CHAR," +
            "'impression_cap' CHAR," +
            "'continue_info' CHAR," +
            "'link1_info' CHAR," +
            "'link1_clicks' CHAR," +
            "'link2_info' CHAR," +
            "'link2_clicks' CHAR," +
            "'priority' CHAR," +
            "'impression_count' CHAR," +
            "'last_impression' CHAR," +
            "'mtu_enabled' CHAR," +
            "'products_versions' CHAR" +
            ");"

    };
    
    /**
     * Shared column order for every select and for the insert. fillList reads row[0] to row[21]
     * and storeCampaign binds its 22 arguments in this same order, so adding or moving a column
     * means changing all three together.
     */
    private static final String COLUMNS = 
			"identifier, " + 
	        "campaign_key, " +
	        "width, " +
	        "height, " +
	        "imageurl, " +
	        "ad_key, " +
	        "minsec, " +
	        "firstn, " +
	        "campaign_start, " +
	        "campaign_end, " +
	        "enabled, " +
	        "impression_cap, " +
	        "continue_info, " +
	        "link1_info, " +
	        "link1_clicks, " +
	        "link2_info, " +
	        "link2_clicks, " +
	        "priority, " +
	        "impression_count, " +
	        "last_impression, " +
	        "mtu_enabled, " +
	        "products_versions";

	private final LazySQLiteStatement clearCampaignCacheStatement = new LazySQLiteStatement("delete from campaign_cache2");
	private final LazySQLiteStatement fillCampaignListStatement = new LazySQLiteStatement(
			"select " + COLUMNS + " from campaign_cache2");
	/**
	 * Selects enabled campaigns whose start and end bracket the time bound to both placeholders.
	 * The ordering puts the least recently shown first, then higher priority, then fewer
	 * impressions, so the first row is the one to show next.
	 */
	private final LazySQLiteStatement findRunningCampaignStatement = new LazySQLiteStatement(
        "select " + COLUMNS + " from campaign_cache2" +
            " where campaign_start <= ?" +
            " and campaign_end >= ?" +
            " and enabled='true'" +
            " order by last_impression asc, priority desc, impression_count asc");

    /**
     * The placeholders are bound positionally from storeCampaign, so their order is the COLUMNS
     * order.
     */
    private final LazySQLiteStatement storeCampaignStatement = new LazySQLiteStatement("insert into campaign_cache2 (" + COLUMNS + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    private final LazySQLiteStatement getCampaignStatement = new LazySQLiteStatement("select " + COLUMNS + " from campaign_cache2 where identifier=?");
    /**
     * The new count is computed in Java by notifyCampaignShown; this statement only writes the
     * count and time for one identifier.
     */
    private final LazySQLiteStatement notifyCampaignShownStatement = new LazySQLiteStatement("update campaign_cache2 set impression_count=?, last_impression=?  where identifier=?");

    /**
     * In-memory copy of the whole table, rebuilt by getCampaigns when needsRefill is set.
     */
    private ArrayList<Campaign> campaignList = new ArrayList<Campaign>();
    /**
     * Starts true so the first getCampaigns call loads from disk; every write sets it again.
     */
    private boolean needsRefill = true;

	private Context context;
    private SQLiteDatabase db;
    
    /**
     * On SQLiteException the database is left null and the error is logged rather than thrown, so
     * construction itself does not fail when storage is unavailable.
     */
    public PersistedCampaignModelList(Context context)
    {
        this.context = context;
        try
        {
            this.db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            for(String sql : SQL_CREATE_TABLES)
            {
                db.execSQL(sql);
            }
        }
        catch(SQLiteException sqle)
        {
            this.db = null;
            Log.e(this.getClass().getSimpleName(), "Couldn't open or create database", sqle);
        }
    }
    
    /**
     * Statements are closed before the database they were run against. db is set to null
     * afterwards even when closing it threw, so a second close skips it.
     */
    public void close()
    {
		clearCampaignCacheStatement.close();
    	fillCampaignListStatement.close();
        findRunningCampaignStatement.close();
        storeCampaignStatement.close();
        getCampaignStatement.close();
        notifyCampaignShownStatement.close();
        
        if(db != null)
        {
	        try
	        {
	            db.close();
	        }
	        catch(SQLiteException sqle)
	        {
	            Log.e(this.getClass().getSimpleName(), "Couldn't close database", sqle);
	        }
            db = null;
        }
    }
    
    /**
     * Deletes every cached row and marks the in-memory list stale; it is called only inside the
     * transaction of updateCampaignsFromHconf.
     */
    private void clearCampaignList()
    {
    	clearCampaignCacheStatement.execute(db);
    	needsRefill = true;
    }
    
    /**
     * Writes one campaign as a new row, binding its getters in COLUMNS order. It does not check
     * for an existing row with the same identifier; updateCampaignsFromHconf clears the table
     * before its inserts.
     */
    private void storeCampaign(Campaign campaign)
    {
		storeCampaignStatement.execute(
			db,
		campaign.getIdentifier(),
		campaign.getCampaignKey(),
		campaign.getWidth(),
		campaign.getHeight(),
		campaign.getImageURL(),
		campaign.getAdKey(),
		campaign.getMinSecondsVisible(),
		campaign.getFirstNImpressions(),
		campaign.getCampaignStart(),
		campaign.getCampaignEnd(),
		campaign.getEnabled(),
		campaign.getImpressionCap(),
		campaign.getContinueInfo(),
		campaign.getLink1Info(),
		campaign.getLink1Clicks(),
		campaign.getLink2Info(),
		campaign.getLink2Clicks(),
		campaign.getPriority(),
		campaign.getImpressionCount(),
		campaign.getLastImpression(),
		campaign.getMtuEnabled(),
		campaign.getProductsVersions());
		needsRefill = true;
    }
    
    /**
     * Looks up rows by identifier through fillList without the impression-cap filter, returning
     * the first match or null when none exists.
     */
    private Campaign getCampaign(String id)
    {
    	final ArrayList<Campaign> result = new ArrayList<Campaign>();
    	fillList(result,  getCampaignStatement.query(db, id), false);
    	return result.size() > 0 ? result.get(0) : null;
    }
    
    /**
     * Turns each String row from the cursor into a Campaign, skipping null rows. When
     * checkImpCount is true, a campaign is kept only if its impression cap is below 1, which
     * counts as no cap, or if its impression count is still under the cap. For example, with cap 3
     * a count of 2 is kept and a count of 3 is dropped.
     */
    private void fillList(List<Campaign> list, Iterator<String[]> cursor, boolean checkImpCount)
    {
    	Campaign campaign;
    	String[] row;
    	int maxImp;
    	while(cursor.hasNext())
    	{
    		row = cursor.next();
    		if(row != null)
    		{
				campaign = new Campaign();
				campaign.setIdentifier(row[0]);
				campaign.setCampaignKey(row[1]);
				campaign.setWidth(row[2]);
				campaign.setHeight(row[3]);
				campaign.setImageURL(row[4]);
				campaign.setAdKey(row[5]);
				campaign.setMinSecondsVisible(row[6]);
				campaign.setFirstNImpressions(row[7]);
				campaign.setCampaignStart(row[8]);
				campaign.setCampaignEnd(row[9]);
				campaign.setEnabled(row[10]);
				campaign.setImpressionCap(row[11]);
				campaign.setContinueInfo(row[12]);
				campaign.setLink1Info(row[13]);
				campaign.setLink1Clicks(row[14]);
				campaign.setLink2Info(row[15]);
				campaign.setLink2Clicks(row[16]);
				campaign.setPriority(row[17]);
				campaign.setImpressionCount(row[18]);
				campaign.setLastImpression(row[19]);
				campaign.setMtuEnabled(row[20]);
				campaign.setProductsVersions(row[21]);

				maxImp = Objects.parseInt(campaign.getImpressionCap());
				if(!checkImpCount || maxImp < 1 || Objects.parseInt(campaign.getImpressionCount()) < maxImp)
				{
					list.add(campaign);
				}
	    	}
    	}
    }
    
    /**
     * Replaces the cached campaigns with those under campaigns/campaign in the server map. For any
     * campaign whose identifier is already stored, it carries over the link click counts, the
     * impression count and the last impression time. A missing group leaves the cache untouched.
     */
    public void updateCampaignsFromHconf(Map<String, Object> hconf) 
    {
        int newAds = 0;
        int oldAds = 0;

        List<Map<String, Object>> campaigns = RemoteResult.groupForKey(hconf, "campaigns", "campaign");
        if(campaigns != null)
        {
            final ArrayList<Campaign> newCampaignList = new ArrayList<Campaign>();

            // The lookups, the delete and all inserts share one transaction, so if anything throws
            // before setTransactionSuccessful, endTransaction rolls back and the old rows remain.
            db.beginTransaction();
            try
            {
                Campaign newCampaign, existingCampaign;
                for(Map<String, Object> pairs : campaigns)
                {
                    newCampaign = new Campaign(pairs);

                    // Each existing campaign must be read before clearCampaignList runs, because
                    // the delete removes the counters being carried over.
                    existingCampaign = getCampaign(newCampaign.getIdentifier());
                    if(existingCampaign != null)
                    {
                        //leave click counts alone
                        newCampaign.setLink1Clicks(existingCampaign.getLink1Clicks());
                        newCampaign.setLink2Clicks(existingCampaign.getLink2Clicks());
                        newCampaign.setImpressionCount(existingCampaign.getImpressionCount());
                        newCampaign.setLastImpression(existingCampaign.getLastImpression());

                        oldAds++;
                    }
                    else
                    {
                        newAds++;
                    }
                    newCampaignList.add(newCampaign);
                }

                // The table is emptied only after all new campaigns are built, so campaigns absent
                // from the new map drop out of the cache.
                clearCampaignList();

                for(Campaign newCamp : newCampaignList)
                {
                    storeCampaign(newCamp);
                }

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }

            needsRefill = true;

        }
    }
    
    /**
     * Returns the cached list, reloading it from the table only when a write has set needsRefill.
     * The same ArrayList instance is cleared and refilled on each reload, so a list held by a
     * caller changes after a later write followed by another call.
     */
    public List<Campaign> getCampaigns()
    {
    	if(needsRefill)
    	{
    		needsRefill = false;
    		campaignList.clear();
    		final Iterator<String[]> cursor = fillCampaignListStatement.query(db);
    		fillList(campaignList, cursor, false);
    	}
    	
    	return campaignList;
    }
    
	/**
	 * Builds a fresh list on each call, using the time in whole seconds since the epoch for both
	 * bounds and filtering out campaigns that have reached their impression cap.
	 */
	public List<Campaign> getRunningCampaigns()
    {
		final String dateStr = Long.toString(System.currentTimeMillis()/1000L);

		final ArrayList<Campaign> list = new ArrayList<Campaign>();
		final Iterator<String[]> cursor = findRunningCampaignStatement.query(db, dateStr, dateStr);
    	
		fillList(list, cursor, true);
		return list;
    }
	
	/**
	 * Returns the head of the ordered running list, which is the least recently shown eligible
	 * campaign, or null when none is running.
	 */
	public Campaign getRunningCampaign()
	{
		final List<Campaign> list = getRunningCampaigns();
		return list == null || list.size() == 0 ? null : list.get(0);
	}
	
	/**
	 * The new count is the impression count on the passed Campaign plus one, so 4 becomes 5. It is
	 * written with the current time in milliseconds, and only the row is updated, not the passed
	 * object.
	 */
	public void notifyCampaignShown(Campaign campaign)
	{
		final int impressions = Objects.parseInt(campaign.getImpressionCount()) + 1;
		notifyCampaignShownStatement.execute(db, impressions, System.currentTimeMillis(), campaign.getIdentifier());
		needsRefill = true;
	}
}
