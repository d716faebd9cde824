/*
 * Wraps a MediaMetadataCompat with the extra fields this player tracks for each track: page id,
 * category name, song id, a playable flag, and a favourite state and id. Identity rests on mediaId
 * alone. equals and hashCode use only that field, so two wrappers with the same id but different
 * metadata count as equal in sets and lists. The object moves between components as a Parcelable,
 * written by writeToParcel and rebuilt by the private Parcel constructor, which CREATOR wraps.
 */
package com.branelor.modules.scmusicplayer.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

public class MutableMediaMetadata implements Parcelable {

    private String mediaId;
    private MediaMetadataCompat metadata;
    private String pageId;
    private String categoryName;
    private String songId;
    private boolean playable;
    /**
     * favoriteState stays -1 and favoriteId stays null unless their setters run.
     */
    private int favoriteState = -1;
    private String favoriteId = null;

    private MutableMediaMetadata(Parcel in) {
        // metadata needs MediaMetadataCompat's class loader because writeToParcel stores it with
        // writeParcelable. The remaining reads follow the write order one for one.
        this.metadata = in.readParcelable(MediaMetadataCompat.class.getClassLoader());
        this.pageId = in.readString();
        this.categoryName = in.readString();
        this.playable = in.readByte() != 0;
        this.mediaId = in.readString();
        this.favoriteState = in.readInt();
        this.favoriteId = in.readString();
    }

    public MutableMediaMetadata(String mediaId, MediaMetadataCompat metadata,
                                boolean playable, String songId, String categoryName) {
        // pageId is not set here and stays null until setPageId runs.
        this.mediaId = mediaId;
        this.metadata = metadata;
        this.playable = playable;
        this.songId = songId;
        this.categoryName = categoryName;
    }

    public MediaMetadataCompat getMetadata() {
        return metadata;
    }

    public void setFavoriteState(int favoriteState) {
        this.favoriteState = favoriteState;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }

    public boolean isPlayable() {
        return playable;
    }

    public String getSongId() {
        return songId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass exactly means a subclass instance never equals a
        // MutableMediaMetadata. TextUtils.equals treats two null ids as equal.
        if (obj == null || obj.getClass() != MutableMediaMetadata.class) return false;
        return TextUtils.equals(mediaId, ((MutableMediaMetadata) obj).getMediaId());
    }

    public String getPageId() {
        return pageId;
    }

    public String getFavoriteId() {
        return favoriteId;
    }

    public int getFavoriteState() {
        return favoriteState;
    }

    @Override
    public int hashCode() {
        // Hashes the same mediaId that equals compares, so equal objects share a hash.
        return mediaId.hashCode();
    }

    /**
     * The write order must match the Parcel constructor. songId is not written, so a copy read
     * back has a null songId. playable travels as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(metadata, flags);
        out.writeString(pageId);
        out.writeString(categoryName);
        out.writeByte((byte) (playable ? 1 : 0));
        out.writeString(mediaId);
        out.writeInt(favoriteState);
        out.writeString(favoriteId);
    }

    /**
     * CREATOR is the static field the Parcelable contract looks up. Its two overrides delegate to
     * the readMetadata and newMetadataArray helpers.
     */
    public static final Creator<MutableMediaMetadata> CREATOR = new Creator<MutableMediaMetadata>() {
        public MutableMediaMetadata readMetadata(Parcel in) {
            return new MutableMediaMetadata(in);
        }

        public MutableMediaMetadata[] newMetadataArray(int size) {
            return new MutableMediaMetadata[size];
        }

        @Override
        public MutableMediaMetadata createFromParcel(Parcel in) {
            return readMetadata(in);
        }

        @Override
        public MutableMediaMetadata[] newArray(int size) {
            return newMetadataArray(size);
        }
    };

}
