package com.lorlavel.tplib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One alias of the member: a phone number, an email address or a username, its type ("PHONE",
 * "EMAIL" or "USERNAME") and whether it has been verified.
 */
public class Alias implements Parcelable {
    public String alias;
    public String type;
    public boolean isVerified;

    public Alias(String alias, String type, boolean isVerified) {
        this.alias = alias;
        this.type = type;
        this.isVerified = isVerified;
    }

    private Alias(Parcel in) {
        alias = in.readString();
        type = in.readString();
        isVerified = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(alias);
        dest.writeString(type);
        dest.writeInt(isVerified ? 1 : 0);
    }

    public static final Parcelable.Creator<Alias> CREATOR = new Parcelable.Creator<Alias>() {
        @Override
        public Alias createFromParcel(Parcel source) {
            return new Alias(source);
        }

        @Override
        public Alias[] newArray(int size) {
            return new Alias[size];
        }
    };
}
