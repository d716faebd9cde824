/*
 * Pairs the track-list screen with its presenter. PlaylistPresenter adds nothing to
 * PlaybackListener. PlaylistView adds callbacks to CategoryView for tracks, a category, page
 * config, a removed row and a favourite result, and CategoryPlaylistFragment implements them.
 */
package com.branelor.modules.scmusicplayer.category;

import com.branelor.modules.scmusicplayer.PlaybackListener;
import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.model.MusicPageConfig;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

import java.util.ArrayList;

public interface CategoryContract {

    interface PlaylistPresenter extends PlaybackListener {}

    interface PlaylistView extends com.branelor.modules.scmusicplayer.CategoryView {
        void showTracks(ArrayList<MutableMediaMetadata> tracks);
        void showCategory(Category category);
        void onTrackRemoved(MutableMediaMetadata metadata, int position);
        void showPageConfig(MusicPageConfig config);
        void notifyMetadata(MutableMediaMetadata metadata, boolean isFav);
    }
}
