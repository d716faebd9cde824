package com.branelor.modules.scmusicplayer.media.playback;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Player abstraction used by PlaybackManager; getState returns PlaybackState.STATE_* values.
 */
public interface Playback {
    void setCallback(Callback callback);

    void mute();

    void unmute();

    void toggleMute();

    int getState();

    boolean isReady();

    boolean isPlaying();

    /**
     * @return pos if currently playing an item
     */
    long getPosition();

    void pause();

    /**
     * @param notifyListeners Whether the callback is told about the state change
     */
    void stop(boolean notifyListeners);

    /**
     * Starts playing the given queue item.
     */
    void play(MediaSessionCompat.QueueItem item, boolean restart);

    /**
     * Position in milliseconds.
     */
    void seekTo(long position);

    /**
     * MediaPlayerPlayback returns a new bundle on each call, which PlaybackManager extends with
     * its own flags.
     */
    Bundle getExtras();

    interface Callback {
        /**
         * On current music completed.
         */
        void onCompletion();

        /**
         * on Playback status changed
         * Implementations can use this callback to update
         * playback state on the media sessions.
         */
        void onStateChanged(int state);

        /**
         * MediaPlayerPlayback passes -1 for a missing source or a setup failure, and the
         * MediaPlayer extra code for player errors.
         */
        void onError(int statusCode, String stringError);
    }
}
