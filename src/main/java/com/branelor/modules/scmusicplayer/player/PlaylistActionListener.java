package com.branelor.modules.scmusicplayer.player;

import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

/**
 * Gets swipe removals. Full swipes call removeItem, partial swipes call removeItemAt.
 */
public interface PlaylistActionListener {
    void removeItem(MutableMediaMetadata item);

    void removeItemAt(MutableMediaMetadata item, int position);
}
