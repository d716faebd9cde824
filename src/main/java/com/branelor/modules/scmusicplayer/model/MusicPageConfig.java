package com.branelor.modules.scmusicplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MusicPageConfig implements Parcelable {

    private String name = null;
    private String subtitle = null;
    private Category category;
    private ArrayList<Category> categories = new ArrayList<>();

    public MusicPageConfig() {

    }

    public String getName() {
        return name;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }


    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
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

    /**
     * The write order must match MusicPageConfig(Parcel). category goes through writeParcelable,
     * which records its class and accepts null. categories use the typed-list form, read back with
     * Category.CREATOR.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(name);
        out.writeString(subtitle);
        out.writeParcelable(category, i);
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
        this.name = in.readString();
        this.subtitle = in.readString();
        // Category's class loader is needed to rebuild the single nested category.
        this.category = in.readParcelable(Category.class.getClassLoader());
        // Fills the list made by the field initializer, which runs before this constructor body.
        in.readTypedList(categories, Category.CREATOR);
    }
}
