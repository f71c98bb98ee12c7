/*
 * Pairs a skin id with the timestamp string saved when it was marked as a favorite, and lets that
 * pair travel through a Parcel. PreferencesManager builds these from its favorites store and sorts
 * them by the date string.
 */
package com.norlavik.skins999.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class FavoritesItems implements Parcelable {

    private int skinId;
    private String date;

    public FavoritesItems(int skinId, String date) {
        this.skinId = skinId;
        this.date = date;
    }

    public String getDate() {
        return date;
    }


    public int getSkinId() {
        return skinId;
    }

    /**
     * Must read in the same order writeToParcel writes: the int id, then the date string.
     */
    protected FavoritesItems(Parcel in) {
        skinId = in.readInt();
        date = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(skinId);
        dest.writeString(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FavoritesItems> CREATOR = new Creator<FavoritesItems>() {
        @Override
        public FavoritesItems createFromParcel(Parcel in) {
            return new FavoritesItems(in);
        }

        @Override
        public FavoritesItems[] newArray(int size) {
            return new FavoritesItems[size];
        }
    };
}
