package com.branelor.modules.scmusicplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Category implements Parcelable {

    private String title;
    private String subtitle;
    private String description;
    private String artworkUrl;
    private String url;
    /**
     * -1922 stays in displayOrder and layout until a setter runs, and it is parcelled like any
     * other value.
     */
    private int displayOrder = -1922;
    private int layout = -1922;
    private ArrayList<MutableMediaMetadata> tracks = new ArrayList<>();
    private ArrayList<CategoryEntry> entries = new ArrayList<>();


    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }



    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Stores the given list itself. getTracks and getEntries hand out the held lists, so changes
     * made by callers show up here.
     */
    public void setTracks(ArrayList<MutableMediaMetadata> tracks) {
        this.tracks = tracks;
    }

    public String getSubtitle() {

        return subtitle;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setTitle(String name) {
        this.title = name;
    }
    public void setEntries(ArrayList<CategoryEntry> entries) {
        this.entries = entries;
    }

    public String getTitle() {
        return title;
    }

    public void setArtworkUrl(String artworkUrl) {
        this.artworkUrl = artworkUrl;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public ArrayList<MutableMediaMetadata> getTracks() {
        return tracks;
    }

    public ArrayList<CategoryEntry> getEntries() {
        return entries;
    }

    /**
     * The write order must match Category(Parcel) field for field. artworkUrl goes before
     * description on both sides. entries is not written, so a copy read back has an empty entries
     * list.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(title);
        out.writeString(subtitle);
        out.writeString(artworkUrl);
        out.writeString(description);
        out.writeString(url);
        out.writeInt(displayOrder);
        out.writeInt(layout);
        out.writeTypedList(tracks);
    }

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


    private Category(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        this.artworkUrl = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.displayOrder = in.readInt();
        this.layout = in.readInt();
        // readTypedList fills the tracks list made by the field initializer. That initializer runs
        // before this constructor body.
        in.readTypedList(tracks, MutableMediaMetadata.CREATOR);
    }

    public Category() {

    }

}
