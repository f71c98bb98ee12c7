/*
 * Carries one skin's metadata and counters, all as strings, so no numeric parsing happens here.
 * Gson fills it from the JSON keys named in the annotations, or the public constructor builds it
 * directly. It can be passed between components as a Parcelable.
 */
package com.norlavik.skins999.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SkinsInfoData implements Parcelable {

    @SerializedName("likes")
    public String likes;

    @SerializedName("downloads")
    public String downloads;

    @SerializedName("views")
    public String views;

    @SerializedName("comment")
    public String comment;

    @SerializedName("author")
    public String author;

    @SerializedName("id")
    public String id;


    @SerializedName("hash")
    public String hash;


    @SerializedName("date")
    public String date;


    /**
     * Reads id, likes, downloads, views, comment, author, date, hash, the exact order
     * writeToParcel writes. The declaration order of the fields differs and does not matter; only
     * these two methods must agree.
     */
    protected SkinsInfoData(Parcel in) {
        id = in.readString();
        likes = in.readString();
        downloads = in.readString();
        views = in.readString();
        comment = in.readString();
        author = in.readString();
        date = in.readString();
        hash = in.readString();
    }


    /**
     * Arguments follow the parcel order, not the field order. All eight are Strings, so swapping
     * two of them still compiles and silently mislabels data.
     */
    public SkinsInfoData(String id, String likes, String downloads, String views, String comment, String author, String date, String hash) {
        this.id = id;
        this.likes = likes;
        this.downloads = downloads;
        this.views = views;
        this.comment = comment;
        this.author = author;
        this.date = date;
        this.hash = hash;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(likes);
        dest.writeString(downloads);
        dest.writeString(views);
        dest.writeString(comment);
        dest.writeString(author);
        dest.writeString(date);
        dest.writeString(hash);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SkinsInfoData> CREATOR = new Creator<SkinsInfoData>() {
        @Override
        public SkinsInfoData createFromParcel(Parcel in) {
            return new SkinsInfoData(in);
        }

        @Override
        public SkinsInfoData[] newArray(int size) {
            return new SkinsInfoData[size];
        }
    };
}
