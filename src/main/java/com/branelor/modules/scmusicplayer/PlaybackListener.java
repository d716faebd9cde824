package com.branelor.modules.scmusicplayer;

import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

/**
 * Callbacks marking the start and stop of playback and of each track.
 */
public interface PlaybackListener {
    void onPlaybackStarted();

    void onTrackStarted(MutableMediaMetadata metadata);

    void onPlaybackStopped();

    void onTrackStopped(MutableMediaMetadata metadata);
}
