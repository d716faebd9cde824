package com.branelor.modules.scmusicplayer.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

public class MutableMediaMetadata implements Parcelable {

    private String mediaId;
    private MediaMetadataCompat metadata;
    private String artistName;
    private String artworkUrl;
    private String sourceUrl;
    private boolean playable;
    /**
     * trackNumber stays -1 and genre stays null unless their setters run.
     */
    private int trackNumber = -1;
    private String genre = null;

    private MutableMediaMetadata(Parcel in) {
        // MediaMetadataCompat's class loader is needed to rebuild the nested metadata.
        this.metadata = in.readParcelable(MediaMetadataCompat.class.getClassLoader());
        this.artistName = in.readString();
        this.artworkUrl = in.readString();
        this.playable = in.readByte() != 0;
        this.mediaId = in.readString();
        this.trackNumber = in.readInt();
        this.genre = in.readString();
    }

    public MutableMediaMetadata(String mediaId, MediaMetadataCompat metadata,
                                boolean playable, String sourceUrl, String artworkUrl) {
        this.mediaId = mediaId;
        this.metadata = metadata;
        this.playable = playable;
        this.sourceUrl = sourceUrl;
        this.artworkUrl = artworkUrl;
    }

    public MediaMetadataCompat getMetadata() {
        return metadata;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public boolean isPlayable() {
        return playable;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    /**
     * Equality uses mediaId only, and only for this exact class, not subclasses. Two entries with
     * the same id match in indexOf or contains even when their metadata differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || obj.getClass() != MutableMediaMetadata.class) return false;
        return TextUtils.equals(mediaId, ((MutableMediaMetadata) obj).getMediaId());
    }

    public String getArtistName() {
        return artistName;
    }

    public String getGenre() {
        return genre;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    @Override
    public int hashCode() {
        return mediaId.hashCode();
    }

    /**
     * The write order must match the Parcel constructor. sourceUrl is not written, so a copy read
     * back has a null sourceUrl. playable travels as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(metadata, flags);
        out.writeString(artistName);
        out.writeString(artworkUrl);
        out.writeByte((byte) (playable ? 1 : 0));
        out.writeString(mediaId);
        out.writeInt(trackNumber);
        out.writeString(genre);
    }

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
