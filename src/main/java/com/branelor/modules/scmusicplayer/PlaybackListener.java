package com.branelor.modules.scmusicplayer;

import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

/**
 * A page presenter: loads the page, checks and toggles the shown track's favourite, and is
 * destroyed with its view.
 */
public interface PlaybackListener {
    void load();

    void checkFavorite(MutableMediaMetadata metadata);

    void destroy();

    void toggleFavorite(MutableMediaMetadata metadata);
}
