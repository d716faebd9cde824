/*
 * Holds one category of a music page: its ids, name, picture strings, mask and text colours, track
 * list and entry list, each with a getter and setter. It writes itself to an Android Parcel in
 * writeToParcel and reads itself back through the private Parcel constructor, which CREATOR wraps.
 */
package com.branelor.modules.scmusicplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Category implements Parcelable {

    private String id;
    private String pageId;
    private String picture;
    private String name;
    private String pictureLink;
    /**
     * -1922 stays in maskColor and textColor until a setter runs, and it is parcelled like any
     * other value.
     */
    private int maskColor = -1922;
    private int textColor = -1922;
    /**
     * tracks starts as an empty list so the Parcel constructor can read into it directly.
     * setTracks replaces it with the caller's list as given.
     */
    private ArrayList<MutableMediaMetadata> tracks = new ArrayList<>();
    /**
     * The entries are CategoryEntry objects, a type that does not implement Parcelable.
     */
    private ArrayList<CategoryEntry> entries = new ArrayList<>();


    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }



    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setTracks(ArrayList<MutableMediaMetadata> tracks) {
        this.tracks = tracks;
    }

    public String getPageId() {

        return pageId;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setId(String id) {
        this.id = id;
    }
    public void setEntries(ArrayList<CategoryEntry> entries) {
        this.entries = entries;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPicture() {
        return picture;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPictureLink(String pictureLink) {
        this.pictureLink = pictureLink;
    }

    public String getPictureLink() {
        return pictureLink;
    }

    public int getMaskColor() {
        return maskColor;
    }

    public ArrayList<MutableMediaMetadata> getTracks() {
        return tracks;
    }

    public ArrayList<CategoryEntry> getEntries() {
        return entries;
    }

    /**
     * The write order must match Category(Parcel) field for field. name goes before
     * picture on both sides. entries is not written, so a copy read back has an empty entries
     * list.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(id);
        out.writeString(pageId);
        out.writeString(name);
        out.writeString(picture);
        out.writeString(pictureLink);
        out.writeInt(maskColor);
        out.writeInt(textColor);
        out.writeTypedList(tracks);
    }

    /**
     * CREATOR is the static field the Parcelable contract requires. createFromParcel and newArray
     * delegate to readCategory and newCategoryArray.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        public Category readCategory(Parcel in) {
            return new Category(in);
        }

        public Category[] newCategoryArray(int size) {
            return new Category[size];
        }

        @Override
        public Category createFromParcel(Parcel in) {
            return readCategory(in);
        }

        @Override
        public Category[] newArray(int size) {
            return newCategoryArray(size);
        }
    };


    /**
     * Reads fields in the exact order writeToParcel writes them. One mismatch would shift every
     * value read after it.
     */
    private Category(Parcel in) {
        this.id = in.readString();
        this.pageId = in.readString();
        this.name = in.readString();
        this.picture = in.readString();
        this.pictureLink = in.readString();
        this.maskColor = in.readInt();
        this.textColor = in.readInt();
        // readTypedList fills the list the field initializer already created, because initializers
        // run before this constructor body.
        in.readTypedList(tracks, MutableMediaMetadata.CREATOR);
    }

    /**
     * Leaves every String null and both lists empty until setters run.
     */
    public Category() {

    }

}
