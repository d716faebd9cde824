/*
 * Static helpers for the media package: SDK version flags, lazily built intent action strings,
 * queue lookups, a composite key builder, and conversion of song metadata into session queue
 * items. Each action string is the package name plus a fixed suffix, cached in a static field
 * after the first call. The queue helpers work by position, which matches the ids that toQueue
 * assigns.
 */
package com.branelor.modules.scmusicplayer.media;

import android.content.Context;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

import java.util.ArrayList;
import java.util.List;

public class MediaUtils {
    /**
     * Evaluated once when the class loads, from the running device's SDK level.
     */
    public static final boolean SDK_LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean SDK_OREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean SDK_NOUGAT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    /**
     * Cached action strings; each is null until its getter first runs, then stays fixed for the
     * life of the process.
     */
    private static String cmdAction = null, playAction = null, pauseAction = null, nextAction = null,
            prevAction = null, muteAction = null, unmuteAction = null, toggleMuteAction = null, stopNotificationAction = null,
            stopAction = null, sleepAction = null;

    public static void logDebug(String TAG, String text) {
        log(TAG, "logDebug", text);
    }

    public static void log(String TAG, String prefix, String text) {
    }

    public static boolean isValidIndex(int position, List<MediaSessionCompat.QueueItem> items) {
        if (items == null) {
            return false;
        }

        // For a list of three items, 0, 1 and 2 are valid, while -1 and 3 are not; a null list is
        // never valid.
        return position >= 0 && position < items.size();

    }

    /**
     * Returns the position of the first item whose media id equals mediaId, counted in iteration
     * order rather than by QueueItem id, or -1 when nothing matches or the queue is empty.
     */
    public static int indexOfQueueItem(Iterable<MediaSessionCompat.QueueItem> queue, String mediaId) {
        int index = 0;
        for (MediaSessionCompat.QueueItem item : queue) {
            if (matchesMediaId(mediaId, item.getDescription())) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Items with no description or no media id never match. mediaId must be non-null once an item
     * has a media id, since equals is called on it.
     */
    private static boolean matchesMediaId(String mediaId, MediaDescriptionCompat description) {
        return description != null
                && description.getMediaId() != null
                && mediaId.equals(description.getMediaId());
    }

    /**
     * The first call fixes the string from that context's package name, and later calls return it
     * whatever context they pass; with package P the result is P.media.ACTION_STOP_NOTIFICATION.
     */
    static String getStopNotificationAction(Context context) {
        if (stopNotificationAction != null) {
            return stopNotificationAction;
        }
        stopNotificationAction = context.getPackageName()
                + ".media.ACTION_STOP_NOTIFICATION";
        return stopNotificationAction;
    }

    public static String getStopAction(Context context) {
        if (stopAction != null) {
            return stopAction;
        }
        stopAction = context.getPackageName()
                + ".media.ACTION_STOP_NOTIFICATION";
        return stopAction;
    }

    /**
     * MediaNotificationManager builds both its PendingIntents and its receiver filter from these
     * getters, so the sent and the expected strings always match.
     */
    static String getPlayAction(Context context) {
        if (playAction != null) {
            return playAction;
        }
        playAction = context.getPackageName() + ".media.ACTION_PLAY";
        return playAction;
    }

    static String getPauseAction(Context context) {
        if (pauseAction != null) {
            return pauseAction;
        }
        pauseAction = context.getPackageName() + ".media.ACTION_PAUSE";
        return pauseAction;
    }

    static String getNextAction(Context context) {
        if (nextAction != null) {
            return nextAction;
        }
        nextAction = context.getPackageName() + ".media.ACTION_NEXT";
        return nextAction;
    }

    static String getPrevAction(Context context) {
        if (prevAction != null) {
            return prevAction;
        }
        prevAction = context.getPackageName() + ".media.ACTION_PREV";
        return prevAction;
    }

    public static String getCmdAction(Context context) {
        if (cmdAction != null) {
            return cmdAction;
        }
        cmdAction = context.getPackageName() + ".media.ACTION_CMD";
        return cmdAction;
    }

    public static String getSleepAction(Context context) {
        if (sleepAction != null) {
            return sleepAction;
        }
        sleepAction = context.getPackageName() + ".media.ACTION_SLEEP";
        return sleepAction;
    }

    public static String getMuteAction(Context context) {
        if (muteAction != null) {
            return muteAction;
        }

        muteAction = context.getPackageName() + ".media.ACTION_MUTE";
        return muteAction;
    }

    public static String getUnmuteAction(Context context) {
        if (unmuteAction != null) {
            return unmuteAction;
        }

        unmuteAction = context.getPackageName() + ".media.ACTION_UN_MUTE";
        return unmuteAction;
    }

    public static String getToggleMuteAction(Context context) {
        if (toggleMuteAction != null) {
            return toggleMuteAction;
        }

        toggleMuteAction = context.getPackageName() + ".media.ACTION_TOGGLE_MUTE";
        return toggleMuteAction;
    }

    /**
     * Joins the hash codes of the four arguments behind the prefixes p:, c:, i: and u:, giving
     * p:<h1>c:<h2>i:<h3>u:<h4>. A hash code may be negative, so one part can read like c:-42. If
     * any argument is null, the result is an empty string.
     */
    public static String buildKey(String moduleId, String storeId, String scope, String auth) {
        if (moduleId == null || storeId == null || scope == null || auth == null) {
            return "";
        }
        return "p:" + String.valueOf(moduleId.hashCode()) + "c:" + String.valueOf(storeId.hashCode()) + "i:"
                + String.valueOf(scope.hashCode()) + "u:" + String.valueOf(auth.hashCode());
    }

    /**
     * Assigns queue ids 0, 1, 2 and so on in list order, so each item's id equals its position; an
     * empty list gives an empty queue. Every song must have non-null metadata.
     */
    public static List<MediaSessionCompat.QueueItem> toQueue(List<MutableMediaMetadata> songs) {
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        int index = 0;
        for (MutableMediaMetadata song : songs) {
            MediaMetadataCompat metadata = song.getMetadata();
            queue.add(new MediaSessionCompat.QueueItem(metadata.getDescription(), index++));
        }
        return queue;
    }
}
