/*
 * Keeps an ordered play queue and a shuffled copy of it, tracks a position in each, and tells a
 * QueueCallback listener about position and metadata changes. setQueue fills both lists and resets
 * both positions. advanceIndex, playMediaId and setCurrentIndex then move whichever position
 * shuffleMode selects, and getCurrentItem reads from that same list. updateCurrentMetadata looks
 * up the current item in the PlaylistStore, sends its metadata, and may start a Glide bitmap load
 * whose result comes back later through updateAlbumArt. Moves made in shuffle mode also set
 * queueIndex to the same item, so the plain order can resume from it.
 */
package com.branelor.modules.scmusicplayer.media.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import android.support.v4.media.session.PlaybackStateCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.branelor.modules.scmusicplayer.R;
import com.branelor.modules.scmusicplayer.media.MediaUtils;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaybackQueue {
    private PlaylistStore provider;
    private Context context;
    private QueueCallback callback;

    private List<QueueItem> queue = new ArrayList<>();
    /**
     * shuffledQueue holds the same QueueItem objects as queue, in a random order, so queue.indexOf
     * can find each shuffled item.
     */
    private List<QueueItem> shuffledQueue = new ArrayList<>();
    /**
     * queueIndex and shuffledIndex are positions in queue and shuffledQueue. Only the one chosen
     * by shuffleMode is read as the current item.
     */
    private int queueIndex = 0;
    private int shuffledIndex = 0;
    private int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
    private int shuffleMode = PlaybackStateCompat.SHUFFLE_MODE_NONE;

    private int artworkWidth;
    private int artworkHeight;

    public PlaybackQueue(PlaylistStore provider, Context context) {
        this.provider = provider;
        this.context = context;

        // The artwork size asked of Glide is 800x480 when MediaUtils.SDK_LOLLIPOP is true and
        // 400x240 otherwise.
        artworkWidth = MediaUtils.SDK_LOLLIPOP ? 800 : 400;
        artworkHeight = MediaUtils.SDK_LOLLIPOP ? 480 : 240;
    }

    /**
     * Runs when a Glide load finishes, which can be after the track has changed. The bitmap is
     * applied only if the current item still has the mediaId that was loaded; otherwise it is
     * dropped.
     */
    private synchronized void updateAlbumArt(final String mediaId, final Bitmap albumArt) {
        // Metadata is fetched again, and the bitmap goes into a new MediaMetadataCompat built from
        // it, so the object returned by getCompat is not modified here.
        MediaMetadataCompat metadata = provider.getCompat(mediaId);
        if (metadata != null)
        {
            QueueItem item = getCurrentItem();
            if (item == null)
                return;
            if (item.getDescription().getMediaId() != null && item.getDescription().getMediaId().equals(mediaId)) {
                // The key string is the value of MediaMetadataCompat.METADATA_KEY_ALBUM_ART.
                metadata = new MediaMetadataCompat.Builder(metadata)
                        .putBitmap("android.media.metadata.ALBUM_ART", albumArt).build();
                if (hasCallback())
                {
                    callback.onMetadataChanged(metadata);
                }
            }

        }
    }

    private void setCurrentMediaId(String mediaId) {
        // The id is looked up in whichever list is active, so the position found is already in
        // that list's terms.
        setCurrentIndex(MediaUtils.indexOfQueueItem(shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE ? queue : shuffledQueue, mediaId));
    }

    /**
     * Out-of-range indices are ignored and no callback fires. The index of the list picked by
     * shuffleMode changes, and listeners get that position. In shuffle mode queueIndex follows the
     * same item, so leaving shuffle resumes on it.
     */
    private void setCurrentIndex(int index) {
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
            if (index < 0 || index >= queue.size()) {
                return;
            } else {
                queueIndex = index;
                if (!hasCallback()) return;
            }
        } else {
            if (index < 0 || index >= shuffledQueue.size()) {
                return;
            } else {
                shuffledIndex = index;
                queueIndex = shuffledToQueueIndex();
                if (!hasCallback()) return;
            }
        }

        callback.onCurrentIndexChanged(index);
    }

    /**
     * Does the same as the shuffle branch of setCurrentIndex but fires no callback and reports
     * success, so advanceIndex can turn the result into 33 or 44.
     */
    private boolean trySetShuffledIndex(int index) {
        if (!MediaUtils.isValidIndex(index, shuffledQueue)) {
            return false;
        } else {
            shuffledIndex = index;
            queueIndex = shuffledToQueueIndex();
            return true;
        }
    }

    private int shuffledToQueueIndex() {
        // Precondition: shuffledIndex must be valid, or get throws; every caller checks it first.
        // Because both lists share item objects, indexOf finds the item, or the first equal one if
        // several match.
        QueueItem currentShuffledItem = shuffledQueue.get(shuffledIndex);
        return queue.indexOf(currentShuffledItem);
    }

    private boolean hasCallback() {
        return callback != null;
    }

    // Returns 33 when the index moved, 44 when no valid item is left,
    // 55 when the queue wrapped past its end without repeat
    int advanceIndex(int advance, boolean manual) {
        // Example without shuffle, with five items, queueIndex 4 and advance 1: 5 % 5 is 0. With
        // REPEAT_MODE_NONE, a manual call returns 55 and stays on 4, while an automatic call moves
        // to 0 and returns 33. Under other repeat modes the wrap falls through to the checks
        // below.
        int returnValue;
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
            int index = queueIndex + advance;
            if (index > 0) { // Positive forward movement
                // An empty queue skips the modulo, which would divide by zero, and the unreduced
                // index then goes to the isValidIndex check.
                index = queue.size() != 0 ? index % queue.size() : index;
                if (repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE && index == 0) {
                    // Wrapped to the start without repeat
                    if (manual) {
                        returnValue = 55;
                    } else {
                        queueIndex = index;
                        returnValue = 33;
                    }
                    return returnValue;
                }
            } else {
                // A sum of zero or below goes to the first item instead of wrapping to the end.
                // From queueIndex 1, advance -3 gives -2, which becomes 0.
                index = 0;
            }
            // With repeat one the current index is kept
            if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE && manual) {
                // This runs after wrapping, so a manual step under REPEAT_MODE_ONE keeps the
                // current track even when the sum wrapped to 0.
                index = queueIndex;
            }

            if (MediaUtils.isValidIndex(index, queue)) {
                queueIndex = index;
                returnValue = 33;
            } else {
                returnValue = 44;
            }
        } else {
            // Mirrors the plain branch on shuffledQueue, with a local shuffledIndex that shadows
            // the field. trySetShuffledIndex commits the new position and also moves queueIndex to
            // the same item.
            int shuffledIndex = this.shuffledIndex + advance;
            if (shuffledIndex > 0) {
                shuffledIndex = shuffledQueue.size() != 0 ? shuffledIndex % shuffledQueue.size() : shuffledIndex;
                if (repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE && shuffledIndex == 0) {
                    if (manual) {
                        return 55;
                    } else {
                        return trySetShuffledIndex(shuffledIndex) ? 33 : 44;
                    }
                }
                // Here the REPEAT_MODE_ONE check sits inside the positive branch, so a sum of zero
                // or below goes to position 0 even with repeat one.
                if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE && manual) {
                    shuffledIndex = this.shuffledIndex;
                }
            } else {
                shuffledIndex = 0;
            }
            returnValue = trySetShuffledIndex(shuffledIndex) ? 33 : 44;
        }

        return returnValue;
    }

    void resetIndices() {
        // Both positions go to 0, which usually points at different items in the two lists.
        queueIndex = 0;
        shuffledIndex = 0;
    }

    void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setCallback(QueueCallback callback) {
        this.callback = callback;
    }

    void playMediaId(String mediaId) {
        // If the id's position is out of range, setCurrentIndex changes nothing, and the metadata
        // sent is that of the item already current.
        setCurrentMediaId(mediaId);
        updateCurrentMetadata();
    }

    void setQueue(List<MutableMediaMetadata> queue) {
        // Each call builds a fresh shuffle order and resets both positions. Nothing is sent to the
        // callback here; updateCurrentMetadata publishes the new current item.
        this.queue = MediaUtils.toQueue(queue);
        this.shuffledQueue = new ArrayList<>(this.queue);
        Collections.shuffle(this.shuffledQueue);
        resetIndices();
    }

    void setShuffleMode(int shuffleMode) {
        // Only stores the mode. Neither position moves and the list is not reshuffled, so entering
        // shuffle resumes at whatever shuffledIndex last held.
        this.shuffleMode = shuffleMode;
    }

    boolean hasCurrentItem() {
        // Checks the same list and index that getCurrentItem reads.
        return shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE ? MediaUtils.isValidIndex(queueIndex, queue) :
                MediaUtils.isValidIndex(shuffledIndex, shuffledQueue);
    }

    QueueItem getCurrentItem() {
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
            // Returns null rather than throwing when the active position is out of range.
            if (!MediaUtils.isValidIndex(queueIndex, queue)) return null;
            return queue.get(queueIndex);
        } else {
            if (!MediaUtils.isValidIndex(shuffledIndex, shuffledQueue)) return null;
            return shuffledQueue.get(shuffledIndex);
        }
    }

    /**
     * A missing item or missing metadata reports onQueueUnavailable. Otherwise the metadata is
     * sent at once. When getIconBitmap() is null, a bitmap is then loaded from getIconUri(), or from the
     * default artwork if getIconUri() is null, sized artworkWidth x artworkHeight. It arrives through
     * updateAlbumArt, so one track can trigger onMetadataChanged twice.
     */
    void updateCurrentMetadata() {
        QueueItem item = getCurrentItem();
        if (item == null) {
            if (hasCallback()) callback.onQueueUnavailable();
            return;
        }

        // The Glide targets below capture mediaId, so updateAlbumArt compares against the id this
        // call loaded, not whatever is current when the bitmap arrives.
        String mediaId = item.getDescription().getMediaId();
        final MediaMetadataCompat metadata = provider.getCompat(mediaId);
        if (metadata == null) {
            if (hasCallback()) callback.onQueueUnavailable();
            return;
        }

        // Metadata goes out before any artwork load begins, so listeners get a first update that
        // has no loaded bitmap.
        if (hasCallback()) callback.onMetadataChanged(metadata);

        // A bitmap already in the description is used as is, and no load starts.
        if (metadata.getDescription().getIconBitmap() == null)
        {
            if (metadata.getDescription().getIconUri() != null) {
                String artworkUrl = metadata.getDescription().getIconUri().toString();
                Glide.with(context).asBitmap().load(artworkUrl).apply(RequestOptions.overrideOf(artworkWidth, artworkHeight))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(final Bitmap albumArt, Transition<? super Bitmap> transition) {
                                updateAlbumArt(mediaId, albumArt);
                            }
                        });
            } else {
                Glide.with(context).asBitmap().apply(RequestOptions.overrideOf(artworkWidth, artworkHeight))
                        .load(R.drawable.scmusicplayer_default_artwork)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(final Bitmap albumArt, Transition<? super Bitmap> transition) {
                                updateAlbumArt(mediaId, albumArt);
                            }
                        });
            }
        }

    }

    /**
     * onCurrentIndexChanged receives a position in the list that shuffleMode selects.
     * onQueueUnavailable fires when there is no current item or no metadata for it.
     */
    public interface QueueCallback {
        void onMetadataChanged(MediaMetadataCompat metadata);

        void onCurrentIndexChanged(int index);

        void onQueueUnavailable();
    }
}
