/*
 * Drives the module's screens by launching their activities and checking the views they build. The
 * delegate must pick the home fragment only for a matching page. The home lists categories and
 * favourites, and its cards start the grid or category screens. The favourites screen drops
 * entries whose category is not on the page. Each test changes the favourites or the page file
 * before it launches, then asserts only on what the launched screen shows.
 */
package com.branelor.modules.scmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.branelor.AppConfig;
import com.branelor.FragmentInfo;
import com.branelor.LauncherActivity;
import com.branelor.PageInfo;
import com.branelor.modules.scmusicplayer.category.CategoryActivity;
import com.branelor.modules.scmusicplayer.category.CategoryListActivity;
import com.branelor.modules.scmusicplayer.home.HomeFragment;
import com.branelor.modules.scmusicplayer.media.playback.PlaylistStore;

import org.junit.Test;

/** The pages: home, all categories, a category's tracks, the favourites. */
public class ScreensTest extends ModuleTestBase {

    @Test
    public void delegateGivesTheHomePageOnlyForItsModuleAndSkin() {
        // The configured music page maps to HomeFragment, and the page id reaches the fragment as
        // its "KEY_ARGUMENTS_PAGE_ID" argument.
        FragmentInfo info = new ModuleDelegate().getPageFragmentInfo(app, AppConfig.getInstance().getMusicPage());
        assertEquals(HomeFragment.class.getName(), info.getClassName());
        assertEquals(PAGE_ID, info.getArgs().getString("KEY_ARGUMENTS_PAGE_ID"));
        // Module "SCMusicPlayer" with skin "classic" gives null, and so does skin
        // "modernmusicplayer" under module "News". The delegate answers only when both match.
        assertNull(new ModuleDelegate().getPageFragmentInfo(app, new PageInfo("1", "SCMusicPlayer", "classic")));
        assertNull(new ModuleDelegate().getPageFragmentInfo(app, new PageInfo("1", "News", "modernmusicplayer")));
    }

    @Test
    public void homeShowsThePageCategoriesAndFavourites() {
        addFavourite("jazz", "jazz_2");
        LauncherActivity home = launch(LauncherActivity.class, null);

        RecyclerView categories = home.findViewById(R.id.category_recycler_view);
        // The home holds ten rows, and row 0 is "Rock". The grid later shows eleven rows, so the
        // home does not list every category.
        assertEquals(10, categories.getAdapter().getItemCount());
        assertEquals("Rock", ((TextView) row(home, R.id.category_recycler_view, 0)
                .findViewById(R.id.category_type_text_view)).getText().toString());
        // The favourites container shows because one favourite was stored before launch. Without
        // it, the no-favourites container shows instead, as in the missing-file test.
        assertEquals(View.VISIBLE, home.findViewById(R.id.favourites_list_container).getVisibility());
        assertEquals("Jazz Track 2", ((TextView) row(home, R.id.favorite_recycler_view, 0)
                .findViewById(R.id.title_text_view)).getText().toString());
        // the player sheet stays hidden until something plays
        assertEquals(android.support.design.widget.BottomSheetBehavior.STATE_HIDDEN,
                android.support.design.widget.BottomSheetBehavior.from(
                        home.findViewById(R.id.playbackBottomSheet)).getState());
    }

    @Test
    public void homeViewIsBuiltAgainForTheSameFragment() {
        addFavourite("jazz", "jazz_2");
        LauncherActivity home = launch(LauncherActivity.class, null);
        // The page fragment sits in the activity's content view, so it can be found by that id.
        Fragment page = home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Detaching destroys the fragment's view but keeps the same instance. The later attach
        // rebuilds the view on that object.
        home.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        // shown by a pager while its view is gone, with favourites changed meanwhile
        PlaylistStore.getInstance().setFavouritesChanged(true);
        // The visible hint and the changed-favourites flag arrive while the fragment has no view.
        // The test then checks that the rebuilt list still shows the favourite.
        page.setUserVisibleHint(true);

        home.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        settle();
        assertEquals("Jazz Track 2", ((TextView) row(home, R.id.favorite_recycler_view, 0)
                .findViewById(R.id.title_text_view)).getText().toString());
    }

    @Test
    public void homeWithoutPageFileShowsNoCategory() throws Exception {
        // With the page file gone, the home shows its category error, hides the progress bar and
        // shows the no-favourites container.
        new java.io.File(app.getFilesDir(), "resources/" + PAGE_ID + ".json").delete();
        LauncherActivity home = launch(LauncherActivity.class, null);

        assertEquals(View.VISIBLE, home.findViewById(R.id.category_error_message).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.category_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.container_no_favourites).getVisibility());
    }

    @Test
    public void lastCardOpensTheGridOfAllCategories() {
        LauncherActivity home = launch(LauncherActivity.class, null);
        row(home, R.id.category_recycler_view, 9).performClick();
        // The click only starts an intent, so the test launches the target screen from that intent
        // by hand.
        Intent intent = nextStartedActivity(home);
        assertEquals(CategoryListActivity.class.getName(), intent.getComponent().getClassName());

        CategoryListActivity grid = launch(CategoryListActivity.class, intent);
        assertEquals("All categories", grid.getSupportActionBar().getTitle());
        RecyclerView categories = grid.findViewById(R.id.category_recycler_view);
        // The grid lists all eleven categories. Row 10 is the last one, "Soul".
        assertEquals(11, categories.getAdapter().getItemCount());
        assertEquals("Soul", ((TextView) row(grid, R.id.category_recycler_view, 10)
                .findViewById(R.id.category_type_text_view)).getText().toString());
    }

    @Test
    public void categoryCardOpensItsTracks() {
        LauncherActivity home = launch(LauncherActivity.class, null);
        row(home, R.id.category_recycler_view, 0).performClick();
        CategoryActivity rock = launch(CategoryActivity.class, nextStartedActivity(home));

        assertEquals("Rock", ((TextView) rock.findViewById(R.id.toolbar_title)).getText().toString());
        // The subtitle counts the category's tracks, three for "Rock".
        assertEquals("3 tracks", ((TextView) rock.findViewById(R.id.toolbar_sub_title)).getText().toString());
        assertEquals("Rock Track 2", ((TextView) row(rock, R.id.category_play_list_recycler_view, 1)
                .findViewById(R.id.title_text_view)).getText().toString());
    }

    @Test
    public void favouritesScreenListsThePageFavourites() {
        // Three favourites are stored, but the "gone" category is not on the page, so only two can
        // be listed.
        addFavourite("rock", "rock_3");
        addFavourite("folk", "folk_1");
        addFavourite("gone", "gone_1");
        // The favourites screen uses the same activity as a category, opened with the favourites
        // key in "MUSIC_KEY_FAVOURITE" instead of a category.
        CategoryActivity favourites = launch(CategoryActivity.class,
                new Intent(app, CategoryActivity.class).putExtra("MUSIC_KEY_FAVOURITE", FAVOURITES_KEY));

        assertEquals("My favourites", ((TextView) favourites.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("2 tracks", ((TextView) favourites.findViewById(R.id.toolbar_sub_title)).getText().toString());
        // "Rock Track 3" is the first favourite stored, and it fills row 0.
        assertEquals("Rock Track 3", ((TextView) row(favourites, R.id.category_play_list_recycler_view, 0)
                .findViewById(R.id.title_text_view)).getText().toString());
        // a favourite whose category left the page is dropped from the store
        assertEquals(2, favouriteCount());
    }
}
