/*
 * Receives the current track, or null, and whether it is playing.
 */
package com.branelor.modules.scmusicplayer.player;

import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

public interface PlaylistPlayingView {

    void updatePlaying(MutableMediaMetadata metadata, boolean isPlaying);

}
