package com.branelor.modules.scmusicplayer.player;

/**
 * Reports a list item moved from one index to another.
 */
public interface ItemMoveListener {
    void onItemMoved(int fromPosition, int toPosition);
}
