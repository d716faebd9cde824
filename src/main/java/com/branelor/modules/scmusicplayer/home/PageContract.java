/*
 * Defines both sides of the home page link: PageView is what the presenter calls back with config,
 * categories, favourites and removal results, and PagePresenter is what the view calls to load the
 * page, reload favourites and remove one.
 */
package com.branelor.modules.scmusicplayer.home;

import com.branelor.modules.scmusicplayer.CategoryView;
import com.branelor.modules.scmusicplayer.PlaybackListener;
import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.model.MusicPageConfig;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

import java.util.ArrayList;
import java.util.List;

public interface PageContract {

  interface PageView extends CategoryView {
    void showPageConfig(MusicPageConfig config);
    void onCategoriesLoaded(ArrayList<Category> categories);
    /**
     * position is the index the view passed when it asked for the removal.
     */
    void onFavouriteRemoved(MutableMediaMetadata metadata, int position);
    /**
     * pageKey is the key the favourites were loaded under.
     */
    void showFavourites(List<MutableMediaMetadata> favourites, String pageKey);
  }

  /**
   * load does the full page load; destroy detaches the view.
   */
  interface PagePresenter extends PlaybackListener {
    void removeFavourite(int position, String pageId, MutableMediaMetadata metadata);
    @Override
    void load();
    void loadFavourites();
  }
}
