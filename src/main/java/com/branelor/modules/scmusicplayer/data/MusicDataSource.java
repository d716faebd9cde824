/*
 * Declares the operations a music page data source offers: loading a page preview, its category
 * list, one category with its tracks and the favorites view, plus adding, toggling, checking and
 * removing favorites. Results come back through the callback interfaces declared inside rather
 * than as return values, and LocalDataSource calls them from a worker thread.
 */
package com.branelor.modules.scmusicplayer.data;

import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.model.MusicPageConfig;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

import java.util.ArrayList;

public interface MusicDataSource {
    void addFavorite(MutableMediaMetadata metadata, FavoriteCallback callback);

    void toggleFavorite(MutableMediaMetadata metadata, MetadataCallback callback);

    void checkFavorite(String idFav, MutableMediaMetadata metadata, ActionCallback callback);

    void loadPreview(String fileScheme, String path, ConfigCallback callback);

    void loadCategories(String fileScheme, String path, int limit, CategoriesCallback callback);

    void loadCategory(String fileScheme, String categoryName, String path, CategoryCallback callback);

    /**
     * The argument order here is path then fileScheme, the reverse of the other load methods.
     */
    void loadFavorites(String path, String fileScheme, String idFav, FavoritesCallback callback);

    void removeFavorite(String idFav, String categName, String songUrl, RemoveCallback callback);

    void destroy();

    interface FavoriteCallback {
        void onSuccess();
        void onFailure();
    }

    interface MetadataCallback {
        void onResult(MutableMediaMetadata metadata);
    }

    interface ActionCallback {
        void onSuccess();

        void onFailure();
    }

    interface ConfigCallback {
        void onLoaded(MusicPageConfig config);
        void onEmpty();
    }

    interface CategoriesCallback {
        void onLoaded(ArrayList<Category> categories);

        void onEmpty();
    }

    interface CategoryCallback {
        void onLoaded(Category category);
        void onEmpty();
    }

    /**
     * Has no empty callback; LocalDataSource passes null to onLoaded when there is nothing to
     * show.
     */
    interface FavoritesCallback {
        void onLoaded(ArrayList<MutableMediaMetadata> metadata);
    }

    interface RemoveCallback {
        void onSuccess();
        void onFailure();
    }
}
