/*
 * Tests how LocalDataSource reads a page file written into the app's files, and how
 * FavoritesDatabase stores favourites. The loaders answer through callbacks. Each helper waits on
 * a one-count latch that both callback methods release, then reads the shared result field the
 * callback set. The source and the favourites store use the same suffix "music", so favourites
 * added in a test are the ones the source marks.
 */
package com.branelor.modules.scmusicplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaMetadataCompat;

import com.branelor.modules.scmusicplayer.ModuleTestBase;
import com.branelor.modules.scmusicplayer.media.MediaUtils;
import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.model.MusicPageConfig;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Reading a page file, and the favourites store. */
public class DataRulesTest extends ModuleTestBase {
    /**
     * Holds twelve categories, c0 to c11. c0 has a text colour without '#' and a mask colour with
     * one, and two items: t1 with a "url_link" and t2 with a "url" and an unknown "extra" object.
     * c1 has an unparsable mask colour, and c2 puts its name before its id.
     */
    private static final String PAGE = "{\"header_image\":\"head.png\",\"favorite\":null,\"categories\":["
            + "{\"id\":\"c0\",\"name\":\"Zero\",\"text_color\":\"FF0000\",\"mask_color\":\"#00FF00\",\"items\":["
            + "{\"id\":\"t1\",\"name\":\"One\",\"album\":\"A\",\"url_link\":\"https://s/1.mp3\"},"
            + "{\"id\":\"t2\",\"url\":\"t2.mp3\",\"extra\":{\"skip\":[1]}}]},"
            + "{\"mask_color\":\"nonsense\",\"id\":\"c1\"},{\"name\":\"Late id\",\"id\":\"c2\"},"
            + "{\"id\":\"c3\"},{\"id\":\"c4\"},{\"id\":\"c5\"},{\"id\":\"c6\"},{\"id\":\"c7\"},{\"id\":\"c8\"},"
            + "{\"id\":\"c9\"},{\"id\":\"c10\"},{\"id\":\"c11\"}]}";

    private LocalDataSource source;
    /**
     * Set by whichever callback ran last and read only after its latch is released, so each
     * helper's own cast decides its type.
     */
    private Object result;

    @Before
    public void setUp() throws Exception {
        // Rewrites the page before every test, because the preview test deletes the file.
        writePage(PAGE);
        source = new LocalDataSource(app, "music");
    }

    private <T> T await(CountDownLatch done) throws InterruptedException {
        // Fails the test if no callback arrives within five seconds, instead of hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        @SuppressWarnings("unchecked") T value = (T) result;
        return value;
    }

