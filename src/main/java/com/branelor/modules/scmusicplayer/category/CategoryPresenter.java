package com.branelor.modules.scmusicplayer.category;

import android.content.Context;

import com.branelor.AppConfig;
import com.branelor.modules.scmusicplayer.data.LocalDataSource;
import com.branelor.modules.scmusicplayer.data.MusicDataSource;
import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.model.MusicPageConfig;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import java.util.ArrayList;

/**
 * Loads one category's tracks, or a page's favourites, from LocalDataSource for the category
 * playlist screen. After destroy no callback reaches the view.
 */
public class CategoryPresenter implements CategoryContract.PlaylistPresenter {

    private MusicDataSource repository;
    private CategoryContract.PlaylistView view;
    private String pageId;
    private String categoryName;
    private String jsonFile;
    private String favouritesKey;
    private String tracksKey;
    /** Checks and toggles the favourite of the playing track, as on the category grid. */
    private CategoryLoader trackLoader;

    CategoryPresenter(String pageId, String categoryName, CategoryContract.PlaylistView view, Context context) {
        this.pageId = pageId;
        this.categoryName = categoryName;
        this.view = view;
        jsonFile = MusicPlayerUtil.jsonFileName(pageId);
        favouritesKey = MusicPlayerUtil.cacheKey(pageId);
        repository = new LocalDataSource(context, AppConfig.getInstance().getChannelKey());
        trackLoader = new CategoryLoader(pageId, view, context);
    }

    private boolean hasView() {
        return view != null;
    }

    /**
     * Category mode: the category named by the constructor, with its tracks and favourite marks.
     */
    @Override
    public void load() {
        if (hasView()) {
            view.showLoading();
        }
        repository.loadCategory(pageId, categoryName, jsonFile, new MusicDataSource.CategoryCallback() {
            @Override
            public void onLoaded(Category category) {
                if (hasView()) {
                    view.showCategory(category);
                }
            }

            @Override
            public void onEmpty() {
                if (hasView()) {
                    view.showError(404);
                }
            }
        });
    }

    /**
     * Favourites mode: the favourites stored under key.
     */
    void loadTracks(String key) {
        tracksKey = key;
        repository.loadFavorites(jsonFile, pageId, key, new MusicDataSource.FavoritesCallback() {
            @Override
            public void onLoaded(ArrayList<MutableMediaMetadata> tracks) {
                if (hasView()) {
                    view.showTracks(tracks);
                }
            }
        });
    }

    void refreshTracks() {
        if (tracksKey != null) {
            loadTracks(tracksKey);
        }
    }

    void loadPageConfig() {
        repository.loadPreview(pageId, jsonFile, new MusicDataSource.ConfigCallback() {
            @Override
            public void onLoaded(MusicPageConfig config) {
                if (hasView()) {
                    view.showPageConfig(config);
                }
            }

            @Override
            public void onEmpty() {
                if (hasView()) {
                    view.showPageConfig(null);
                }
            }
        });
    }

    @Override
    public void checkFavorite(MutableMediaMetadata metadata) {
        trackLoader.checkFavorite(metadata);
    }

    @Override
    public void toggleFavorite(MutableMediaMetadata metadata) {
        trackLoader.toggleFavorite(metadata);
    }

    /**
     * A full swipe: adds the track to the favourites; false tells the view it was there already.
     */
    void setFavorite(final MutableMediaMetadata metadata) {
        repository.addFavorite(metadata, new MusicDataSource.FavoriteCallback() {
            @Override
            public void onSuccess() {
                // 1 marks a track as a favourite.
                metadata.setFavoriteState(1);
                if (hasView()) {
                    view.notifyMetadata(metadata, true);
                }
            }

            @Override
            public void onFailure() {
                if (hasView()) {
                    view.notifyMetadata(metadata, false);
                }
            }
        });
    }

    /**
     * A partial swipe: removes the favourite at position. Favourites are stored under this page's
     * key, so pageId does not pick the store.
     */
    void removeFavorite(final int position, String pageId, final MutableMediaMetadata metadata) {
        repository.removeFavorite(favouritesKey, metadata.getCategoryName(), metadata.getSongId(),
                new MusicDataSource.RemoveCallback() {
                    @Override
                    public void onSuccess() {
                        // 2 marks a track as not a favourite.
                        metadata.setFavoriteState(2);
                        if (hasView()) {
                            view.onTrackRemoved(metadata, position);
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });
    }

    @Override
    public void destroy() {
        view = null;
        trackLoader.destroy();
        repository.destroy();
    }
}
