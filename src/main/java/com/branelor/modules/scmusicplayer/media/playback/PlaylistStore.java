/*
 * Holds one shared page of playlist items and keeps the PlaybackQueue in step with it.
 * updateCategory, and its wrappers updateList and updateFavourites, replace the items only when
 * the page id changes or the incoming list differs. Each replacement is pushed to the queue
 * through setQueue, so setQueue on this store must be called before any update. The extras bundle
 * records whether the page is the favourites list or a category, together with its page URL.
 * Lookups by media id scan the current items.
 */
package com.branelor.modules.scmusicplayer.media.playback;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

import java.util.ArrayList;
import java.util.List;

public class PlaylistStore {
    /**
     * Created lazily on the first getInstance call, then returned on every later call.
     */
    private static PlaylistStore instance;

    private String category = null;

    private String pageId = null;

    /**
     * Replaced, not edited, on each update; the queue receives this same list object.
     */
    private List<MutableMediaMetadata> items = new ArrayList<>();

    private PlaybackQueue queue;

    private volatile boolean favouritesChanged = false;

    private Bundle extras = new Bundle();

    private PlaylistStore() {
    }

    public static PlaylistStore getInstance() {
        if (instance == null) {
            instance = new PlaylistStore();
        }
        return instance;
    }

    private void updateItems(List<MutableMediaMetadata> remoteItems) {
        items = new ArrayList<>(remoteItems);
        queue.setQueue(items);
    }

    /**
     * Returns null when no item has this media id.
     */
    MediaMetadataCompat getCompat(String mediaId) {
        MediaMetadataCompat result = null;
        MutableMediaMetadata metadata = findMetadata(mediaId);
        if (metadata != null) {
            result = metadata.getMetadata();
        }
        return result;
    }

    public void setQueue(PlaybackQueue queue) {
        this.queue = queue;
    }

    public void updateFavourites(List<MutableMediaMetadata> remoteItems, String favouritesCategoryId) {
        if (pageId != null && pageId.equals(favouritesCategoryId)) {
            // Acts only when the favourites page is the one shown. An empty list clears the items
            // and rebuilds the extras with only the favourite key, dropping the category keys. A
            // non-empty list goes through updateList as favourites.
            if (!remoteItems.isEmpty()) {
                updateList(remoteItems, favouritesCategoryId, true);
            } else {
                items = new ArrayList<>(remoteItems);
                queue.setQueue(items);
                extras = new Bundle();
                extras.putString("MUSIC_KEY_FAVOURITE", favouritesCategoryId);
            }
        }
    }

    public void setFavouritesChanged(boolean value) {
        favouritesChanged = value;
    }

    public boolean updateCategory(String categoryUrl, List<MutableMediaMetadata> remoteItems, String id, boolean favourites) {
        boolean result = false;
        // On the first call, with id "a", pageId becomes "a" and the items are copied. The check
        // below then finds the same size and every item present, so the queue is set once and true
        // is returned.
        if (pageId == null) {
            pageId = id;
            updateItems(remoteItems);
            result = true;
        }
        // Only a page change returns true; a content change on the same page updates the items but
        // returns false.
        if (!pageId.equals(id)) {
            pageId = id;
            updateItems(remoteItems);
            result = true;
        } else if (items.size() != remoteItems.size()) {
            updateItems(remoteItems);
        } else {
            // Each incoming item must equal some current item. Order is ignored, so a reordered
            // list of the same items leaves the queue as it is.
            boolean equal = true;
            for (MutableMediaMetadata item : remoteItems) {
                boolean found = false;
                for (MutableMediaMetadata existingItem : items) {
                    if (item.equals(existingItem)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    equal = false;
                    break;
                }
            }
            if (!equal) {
                updateItems(remoteItems);
            }
        }

        // The favourites key and the category keys exclude each other. A category also stores its
        // URL, which is null when reached through updateList.
        if (favourites) {
            extras.putString("MUSIC_KEY_FAVOURITE", id);
            extras.remove("MUSIC_KEY_CATEGORY");
            extras.remove("MUSIC_KEY_PAGE_ID");
        } else {
            extras.remove("MUSIC_KEY_FAVOURITE");
            extras.putString("MUSIC_KEY_CATEGORY", id);
            extras.putString("MUSIC_KEY_PAGE_ID", categoryUrl);
        }

        return result;
    }

    public boolean updateList(List<MutableMediaMetadata> remoteItems, String id, boolean favourites) {
        return updateCategory(null, remoteItems, id, favourites);
    }

    public Bundle getExtras() {
        return extras;
    }

    public MutableMediaMetadata findMetadata(String mediaId) {
        MutableMediaMetadata result = null;
        for (MutableMediaMetadata metadata : items) {
            // The first match wins; the scan is linear in the number of items on the page.
            if (metadata.getMediaId().equals(mediaId)) {
                result = metadata;
                break;
            }
        }
        return result;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isFavouritesChanged() {
        return favouritesChanged;
    }

    public String getCategory() {
        return category;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * Leaves the extras, the category and the queue untouched; the next updateCategory treats any
     * id as a new page.
     */
    public void clear() {
        items = new ArrayList<>();
        pageId = null;
    }
}
