/*
 * Loads a music page description from a local JSON file, turns its categories and song entries
 * into playable metadata, and joins that with favorites kept in FavoritesDatabase. Every
 * MusicDataSource operation except destroy starts its own thread and calls back from that thread.
 * Parsing streams through parseConfig, parseCategories, parseCategory and parseSong, and then
 * loadConfigFromFile builds a MutableMediaMetadata for each entry. Tracks start at favorite state
 * 2; loadCategory, mergeFavorites and the favorite actions set 1 for triples found in or added to
 * the table. destroy closes the database and raises a flag that aborts parsing.
 */
package com.branelor.modules.scmusicplayer.data;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.branelor.AppConfig;
import com.branelor.modules.scmusicplayer.media.FavoriteEntry;
import com.branelor.modules.scmusicplayer.media.MediaUtils;
import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.model.CategoryEntry;
import com.branelor.modules.scmusicplayer.model.MusicPageConfig;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LocalDataSource implements MusicDataSource {
    /**
     * Last config loaded by getCachedConfig and the path it came from; read and written only
     * inside that synchronized method.
     */
    private MusicPageConfig cachedConfig = null;
    private String cachedPath = null;

    private FavoritesDatabase favorites;
    /**
     * Volatile because destroy sets it on one thread while the parser loops on worker threads poll
     * it between keys.
     */
    private volatile boolean isDestroyed = false;

    /**
     * Takes the FavoritesDatabase singleton for dbId. Building another source with a different
     * dbId replaces the singleton, but this source keeps the helper it got here.
     */
    public LocalDataSource(Context context, String dbId) {
        favorites = FavoritesDatabase.getInstance(context, dbId);
    }

    /**
     * Returns null when the resource has no path or parsing fails. Otherwise every category gets
     * fallbackTitle as page id and a non-null track list built from its entries, which is empty
     * when entries were not read.
     */
    private MusicPageConfig loadConfigFromFile(String url, String fallbackTitle, int categoryLimit, boolean includeEntries, ArrayList<String> allowedCategoryNames, String favId) {
        MusicPageConfig result = null;
        InputStream inputStream = null;
        JsonReader reader = null;
        try {
            AppConfig config = AppConfig.getInstance();
            // The resolved resource URL is opened as a local file through its path component; a
            // URL without a path ends the load with null.
            Uri uri = Uri.parse(config.getResourceUrl(url));
            if (uri.getPath() == null) return result;

            inputStream = new FileInputStream(uri.getPath());
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            result = parseConfig(reader, categoryLimit, includeEntries, allowedCategoryNames);

            // Closed here on the success path; the catch below closes them when anything throws.
            reader.close();
            inputStream.close();

            if (result != null && result.getCategories() != null) {
                for (Category category : result.getCategories()) {
                    // Every category and track gets the same page id, fallbackTitle, which each
                    // loader passes in as fileScheme.
                    category.setPageId(fallbackTitle);
                    ArrayList<MutableMediaMetadata> tracks = new ArrayList<>();
                    if (category.getEntries() != null) {
                        for (CategoryEntry entry : category.getEntries()) {
                            MutableMediaMetadata metadata = buildMetadata(fallbackTitle, category.getId(), entry);
                            // State 2 is the not-favorite starting value; loadCategory and
                            // mergeFavorites later set 1 on tracks whose triple is stored.
                            metadata.setFavoriteState(2);
                            // The favorite id is null for every load except
                            // those that pass favId.
                            metadata.setFavoriteId(favId);
                            // cacheKey(pageId) becomes the fav_id in addFavorite and
                            // toggleFavorite. It lines up with loadCategory's cacheKey(fileScheme)
                            // because fileScheme is passed in as fallbackTitle.
                            metadata.setPageId(fallbackTitle);

                            tracks.add(metadata);
                        }
                    }
                    category.setTracks(tracks);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ee) {
                Log.e("LocalDataSource","Exception when try close stream: ",ee);
            }
        }
        return result;
    }

    /**
     * Unknown keys, and "favorite" or "categories" keys holding null, are skipped, so without a
     * usable "categories" array setCategories is never called. The "favorite" object is parsed
     * unfiltered and without its items.
     */
    private MusicPageConfig parseConfig(JsonReader reader, int categoryLimit, boolean includeEntries, ArrayList<String> allowedCategoryNames) throws IOException {
        MusicPageConfig config = new MusicPageConfig();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("header_image".equals(name)) {
                config.setHeaderImage(orEmpty(reader.nextString()));
            } else if ("header_image_link".equals(name)) {
                config.setHeaderImageLink(orEmpty(reader.nextString()));
            } else if ("favorite".equals(name) && reader.peek() != JsonToken.NULL) {
                config.setCategory(parseCategory(reader, false, null));
            } else if ("categories".equals(name) && reader.peek() != JsonToken.NULL) {
                config.setCategories(parseCategories(reader, categoryLimit, includeEntries, allowedCategoryNames));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return config;
    }

    /**
     * maxCount -1 reads every element. Otherwise only the first maxCount array elements are parsed
     * and the rest are skipped, and count advances even when a filtered category comes back null.
     * For example, maxCount 10 over 15 categories parses 10 and skips 5.
     */
    private ArrayList<Category> parseCategories(JsonReader reader, int maxCount, boolean includeEntries, ArrayList<String> allowed) throws IOException {
        ArrayList<Category> list = new ArrayList<>();
        reader.beginArray();
        int count = 0;
        while (reader.hasNext()) {
            if (maxCount == -1) {
                Category category = parseCategory(reader, includeEntries, allowed);
                if (category != null) {
                    list.add(category);
                }
            } else {
                if (count >= maxCount) {
                    reader.skipValue();
                    continue;
                }
                Category category = parseCategory(reader, includeEntries, allowed);
                if (category != null) {
                    list.add(category);
                }
                count++;
            }
        }
        reader.endArray();
        return list;
    }

    /**
     * In the filtered branch the "id" key must come before the other fields. For example,
     * {"name":"x","id":"Rock"} with allowed [Rock] yields a category whose name stays "",
     * because "name" was skipped before the match.
     */
    private Category parseCategory(JsonReader reader, boolean includeEntries, ArrayList<String> allowedCategoryNames) throws IOException {
        // With no allowed list a category is always built and returned, never null.
        if (allowedCategoryNames == null) {
            // No filter: every category is read
            Category category = new Category();
            reader.beginObject();
            while (reader.hasNext()) {
                // Checked before each key so that destroy stops a long parse; the IOException
                // unwinds to loadConfigFromFile.
                if (isDestroyed) throw new IOException("is IsDestroyed");
                String key = reader.nextName();
                if ("id".equals(key)) {
                    category.setId(orEmpty(reader.nextString()));
                } else if ("name".equals(key)) {
                    category.setName(orEmpty(reader.nextString()));
                } else if ("text_color".equals(key)) {
                    category.setTextColor(parseColor(reader.nextString()));
                } else if ("mask_color".equals(key)) {
                    category.setMaskColor(parseColor(reader.nextString()));
                } else if ("picture".equals(key)) {
                    category.setPicture(orEmpty(reader.nextString()));
                } else if ("picture_link".equals(key)) {
                    category.setPictureLink(orEmpty(reader.nextString()));
                } else if (includeEntries && "items".equals(key) && reader.peek() != JsonToken.NULL) {
                    category.setEntries(parseSongs(reader));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return category;
        } else {
            // Filtered: only a category whose id is in the allowed list is built, else null is returned
            boolean matched = false;
            Category category = null;
            reader.beginObject();
            while (reader.hasNext()) {
                if (isDestroyed) throw new IOException("is IsDestroyed");
                String key = reader.nextName();
                String value;

                if (!matched && "id".equals(key)) {
                    value = orEmpty(reader.nextString());
                    // An empty or missing id never matches, even when the allowed list contains an
                    // empty string.
                    if (!value.isEmpty() && allowedCategoryNames != null) {
                        for (String allowedName : allowedCategoryNames) {
                            if (allowedName.equals(value)) {
                                matched = true;
                                category = new Category();
                                category.setId(value);
                                category.setName("");
                                category.setPicture("");
                                category.setPictureLink("");
                                break;
                            }
                        }
                    }

                } else if (matched && "name".equals(key)) {
                    category.setName(orEmpty(reader.nextString()));
                } else if (matched && "text_color".equals(key)) {
                    category.setTextColor(parseColor(reader.nextString()));
                } else if (matched && "mask_color".equals(key)) {
                    category.setMaskColor(parseColor(reader.nextString()));
                } else if (matched && "picture".equals(key)) {
                    category.setPicture(orEmpty(reader.nextString()));
                } else if (matched && "picture_link".equals(key)) {
                    category.setPictureLink(orEmpty(reader.nextString()));
                } else if (matched && includeEntries && "items".equals(key) && reader.peek() != JsonToken.NULL) {
                    category.setEntries(parseSongs(reader));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return category;
        }
    }

    /**
     * Every array element becomes an entry, in file order, with no filter or limit.
     */
    private ArrayList<CategoryEntry> parseSongs(JsonReader reader) throws IOException {
        ArrayList<CategoryEntry> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(parseSong(reader));
        }
        reader.endArray();
        return list;
    }

    /**
     * Only null and "" count as blank; strings made only of whitespace are kept as they are.
     */
    public boolean isBlank(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * JSON keys go to setters named differently: "id" to setTitle, "name" to setTag, "album" to
     * setSubtitle, "artist" to setArtworkUrl, "artwork" to setDescription, "artwork_link" to
     * setUrl, "url" to setLabel, "url_link" to setGroup. buildMetadata reads them back through the
     * matching getters, so the two methods must change together.
     */
    private CategoryEntry parseSong(JsonReader reader) throws IOException {
        CategoryEntry entry = new CategoryEntry();
        reader.beginObject();
        while (reader.hasNext()) {
            if (isDestroyed) {
                throw new IOException("is IsDestroyed");
            }
            String token = reader.nextName();
            if ("id".equals(token)) {
                entry.setTitle(orEmpty(reader.nextString()));
            } else if ("album".equals(token)) {
                entry.setSubtitle(orEmpty(reader.nextString()));
            } else if ("artist".equals(token)) {
                entry.setArtworkUrl(orEmpty(reader.nextString()));
            } else if ("name".equals(token)) {
                entry.setTag(orEmpty(reader.nextString()));
            } else if ("artwork".equals(token)) {
                entry.setDescription(orEmpty(reader.nextString()));
            } else if ("artwork_link".equals(token)) {
                entry.setUrl(orEmpty(reader.nextString()));
            } else if ("url".equals(token)) {
                entry.setLabel(orEmpty(reader.nextString()));
            } else if ("url_link".equals(token)) {
                entry.setGroup(orEmpty(reader.nextString()));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return entry;
    }

    /**
     * subtitle receives the page id and categoryTitle the category id. Traced through parseSong,
     * MEDIA_URI comes from the JSON "url" and "url_link" pair, ALBUM_ART_URI from "artwork" and
     * "artwork_link", TITLE from "name", and mediaId from "id".
     */
    private MutableMediaMetadata buildMetadata(String subtitle, String categoryTitle, CategoryEntry entry) {
        String mediaId = orEmpty(entry.getTitle());
        String title = orEmpty(entry.getTag());
        String album = orEmpty(entry.getSubtitle());
        String artist = orEmpty(entry.getArtworkUrl());
        String artwork = orEmpty(entry.getLabel());
        String artworkLink = orEmpty(entry.getGroup());
        String fallback = orEmpty(entry.getDescription());
        String fallbackLink = orEmpty(entry.getUrl());

        String artworkUri = MusicPlayerUtil.resolveUrl(fallback, fallbackLink);
        String mediaUri = MusicPlayerUtil.resolveFallbackUrl(artwork, artworkLink);
        boolean isDownloaded = mediaUri.contains("file://");

        // MEDIA_ID holds this composite key rather than the raw JSON id; the raw id and the
        // category id are passed to MutableMediaMetadata separately.
        String key = MediaUtils.buildKey(subtitle, categoryTitle, mediaId, mediaUri);
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString("android.media.metadata.MEDIA_ID", key)
                .putString("android.media.metadata.MEDIA_URI", mediaUri)
                .putString("android.media.metadata.TITLE", title)
                .putString("android.media.metadata.ALBUM", album)
                .putString("android.media.metadata.ARTIST", artist)
                .putString("android.media.metadata.ALBUM_ART_URI", artworkUri)
                .putLong("android.media.metadata.DOWNLOAD_STATUS", isDownloaded ? MediaDescriptionCompat.STATUS_DOWNLOADED : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);

        return new MutableMediaMetadata(key, builder.build(), isDownloaded, mediaId, categoryTitle);
    }

    /**
     * Adds a leading '#' when it is missing, so "FF0000" and "#FF0000" parse the same. Null, empty
     * or unparseable input returns -1922.
     */
    private int parseColor(String color) {
        if (color != null && !color.isEmpty()) {
            String normalized = color.startsWith("#") ? color : "#" + color;
            try {
                return Color.parseColor(normalized);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return -1922;
    }

    private String orEmpty(String value) {
        return isBlank(value) ? "" : value;
    }

    @Override
    public void destroy() {
        // Closes the helper, which other sources on the same suffix may also hold, then raises the
        // flag the parsers poll.
        if (favorites != null) {
            favorites.close();
        }
        isDestroyed = true;
    }

    @Override
    public void addFavorite(MutableMediaMetadata metadata, FavoriteCallback callback) {
        // The callback runs on the worker thread. onFailure covers both an existing duplicate and
        // a failed insert, since addFavorite returns false for both.
        new Thread(new Runnable() {
            @Override
            public void run() {

            String title = MusicPlayerUtil.cacheKey(metadata.getPageId());
            boolean result = favorites.addFavorite(title,metadata.getCategoryName(),metadata.getSongId());
            if (callback != null) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
            }
        }).start();
    }

    @Override
    public void toggleFavorite(MutableMediaMetadata metadata, MetadataCallback callback) {
        // The key is computed on the calling thread before the worker starts; the existence check
        // and the add or remove that follow are separate database calls.
        String cacheKey = MusicPlayerUtil.cacheKey(metadata.getPageId());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The favourite state changes only when the database call succeeds. The callback
                // always receives the same metadata object.
                if (!favorites.isFavorite(cacheKey,metadata.getCategoryName(),metadata.getSongId())) {
                    boolean result = favorites.addFavorite(cacheKey,metadata.getCategoryName(),metadata.getSongId());
                    if(result){metadata.setFavoriteState(1);}
                }else {
                    boolean result = favorites.removeFavorite(cacheKey,metadata.getCategoryName(),metadata.getSongId());
                    if(result){metadata.setFavoriteState(2);}
                }
                    if (callback != null) {
                        callback.onResult(metadata);
                    }
            }
        }).start();
    }
    @Override
    public void checkFavorite(String idFav, MutableMediaMetadata metadata, ActionCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // idFav is used as given, without cacheKey, so to match rows written by
                // addFavorite or toggleFavorite it must equal cacheKey of the track's page id. The
                // favorite state is written only when a callback is supplied.
                boolean result = favorites.isFavorite(idFav, metadata.getCategoryName(), metadata.getSongId());
                if (callback != null) {
                    if (result) {
                        metadata.setFavoriteState(1);
                        callback.onSuccess();
                    } else {
                        metadata.setFavoriteState(2);
                        callback.onFailure();
                    }
                }
            }
        }).start();
    }

    @Override
    public void loadPreview(String fileScheme, String path, ConfigCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A preview reads at most the first 10 categories, unfiltered, without items and
                // with no favorite id. The callback is called without a null check.
                MusicPageConfig previewConfig = loadConfigFromFile(path, fileScheme, 10, false, null, null);

                if (previewConfig != null) {
                    callback.onLoaded(previewConfig);
                } else {
                    callback.onEmpty();
                }
            }
        }).start();
    }

    @Override
    public void loadCategories(String fileScheme, String path, int categoryLimit, CategoriesCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Categories are read without items, so each gets an empty track list; an empty
                // categories array still goes to onLoaded.
                MusicPageConfig result = loadConfigFromFile(path, fileScheme, categoryLimit, false, null, null);
                if (result == null) {
                    callback.onEmpty();
                    return;
                }
                ArrayList<Category> categories = result.getCategories();
                if (categories != null) {
                    callback.onLoaded(categories);
                } else {
                    callback.onEmpty();
                }
            }
        }).start();
    }

    @Override
    public void loadCategory(String fileScheme, String categoryName, String path, CategoryCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> allowed = new ArrayList<>();
                allowed.add(categoryName);
                // The same key tags every track as its favorite id and drives the database lookup
                // below.
                String favoriteKey = MusicPlayerUtil.cacheKey(fileScheme);
                MusicPageConfig category = loadConfigFromFile(path, fileScheme, -1, true, allowed, favoriteKey);

                if (category == null) {
                    callback.onEmpty();
                    return;
                }
                List<Category> categories = category.getCategories();
                if (categories != null && !categories.isEmpty()) {
                    // Only rows under this page key and this category are read, in one query per
                    // load.
                    List<FavoriteEntry> myFavorites = favorites.getFavoritesInCategory(favoriteKey,categoryName);
                    // Only the first category is used; with a one-id filter, more than one appears
                    // only if the file repeats that id.
                    Category myCategory = categories.get(0);
                    // With no stored favorites or no tracks, the category goes out as parsed, with
                    // every track still at state 2.
                    if(myFavorites.isEmpty() || myCategory.getTracks() == null || myCategory.getTracks().isEmpty()){
                        callback.onLoaded(myCategory);
                        return;
                    }
                    // The nested scan makes tracks times favorites comparisons; a track is marked
                    // if any row has its song id.
                    for (MutableMediaMetadata track : myCategory.getTracks()) {
                        for (FavoriteEntry fav: myFavorites){
                            // Favorites are matched by song id within this category only, so
                            // getSongId() must be non-null.
                            if(track.getSongId().equals(fav.getSongId())){
                                track.setFavoriteState(1);
                            }
                        }
                    }
                    callback.onLoaded(myCategory);
                } else {
                    callback.onEmpty();
                }
            }
        }).start();
    }

    @Override
    public void loadFavorites(String path, String fileScheme, String idFav, FavoritesCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<MutableMediaMetadata> favoritesTracks = null;
                // Rows come back in cursor order, and that order decides the order of the merged
                // list.
                List<FavoriteEntry> favoritesEntries = favorites.getFavorites(idFav);
                if (favoritesEntries != null && !favoritesEntries.isEmpty()) {
                    // Distinct category names in order of first appearance; rows in Rock, Jazz,
                    // Rock give the filter [Rock, Jazz].
                    ArrayList<String> categoryNames = new ArrayList<>();
                    for (FavoriteEntry fav: favoritesEntries) {
                        if(!categoryNames.contains(fav.getCategoryName())){
                            categoryNames.add(fav.getCategoryName());
                        }
                    }
                    // On a reload idFav is stamped on every track as its favorite id;
                    // mergeFavorites then sets each matched track's id from its row anyway.
                    MusicPageConfig cachedFavCategories = getCachedConfig(path, fileScheme, categoryNames, idFav);

                    if (cachedFavCategories != null) {
                        List<Category> favoriteCategories = cachedFavCategories.getCategories();
                        if (favoriteCategories != null && !favoriteCategories.isEmpty()) {

                            favoritesTracks = mergeFavorites(favoritesEntries, favoriteCategories);

                        }else{
                            // A config that loaded but has no categories means none of the
                            // requested category ids is in the file, so every favorite under idFav
                            // is deleted. A failed load gives null above and deletes nothing.
                            for (FavoriteEntry fav: favoritesEntries) {
                                favorites.removeFavorite(fav.getFavId(), fav.getCategoryName(), fav.getSongId());
                            }
                        }
                    }
                }

                if (callback != null) {
                    // The list is null when there are no favorites, the load failed or no category
                    // matched; otherwise it may still be empty if every favorite was removed as
                    // invalid.
                    callback.onLoaded(favoritesTracks);
                }
            }
        }).start();
    }

    @Override
    public void removeFavorite(String idFav, String categName, String songUrl, RemoveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The callback is required, since it is called without a null check. Success only
                // means the delete did not throw.
                boolean result = favorites.removeFavorite(idFav, categName, songUrl);
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }).start();
    }


    /**
     * Reloads when there is no cache, the cache holds another file, or any requested name is
     * missing from the cached categories. A load filtered to other categories therefore forces a
     * reload. A cached config whose categories are null is returned as is. Synchronized because
     * each loadFavorites call runs on its own thread.
     */
    private synchronized MusicPageConfig getCachedConfig(String path, String fileScheme, ArrayList<String> allowedCategoryNames, String favId) {
        // Only path identifies the cache; fileScheme and favId take effect only when a reload
        // happens.
        boolean needLoading = cachedConfig == null || !path.equals(cachedPath);

        if (!needLoading && cachedConfig.getCategories() != null) {
            // Example: the cache holds [Rock] and the request is [Rock, Jazz]; Jazz is not found,
            // so the file is reloaded filtered to both.
            for (String allowed : allowedCategoryNames) {
                boolean found = false;
                for (Category category : cachedConfig.getCategories()) {
                    if (allowed.equals(category.getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    needLoading = true;
                    break;
                }
            }
        }

        if (needLoading) {
            // A failed load stores null, so the next call tries again.
            cachedConfig = loadConfigFromFile(path, fileScheme, -1, true, allowedCategoryNames, favId);
            cachedPath = path;
        }

        return cachedConfig;
    }

    /**
     * Returns the cached track objects themselves, marked with state 1 and the row's favorite id,
     * so the cache keeps those changes. A favorite that matches no track is deleted from the
     * database. For rows (Rock, s1) and (Rock, s9), with Rock holding s1 and s2, the result is
     * [s1] and (Rock, s9) is removed.
     */
    private ArrayList<MutableMediaMetadata> mergeFavorites(List<FavoriteEntry> favoritesEntries, List<Category> favoriteCategories) {
        boolean favMatched;
        ArrayList<MutableMediaMetadata> favoritesTracks = new ArrayList<>();
        List<FavoriteEntry> invalidFavorites = new ArrayList<>();
        for (FavoriteEntry favorite: favoritesEntries) {
            favMatched = false;
            for (Category favCategory: favoriteCategories) {
                if(favorite.getCategoryName().equals(favCategory.getId())){
                    // getTracks is non-null here because loadConfigFromFile sets a track list on
                    // every category. Every track with the song id is added, so two tracks sharing
                    // an id both appear.
                    for (MutableMediaMetadata track: favCategory.getTracks()) {
                        if(track.getSongId().equals(favorite.getSongId())){
                            track.setFavoriteId(favorite.getFavId());
                            track.setFavoriteState(1);
                            favoritesTracks.add(track);
                            favMatched = true;
                        }
                    }
                }
            }
            if(!favMatched){
                invalidFavorites.add(favorite);
            }
        }

        if(!invalidFavorites.isEmpty()){
            for (FavoriteEntry inv: invalidFavorites) {
                favorites.removeFavorite(inv.getFavId(),inv.getCategoryName(),inv.getSongId());
            }
        }
        return favoritesTracks;
    }
}
