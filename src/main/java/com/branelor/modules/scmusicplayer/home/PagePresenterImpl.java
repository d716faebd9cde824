/*
 * Connects one page, identified by pageId, to a LocalDataSource built from the app's channel key,
 * and passes each result on to the PageView. The constructor derives pageKey with cacheKey and
 * pageCategory with jsonFileName from the same pageId, and the data-source calls use these. load
 * requests the page config, then asks the view to show the spinner and starts a favourites load
 * without waiting for the config. Removal, favourite checks and toggles each report back through a
 * single view method.
 */
package com.branelor.modules.scmusicplayer.home;

import android.content.Context;

import com.branelor.AppConfig;
import com.branelor.modules.scmusicplayer.data.LocalDataSource;
import com.branelor.modules.scmusicplayer.data.MusicDataSource;
import com.branelor.modules.scmusicplayer.model.MusicPageConfig;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import java.util.ArrayList;

/**
 * Holds the view until destroy; after that, every data-source callback is dropped by the
 * isViewAttached check.
 */
public class PagePresenterImpl implements PageContract.PagePresenter {

  private MusicDataSource dataSource;
  private String pageKey;
  private String pageId;
  private PageContract.PageView view;
  private String pageCategory;

  PagePresenterImpl(final String pageId, final PageContract.PageView view, Context context) {
    // Same derivation as HomeFragment's favouritesKey, so keys sent to the view match the one it
    // already holds.
    pageKey = MusicPlayerUtil.cacheKey(pageId);
    this.pageId = pageId;
    this.pageCategory = MusicPlayerUtil.jsonFileName(pageId);
    this.view = view;
    final String channelKey = AppConfig.getInstance().getChannelKey();
    // The data source is scoped to the channel key from the app-wide AppConfig instance.
    dataSource = new LocalDataSource(context, channelKey);
  }

  private boolean isViewAttached() {
    return view != null;
  }



  @Override
  public void load() {
    // Both a missing config and one with no categories end in showError(404), which the view
    // treats as "no category".
    dataSource.loadPreview(pageId, pageCategory, new MusicDataSource.ConfigCallback() {
      @Override
      public void onEmpty() {
        if (isViewAttached()) {
          // HomeFragment's showPageConfig ignores a null config, so on this path only showError
          // changes the view.
          view.showPageConfig(null);
          view.showError(404);
        }
      }

      @Override
      public void onLoaded(MusicPageConfig pageConfig) {
        if (isViewAttached()) {
          view.showPageConfig(pageConfig);
          if (pageConfig == null || pageConfig.getCategories() == null) {
            view.showError(404);
          } else {
            view.onCategoriesLoaded(pageConfig.getCategories());
          }
        }
      }
    });
    if (isViewAttached()) {
      view.showLoading();
    }
    // Favourites load independently of the config, so the list can appear whatever the config
    // outcome.
    loadFavourites();
  }

  @Override
  public void removeFavourite(final int position, String pageId, final MutableMediaMetadata metadata) {
    // The favourite is addressed by this presenter's pageKey together with the track's category
    // name and song id.
    dataSource.removeFavorite(pageKey, metadata.getCategoryName(), metadata.getSongId(), new MusicDataSource.RemoveCallback() {
      @Override
      public void onSuccess() {
        // 2 marks a track as not a favourite; it is set before the view is told of the removal.
        metadata.setFavoriteState(2);
        if (isViewAttached()) {
          view.onFavouriteRemoved(metadata, position);
        }
      }

      @Override
      public void onFailure() {

      }
    });
  }

  @Override
  public void checkFavorite(final MutableMediaMetadata metadata) {
    // Keyed by the track's own page rather than this presenter's, so a track from any page is
    // checked against its own favourites.
    String artistCacheKey = MusicPlayerUtil.cacheKey(metadata.getPageId());
    // The view refreshes on success and failure alike, so the now-playing state updates whether
    // or not the track is a favourite.
    dataSource.checkFavorite(artistCacheKey, metadata, new MusicDataSource.ActionCallback() {
      @Override
      public void onSuccess() {
        if (isViewAttached()) {
          view.showNowPlaying(metadata);
        }
      }

      @Override
      public void onFailure() {
        if (isViewAttached()) {
          view.showNowPlaying(metadata);
        }
      }
    });
  }

  @Override
  public void destroy() {
    // The view is cleared before the data source is destroyed, so any callback delivered during
    // shutdown finds no view.
    view = null;
    dataSource.destroy();
  }

  @Override
  public void toggleFavorite(final MutableMediaMetadata metadata) {
    // The data source hands back updated metadata, which showNowPlaying uses to refresh the icon
    // and, for a track of this page, reload favourites.
    dataSource.toggleFavorite(metadata, new MusicDataSource.MetadataCallback() {
      @Override
      public void onResult(MutableMediaMetadata metadata) {
        if (isViewAttached()) {
          view.showNowPlaying(metadata);
        }
      }
    });
  }

  @Override
  public void loadFavourites() {
    dataSource.loadFavorites(pageCategory, pageId, pageKey, new MusicDataSource.FavoritesCallback() {
      @Override
      public void onLoaded(ArrayList<MutableMediaMetadata> favorites) {
        if (isViewAttached()) {
          // pageKey travels with the list; HomeFragment adopts it as favouritesKey only for a
          // non-empty result.
          view.showFavourites(favorites, pageKey);
        }
      }
    });
  }
}
