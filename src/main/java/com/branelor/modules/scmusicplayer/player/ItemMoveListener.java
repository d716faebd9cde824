package com.branelor.modules.scmusicplayer.player;

/**
 * Reports the player sheet's new state and its peek height.
 */
public interface ItemMoveListener {
    void onSheetStateChanged(int state, int peekHeight);
}