    private MusicPageConfig preview() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // onEmpty also releases the latch and stores null, so a missing page makes preview()
        // return null rather than time out.
        source.loadPreview(PAGE_ID, PAGE_ID + ".json", new MusicDataSource.ConfigCallback() {
            @Override public void onLoaded(MusicPageConfig config) { result = config; done.countDown(); }
            @Override public void onEmpty() { result = null; done.countDown(); }
        });
        return await(done);
    }

    private Category category(String name) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        source.loadCategory(PAGE_ID, name, PAGE_ID + ".json", new MusicDataSource.CategoryCallback() {
            @Override public void onLoaded(Category category) { result = category; done.countDown(); }
            @Override public void onEmpty() { result = null; done.countDown(); }
        });
        return await(done);
    }

    private String firstFavouriteTitle(String page) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Favourites are read under key "k", and the page file is named by the caller, so the
        // title shows which file was read.
        source.loadFavorites(page + ".json", page, "k", tracks -> { result = tracks; done.countDown(); });
        java.util.List<MutableMediaMetadata> tracks = await(done);
        return tracks.get(0).getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    @Test
    public void previewReadsTenCategoriesWithTheirColours() throws Exception {
        MusicPageConfig config = preview();
        assertEquals("head.png", config.getHeaderImage());
        assertNull(config.getCategory());
        // The preview keeps only ten of the twelve categories.
        assertEquals(10, config.getCategories().size());
        Category zero = config.getCategories().get(0);
        assertEquals("Zero", zero.getName());
        assertEquals(PAGE_ID, zero.getPageId());
        // Both "FF0000" and "#00FF00" parse with full alpha, giving 0xFFFF0000 and 0xFF00FF00. The
        // colour is read with or without the '#'.
        assertEquals(0xFFFF0000, zero.getTextColor());
        assertEquals(0xFF00FF00, zero.getMaskColor());
        // The preview carries no tracks, even though c0 has two items in the file.
        assertTrue(zero.getTracks().isEmpty());
        // c1's mask colour "nonsense" does not parse and yields the fixed value -1922.
        assertEquals(-1922, config.getCategories().get(1).getMaskColor());

        // Deleting the file sends preview through onEmpty.
        new File(app.getFilesDir(), "resources/" + PAGE_ID + ".json").delete();
        assertNull(preview());
    }

    @Test
    public void categoryIsFilteredWithItsTracksAndFavouriteMarks() throws Exception {
        // Only t2 is marked, under FAVOURITES_KEY and in the same "music" store the source uses.
        FavoritesDatabase.getInstance(app, "music").addFavorite(FAVOURITES_KEY, "c0", "t2");
        Category zero = category("c0");
        assertEquals(2, zero.getTracks().size());
        MutableMediaMetadata streamed = zero.getTracks().get(0);
        MutableMediaMetadata downloaded = zero.getTracks().get(1);
        // A "url_link" item keeps its address as media URI and is not playable. Its favourite
        // state is 2 because it is unmarked.
        assertEquals("https://s/1.mp3", streamed.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        assertFalse(streamed.isPlayable());
        assertEquals(2, streamed.getFavoriteState());
        assertEquals("file://t2.mp3", downloaded.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        assertTrue(downloaded.isPlayable());
        assertEquals(1, downloaded.getFavoriteState());
        // A missing name gives an empty title, not null.
        assertEquals("", downloaded.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(FAVOURITES_KEY, downloaded.getFavoriteId());
        assertEquals(PAGE_ID, downloaded.getPageId());

        // fields before the id are skipped, and categories past the preview's ten are found
        assertEquals("", category("c2").getName());
        assertEquals("c11", category("c11").getId());
        // An unknown category id comes back through onEmpty as null.
        assertNull(category("missing"));
    }

    @Test
    public void favouritesAreStoredOnceAndRemoved() {
        FavoritesDatabase favourites = FavoritesDatabase.getInstance(app, "music");
        // addFavorite returns true only for a new triple. Adding the same track under another
        // category counts as a separate entry.
        assertTrue(favourites.addFavorite("k", "c0", "t1"));
        assertFalse(favourites.addFavorite("k", "c0", "t1"));
        assertTrue(favourites.addFavorite("k", "c1", "t1"));
        assertEquals(2, favourites.getFavorites("k").size());
        assertEquals(1, favourites.getFavoritesInCategory("k", "c1").size());
        // removeFavorite returns true and drops only the c0 entry; the c1 entry remains.
        assertTrue(favourites.removeFavorite("k", "c0", "t1"));
        assertFalse(favourites.isFavorite("k", "c0", "t1"));
        assertTrue(favourites.isFavorite("k", "c1", "t1"));
        // another suffix is another store
        assertFalse(FavoritesDatabase.getInstance(app, "other").isFavorite("k", "c1", "t1"));
    }

    @Test
    public void favouritesComeFromTheFileAsked() throws Exception {
        // The same favourite c0/t1 is named "One" in the page file and "Other" in 2002.json.
        FavoritesDatabase.getInstance(app, "music").addFavorite("k", "c0", "t1");
        assertEquals("One", firstFavouriteTitle(PAGE_ID));
        java.nio.file.Files.write(new File(app.getFilesDir(), "resources/2002.json").toPath(),
                "{\"categories\":[{\"id\":\"c0\",\"items\":[{\"id\":\"t1\",\"name\":\"Other\"}]}]}".getBytes("UTF-8"));
        assertEquals("Other", firstFavouriteTitle("2002"));
    }

    @Test
    public void keyJoinsTheHashCodes() {
        // Each part becomes a prefix plus its String hashCode. A one-letter string hashes to its
        // char code, so "a" gives 97 and "d" gives 100. A null part makes the whole key empty.
        assertEquals("p:97c:98i:99u:100", MediaUtils.buildKey("a", "b", "c", "d"));
        assertEquals("", MediaUtils.buildKey("a", null, "c", "d"));
    }
}
