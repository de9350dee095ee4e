/*
 * Holds a region's code and name with parallel lists of area codes and display names, built from a
 * server map or restored from a Parcel. The Parcel is written and read in the same order (code,
 * name, codes, names), so writeToParcel and readFromParcel must change together.
 */
package com.lorlavel.tplib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorlavel.tplib.model.internal.net.RemoteResult;

import java.util.ArrayList;
import java.util.Map;

public class TptnRegion implements Parcelable {
    private String regionCode;
    private String regionName;
    private ArrayList<String> areaCodes;
    private ArrayList<String> areaNames;

    public TptnRegion(Parcel in) {
        readFromParcel(in);
    }

    public TptnRegion(Map<String,Object> pairs) {
        regionCode = RemoteResult.valueForKey(pairs, "code");
        regionName = RemoteResult.valueForKey(pairs, "name");
        areaCodes = new ArrayList<String>();
        areaNames = new ArrayList<String>();
        // entries are either "code" or "code:name"
        String[] areas = RemoteResult.valueForKey(pairs, "npas").split(",");
        for(String area : areas){
            if (!TextUtils.isEmpty(area)) {
                if(area.contains(":")){
                    // The -1 limit keeps a trailing empty part, so "212:" gives an empty name and
                    // index 1 exists; any parts after a second colon are dropped.
                    String[] codeAndName = area.split(":", -1);
                    areaCodes.add(codeAndName[0]);
                    areaNames.add(codeAndName[1]);
                }else{
                    areaCodes.add(area);
                    areaNames.add(area);
                }
            }
        }
    }

    public String getRegionName() {
        return regionName;
    }

    /**
     * Returns the internal list itself, so changes a caller makes show up in this object.
     */
    public ArrayList<String> getAreaCodes() {
        return areaCodes;
    }

    public ArrayList<String> getAreaNames() {
        return areaNames;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(regionCode);
        dest.writeString(regionName);
        dest.writeStringList(areaCodes);
        dest.writeStringList(areaNames);
    }

    public void readFromParcel(Parcel src) {
        // Fresh lists are needed because readStringList fills an existing list rather than
        // creating one.
        areaCodes    = new ArrayList<String>();
        areaNames    = new ArrayList<String>();
        regionCode   = src.readString();
        regionName   = src.readString();
        src.readStringList(areaCodes);
        src.readStringList(areaNames);
    }

    public static final Parcelable.Creator<TptnRegion> CREATOR = new Parcelable.Creator<TptnRegion>() {

        public TptnRegion createFromParcel(Parcel in) {
            return new TptnRegion(in);
        }

        public TptnRegion[] newArray(int size) {
            return new TptnRegion[size];
        }
    };
}
