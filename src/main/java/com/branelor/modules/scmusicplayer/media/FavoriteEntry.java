package com.branelor.modules.scmusicplayer.media;

/**
 * One favourites row: the favourites key, the track's category and the track's id.
 */
public class FavoriteEntry {
    private final String favId;
    private final String categoryName;
    private final String songId;

    public FavoriteEntry(String favId, String categoryName, String songId) {
        this.favId = favId;
        this.categoryName = categoryName;
        this.songId = songId;
    }

    public String getFavId() {
        return favId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getSongId() {
        return songId;
    }
}
