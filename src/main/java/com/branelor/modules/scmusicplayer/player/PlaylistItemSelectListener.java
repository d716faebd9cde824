/*
 * Receives the adapter position of a tapped playlist row.
 */
package com.branelor.modules.scmusicplayer.player;

public interface PlaylistItemSelectListener {
    void onItemSelected(int position);
}
