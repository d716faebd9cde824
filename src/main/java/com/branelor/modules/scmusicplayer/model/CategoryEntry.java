/*
 * Plain in-memory holder for one entry of a category: eight String fields, each with a getter and
 * a setter that does no checks, so any of them may be null. It does not implement Parcelable, and
 * Category's writeToParcel leaves its entries out.
 */
package com.branelor.modules.scmusicplayer.model;

public class CategoryEntry {
    private String title;
    private String subtitle;
    private String artworkUrl;
    private String description;
    private String url;
    private String label;
    private String group;
    private String tag;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public void setArtworkUrl(String artworkUrl) {
        this.artworkUrl = artworkUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
