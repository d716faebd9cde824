/*
 * Robolectric base for the module's tests that rebuilds app state before each one. It clears the
 * playlist and favourites singletons and AppConfig's files directory so the settings reload,
 * writes the sample page JSON where the app reads page resources, and starts the media service
 * host. Helpers let the main looper and real background threads run, launch activities, fetch list
 * rows after scrolling, and read or seed the favourites table directly.
 */
package com.branelor.modules.scmusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.branelor.AppConfig;
import com.branelor.modules.scmusicplayer.data.FavoritesDatabase;
import com.branelor.modules.scmusicplayer.media.MediaService;
import com.branelor.modules.scmusicplayer.media.playback.PlaylistStore;
import com.branelor.stubs.AndroidHost;
import com.branelor.stubs.DirectMediaControllerShadow;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The app as Android runs it: the sample page in the app's files directory, MediaService bound,
 * and the app's singletons fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectMediaControllerShadow.class, qualifiers = "w411dp-h731dp")
public abstract class ModuleTestBase {
    protected static final String PAGE_ID = "2001";
    /**
     * Follows cacheKey's ownerId_appId_pageId shape for PAGE_ID, so rows added here are the ones
     * the app reads as this page's favourites.
     */
    protected static final String FAVOURITES_KEY = "42_1001_2001";

    protected Application app;
    protected MediaService service;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(PlaylistStore.class, "instance", null);
        ReflectionHelpers.setStaticField(FavoritesDatabase.class, "instance", null);
        // setupActivity loads settings only while filesDir is null, so clearing it makes each test
        // read them again and take this test's files directory.
        ReflectionHelpers.setField(AppConfig.getInstance(), "filesDir", null);
        AppConfig.getInstance().setupActivity(Robolectric.buildActivity(Activity.class).get());
        writePage(samplePage());
        service = AndroidHost.start(app).get();
    }

    protected String samplePage() throws Exception {
        return new String(Files.readAllBytes(new File("stubs/sample-page.json").toPath()), "UTF-8");
    }

    protected void writePage(String json) throws Exception {
        // Writes to resources/2001.json, the path that getResourceUrl and jsonFileName point the
        // app at.
        File page = new File(app.getFilesDir(), "resources/" + PAGE_ID + ".json");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), json.getBytes("UTF-8"));
    }

    /** Stores a favourite as the app does: the page's key, the category id, the track id. */
    protected void addFavourite(String category, String track) {
        ContentValues values = new ContentValues();
        values.put("fav_id", FAVOURITES_KEY);
        values.put("categ_id", category);
        values.put("song_id", track);
        // Inserts straight into the favorites table without going through the data source, so the
        // row is there before any screen loads.
        FavoritesDatabase.getInstance(app, "music").getWritableDatabase().insert("favorites", null, values);
    }

    protected int favouriteCount() {
        return (int) android.database.DatabaseUtils.queryNumEntries(
                FavoritesDatabase.getInstance(app, "music").getReadableDatabase(), "favorites");
    }

    /** Lets the main looper, the data source's threads and Glide run. */
    protected void settle() {
        // Sixteen rounds of 5 ms of looper time and 20 ms of real sleep, about 320 ms in all; the
        // sleeps let worker threads post their results, and the next idle runs them.
        for (int i = 0; i < 16; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            sleep(20);
        }
    }

    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume before the settle.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    protected Intent nextStartedActivity(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected View row(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        // RecyclerView only binds rows it has laid out, so the row is scrolled into view and
        // settled before its holder is looked up.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected MediaControllerCompat controller(Activity activity) {
        return MediaControllerCompat.getMediaController(activity);
    }
}
