package com.branelor.modules.scmusicplayer.media;

/**
 * One favourites row: the favourites key, the track's category and the track's id.
 */
public class FavoriteEntry {
    private final String favId;
    private final String categoryName;
    private final String songUrl;

    public FavoriteEntry(String favId, String categoryName, String songUrl) {
        this.favId = favId;
        this.categoryName = categoryName;
        this.songUrl = songUrl;
    }

    public String getFavId() {
        return favId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getSongUrl() {
        return songUrl;
    }
}
