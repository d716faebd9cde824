/*
 * Describes a music page: an optional header image and its link, one main Category, and a list of
 * further categories. It carries them across an Android Parcel. writeToParcel and the private
 * Parcel constructor must handle the four fields in the same order, and CREATOR wraps that
 * constructor for the Parcelable contract.
 */
package com.branelor.modules.scmusicplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MusicPageConfig implements Parcelable {

    private String headerImage = null;
    private String headerImageLink = null;
    private Category category;
    private ArrayList<Category> categories = new ArrayList<>();

    public MusicPageConfig() {

    }

    public String getHeaderImage() {
        return headerImage;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setHeaderImage(String headerImage) {
        this.headerImage = headerImage;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }


    public String getHeaderImageLink() {
        return headerImageLink;
    }

    public void setHeaderImageLink(String headerImageLink) {
        this.headerImageLink = headerImageLink;
    }

    public Category getCategory() {
        return category;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(headerImage);
        out.writeString(headerImageLink);
        // writeParcelable records the class name ahead of the data and writes a null marker when
        // category is null, so the field may be absent. readParcelable below needs Category's
        // class loader to rebuild it.
        out.writeParcelable(category, i);
        // writeTypedList writes only each Category's contents, so the reader must be given the
        // type through Category.CREATOR.
        out.writeTypedList(categories);
    }

    public static final Creator<MusicPageConfig> CREATOR = new Creator<MusicPageConfig>() {
        public MusicPageConfig readConfig(Parcel in) {
            return new MusicPageConfig(in);
        }

        public MusicPageConfig[] newConfigArray(int size) {
            return new MusicPageConfig[size];
        }

        @Override
        public MusicPageConfig createFromParcel(Parcel in) {
            return readConfig(in);
        }

        @Override
        public MusicPageConfig[] newArray(int size) {
            return newConfigArray(size);
        }
    };

    private MusicPageConfig(Parcel in) {
        this.headerImage = in.readString();
        this.headerImageLink = in.readString();
        this.category = in.readParcelable(Category.class.getClassLoader());
        // Reads into the list made by the field initializer, which runs before this body.
        in.readTypedList(categories, Category.CREATOR);
    }
}
