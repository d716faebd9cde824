/*
 * Links one page's category list and its favourite actions to LocalDataSource for a CategoryView.
 * CategoryListFragment creates one per view with its page id, calls load and the favourite
 * methods, gets results through the view callbacks, and calls destroy in onDestroyView.
 */
package com.branelor.modules.scmusicplayer.category;

import android.content.Context;

import com.branelor.AppConfig;
import com.branelor.modules.scmusicplayer.PlaybackListener;
import com.branelor.modules.scmusicplayer.data.LocalDataSource;
import com.branelor.modules.scmusicplayer.data.MusicDataSource;
import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import java.util.ArrayList;

/**
 * Loads a page's categories from LocalDataSource and reports them to a CategoryView. After
 * destroy the view is gone and every callback does nothing.
 */
public class CategoryLoader implements PlaybackListener {

    private MusicDataSource repository;
    private com.branelor.modules.scmusicplayer.CategoryView listener;
    private String categoryId;
    private String pageId;

    CategoryLoader(String pageId, com.branelor.modules.scmusicplayer.CategoryView listener, Context context) {
        // The raw page id is kept as categoryId, while pageId holds its jsonFileName form; load
        // passes both to loadCategories, the raw one first.
        categoryId = pageId;
        this.pageId = MusicPlayerUtil.jsonFileName(pageId);
        // The same favourites database as the page and playlist presenters: the channel key's.
        String appKey = AppConfig.getInstance().getChannelKey();
        repository = new LocalDataSource(context, appKey);
        this.listener = listener;
    }

    private boolean hasListener() {
        return listener != null;
    }

    @Override
    public void load() {
        if (hasListener()) {
            listener.showLoading();
        }

        // Each callback rechecks the listener because destroy may clear it while
        // loading. An empty result is reported as showError(404).
        repository.loadCategories(categoryId, pageId, -1,
                new MusicDataSource.CategoriesCallback() {
                    @Override
                    public void onEmpty() {
                        if (hasListener()) {
                            listener.showError(404);
                        }
                    }

                    @Override
                    public void onLoaded(final ArrayList<Category> categories) {
                        if (hasListener()) {
                            listener.showCategories(categories);
                        }
                    }
                });

    }

    @Override
    public void checkFavorite(final MutableMediaMetadata metadata) {

        // The favourite check uses the cache key built from the track's own page id, not this
        // loader's page.
        String categoryName = MusicPlayerUtil.cacheKey(metadata.getPageId());

        repository.checkFavorite(categoryName, metadata, new MusicDataSource.ActionCallback() {
            // Success and failure both end in showNowPlaying with the same metadata, so the view
            // refreshes its favourite icon either way.
            @Override
            public void onSuccess() {
                if (hasListener()) {
                    listener.showNowPlaying(metadata);
                }
            }

            @Override
            public void onFailure() {
                if (hasListener()) {
                    listener.showNowPlaying(metadata);
                }
            }
        });
    }

    @Override
    public void destroy() {
        // The listener is cleared before the data source is torn down, so any callback that still
        // fires finds no view.
        listener = null;
        repository.destroy();
    }

    @Override
    public void toggleFavorite(MutableMediaMetadata metadata) {
        repository.toggleFavorite(metadata, new MusicDataSource.MetadataCallback() {
            // This metadata is the callback's own argument, shadowing the method parameter, so the
            // view is shown what the data source returns.
            @Override
            public void onResult(MutableMediaMetadata metadata) {
                if (hasListener()) {
                    listener.showNowPlaying(metadata);
                }
            }
        });
    }
}
