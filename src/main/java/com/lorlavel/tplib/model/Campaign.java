/*
 * Holds one campaign record read from a string-keyed map, with every field kept as the raw string
 * found under a short key such as "imgurl" or "prio"; nothing is converted or checked when it is
 * loaded. The fields continue, l1data and l2data hold rectangle text, and getClickableAreas parses
 * that text into ClickableArea objects on every call. The impression count, link click counts and
 * last impression have no map key, so only their setters fill them. ClickableArea is a RectF that
 * also carries a name and an optional url.
 */
package com.lorlavel.tplib.model;

import android.graphics.RectF;

import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.util.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Campaign {

    /**
     * A rectangle given as origin plus size, stored by RectF as four corners, with a name and an
     * optional url.
     */
    public static class ClickableArea extends RectF {

        public final String name;
        public final String url;

        public ClickableArea(String name, int l, int t, int _w, int _h, String url) {
            // RectF keeps right and bottom edges rather than a size, so the width and height are
            // added to the origin. For example, (10, 20, 100, 50) gives right 110 and bottom 70,
            // and toString gets the width and height back by subtracting.
            super(l, t, l + _w, t + _h);
            this.name = name;
            this.url = url;
        }

        @Override
        public String toString() {
            String desc = this.name;
            if (!Objects.isNullOrEmpty(url))
                desc = desc + ", " + url;
            desc = desc + " (" + left + "," + top + "," + (right - left) + "," + (bottom - top) + ")";

            return desc;
        }

        // data is "x,y,w,h" or "x,y,w,h,url"
        private static ClickableArea parse(String name, String s) {
            // Returns null when s is null or does not split into exactly four or five parts, and
            // the caller skips null results. String.split drops trailing empty parts, so
            // "1,2,3,4," counts as the four-part form. A url that contains a comma gives more than
            // five parts and is rejected.
            ClickableArea area = null;
            if (s != null) {
                String[] parts = s.split(",");
                if (parts.length == 4) {
                    int l = Objects.parseInt(parts[0]);
                    int t = Objects.parseInt(parts[1]);
                    int w = Objects.parseInt(parts[2]);
                    int h = Objects.parseInt(parts[3]);
                    area = new ClickableArea(name, l, t, w, h, null);
                } else if (parts.length == 5) {
                    int l = Objects.parseInt(parts[0]);
                    int t = Objects.parseInt(parts[1]);
                    int w = Objects.parseInt(parts[2]);
                    int h = Objects.parseInt(parts[3]);
                    area = new ClickableArea(name, l, t, w, h, parts[4]);
                }
            }

            return area;
        }

    }

    /**
     * The trailing comment on each field names the map key the constructor reads into it.
     */
    private String      identifier;                 // id
    private String      campaignKey;                // key
    private String      height;                     // h
    private String      width;                      // w
    private String      imageURL;                   // imgurl
    private String      adKey;                      // adKey
    private String      minSecondsVisible;          // minsec
    private String      firstNImpressions;          // firstn
    private String      campaignStart;              // start
    private String      campaignEnd;                // end
    private String      enabled;                    // enabled
    private String      impression_cap;             // impcap
    private String      continue_info;              // continue (clickable area data)
    private String      link1_info;                 // l1data (clickable area data)
    private String      link2_info;                 // l2data (clickable area data)
    private String      priority;                   // prio

    /**
     * No map key feeds these fields, so the constructor never sets them. They stay null until a
     * setter is called.
     */
    private String      impression_count;
    private String      link1_clicks;
    private String      link2_clicks;
    private String      last_impression;
    private String      mtu_enabled;                // mtu
    private String      products_versions;          // versions

    /**
     * Passing null skips all parsing, so every field starts out null.
     */
    public Campaign() {
        this(null);
    }

    public Campaign(Map<String, Object> campaignDict) {
        if (campaignDict != null) {
            // parse info from dict
            identifier                  =   RemoteResult.valueForKey(campaignDict, "id");
            campaignKey                 =   RemoteResult.valueForKey(campaignDict, "key");
            height                      =   RemoteResult.valueForKey(campaignDict, "h");
            width                       =   RemoteResult.valueForKey(campaignDict, "w");
            imageURL                    =   RemoteResult.valueForKey(campaignDict, "imgurl");
            adKey                       =   RemoteResult.valueForKey(campaignDict, "adKey");
            minSecondsVisible           =   RemoteResult.valueForKey(campaignDict, "minsec");
            firstNImpressions           =   RemoteResult.valueForKey(campaignDict, "firstn");
            campaignStart               =   RemoteResult.valueForKey(campaignDict, "start");
            campaignEnd                 =   RemoteResult.valueForKey(campaignDict, "end");
            enabled                     =   RemoteResult.valueForKey(campaignDict, "enabled");
            impression_cap              =   RemoteResult.valueForKey(campaignDict, "impcap");
            continue_info               =   RemoteResult.valueForKey(campaignDict, "continue");
            link1_info                  =   RemoteResult.valueForKey(campaignDict, "l1data");
            link2_info                  =   RemoteResult.valueForKey(campaignDict, "l2data");
            priority                    =   RemoteResult.valueForKey(campaignDict, "prio");
            mtu_enabled                 =   RemoteResult.valueForKey(campaignDict, "mtu");
            products_versions           =   RemoteResult.valueForKey(campaignDict, "versions");
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getCampaignKey() {
        return campaignKey;
    }

    public void setCampaignKey(String campaignKey) {
        this.campaignKey = campaignKey;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getAdKey() {
        return adKey;
    }

    public void setAdKey(String adKey) {
        this.adKey = adKey;
    }

    public String getMinSecondsVisible() {
        return minSecondsVisible;
    }

    public void setMinSecondsVisible(String minSecondsVisible) {
        this.minSecondsVisible = minSecondsVisible;
    }

    public String getFirstNImpressions() {
        return firstNImpressions;
    }

    public void setFirstNImpressions(String firstNImpressions) {
        this.firstNImpressions = firstNImpressions;
    }

    public String getCampaignStart() {
        return campaignStart;
    }

    public void setCampaignStart(String campaignStart) {
        this.campaignStart = campaignStart;
    }

    public String getCampaignEnd() {
        return campaignEnd;
    }

    public void setCampaignEnd(String campaignEnd) {
        this.campaignEnd = campaignEnd;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getImpressionCap() {
        return impression_cap;
    }

    public void setImpressionCap(String impressionCap) {
        this.impression_cap = impressionCap;
    }

    public String getContinueInfo() {
        return continue_info;
    }

    public void setContinueInfo(String continue_info) {
        this.continue_info = continue_info;
    }

    public String getLink1Info() {
        return link1_info;
    }

    public void setLink1Info(String link1_info) {
        this.link1_info = link1_info;
    }

    public String getLink1Clicks() {
        return link1_clicks;
    }

    public void setLink1Clicks(String link1_clicks) {
        this.link1_clicks = link1_clicks;
    }

    public String getLink2Info() {
        return link2_info;
    }

    public void setLink2Info(String link2_info) {
        this.link2_info = link2_info;
    }

    public String getLink2Clicks() {
        return link2_clicks;
    }

    public void setLink2Clicks(String link2_clicks) {
        this.link2_clicks = link2_clicks;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getImpressionCount() {
        return impression_count;
    }

    public void setImpressionCount(String impression_count) {
        this.impression_count = impression_count;
    }

    public String getLastImpression() {
        return last_impression;
    }

    public void setLastImpression(String last_impression) {
        this.last_impression = last_impression;
    }

    public String getMtuEnabled() {
        return mtu_enabled;
    }

    public void setMtuEnabled(String mtu_enabled) {
        this.mtu_enabled = mtu_enabled;
    }

    public String getProductsVersions() {
        return products_versions;
    }

    public void setProductsVersions(String versions) {
        this.products_versions = versions;
    }

    /**
     * Builds a new list on each call, in the fixed order continue, link1, link2, and leaves out
     * any area whose text is null or malformed. The list can therefore hold zero to three items,
     * and an index does not identify an area; use its name instead. For example, with continue
     * null and l1data "0,0,50,20", the result is a single area named "link1".
     */
    public List<ClickableArea> getClickableAreas() {
        List<ClickableArea> areas = new ArrayList<ClickableArea>();

        ClickableArea area = ClickableArea.parse("continue", continue_info);
        if (area != null) areas.add(area);
        area = ClickableArea.parse("link1"  , link1_info  );
        if (area != null) areas.add(area);
        area = ClickableArea.parse("link2"  , link2_info  );
        if (area != null) areas.add(area);

        return areas;
    }

}
