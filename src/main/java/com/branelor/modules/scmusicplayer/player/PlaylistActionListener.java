package com.branelor.modules.scmusicplayer.player;

import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

/**
 * Gets swipe actions. Full swipes call addToFavourites, partial swipes call removeItemAt.
 */
public interface PlaylistActionListener {
    void addToFavourites(MutableMediaMetadata item);

    void removeItemAt(MutableMediaMetadata item, int position);
}
