/*
 * End-to-end tests that drive the category screen, the home page and MediaService through taps,
 * swipes, media-button intents and noisy broadcasts. They check playback state through the media
 * controller, along with icons, texts, toasts, the favourites table and the foreground
 * notification. Playback uses Robolectric's media player shadow: the last created player is kept
 * in player, and waiting AndroidHost.PREPARE_MS lets a buffering track become ready.
 */
package com.branelor.modules.scmusicplayer;

import static android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_ALL;
import static android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_ALL;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branelor.modules.scmusicplayer.category.CategoryActivity;
import com.branelor.stubs.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Playing tracks through MediaService, the player sheet, favourites, notification and buttons. */
public class PlayerTest extends ModuleTestBase {
    private MediaPlayer player;

    @Before
    public void watchPlayer() {
        // Each new MediaPlayer replaces the previous one here, so player is always the most
        // recently created instance.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    private CategoryActivity openRock() {
        // Opens the rock category of the test page, passing the category and page id as extras.
        return launch(CategoryActivity.class, new Intent(app, CategoryActivity.class)
                .putExtra("MUSIC_KEY_CATEGORY", "rock").putExtra("MUSIC_KEY_PAGE_ID", PAGE_ID));
    }

    private CategoryActivity playRock(int track) {
        CategoryActivity rock = openRock();
        tap(row(rock, R.id.category_play_list_recycler_view, track).findViewById(R.id.container_item));
        // A tap only starts buffering; the wait lets preparation finish, so the track is playing
        // on return.
        idleFor(AndroidHost.PREPARE_MS);
        return rock;
    }

    private void tap(View view) {
        view.performClick();
        settle();
    }

    /** The player sheet's view: rows of the track list use some of the same ids. */
    private View sheet(Activity activity, int id) {
        return activity.findViewById(R.id.playbackBottomSheet).findViewById(id);
    }

    private int state(Activity activity) {
        return controller(activity).getPlaybackState().getState();
    }

    private String title(Activity activity) {
        return ((TextView) sheet(activity, R.id.title_text_view)).getText().toString();
    }

    private int icon(Activity activity, int id) {
        // Compares the resource id that the shown drawable was created from, which Robolectric's
        // drawable shadow records.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean isBlue(Activity activity, int id) {
        // Blue means a SRC_ATOP filter with the module's blue colour; equality of the filter
        // objects stands for the icon being highlighted.
        return new PorterDuffColorFilter(ContextCompat.getColor(app, R.color.scmusicplayer_color_blue),
                PorterDuff.Mode.SRC_ATOP).equals(((ImageView) activity.findViewById(id)).getColorFilter());
    }

    private void mediaButton(int presses) {
        for (int i = 0; i < presses; i++) {
            service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), 0, 1);
            // presses within 300 ms count together
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Real time must pass the press-counting window before the count is acted on; the wait
        // after that gives any new track time to finish preparing.
        sleep(600);
        idleFor(AndroidHost.PREPARE_MS);
    }

    private void unplugHeadphones() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        Intent command;
        // Robolectric only records started services, so each command queued by the noisy handling
        // is handed to the service by hand until the queue is empty.
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(command, 0, 1);
        }
        settle();
    }

    private void swipe(View row, float fraction, int direction) {
        float width = row.getWidth();
        // Starts 5% in from the edge the slide leaves from, so the drag stays inside the row; with
        // a 1000 px row and fraction 0.8 leftward it runs from 950 to 150, an 800 px offset past
        // the two-thirds full-swipe line.
        float from = direction < 0 ? width * 0.95f : width * 0.05f;
        float to = from + direction * width * fraction;
        float y = row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The first move of 40 px is meant to pass the touch slop and start the drag, the second
        // jumps to the target, and the up releases there.
        float[] xs = {from, from + direction * 40, to, to};
        for (int i = 0; i < actions.length; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, actions[i], xs[i], y, 0));
        }
        // Gives the swipe's callbacks and any work that follows time to settle.
        idleFor(250);
    }

    @Test
    public void tappingATrackPlaysItInThePlayerSheet() {
        CategoryActivity rock = openRock();
        tap(row(rock, R.id.category_play_list_recycler_view, 1).findViewById(R.id.container_item));
        // Right after the tap the track is still preparing, and the spinner shows.
        assertEquals(STATE_BUFFERING, state(rock));
        assertEquals(View.VISIBLE, rock.findViewById(R.id.circle_view).getVisibility());

        idleFor(AndroidHost.PREPARE_MS);
        assertEquals(STATE_PLAYING, state(rock));
        assertEquals(View.INVISIBLE, rock.findViewById(R.id.circle_view).getVisibility());
        // Position 1 is the second rock track; the artist line joins artist and album with a bar.
        assertEquals("Rock Track 2", ((TextView) rock.findViewById(R.id.footer_title_text_view)).getText().toString());
        assertEquals("Rock Band | Rock Album", ((TextView) sheet(rock, R.id.artist_text_view)).getText().toString());
        assertEquals(R.drawable.scmusicplayer_ic_pause, icon(rock, R.id.footer_pause_play_image_view));
    }

    @Test
    public void transportControlsReachPlayback() {
        CategoryActivity rock = playRock(0);
        tap(rock.findViewById(R.id.control_image_view));
        assertEquals(STATE_PAUSED, state(rock));
        assertEquals(R.drawable.scmusicplayer_ic_play, icon(rock, R.id.control_image_view));
        tap(rock.findViewById(R.id.control_image_view));
        assertEquals(STATE_PLAYING, state(rock));

        tap(rock.findViewById(R.id.next_image_view));
        idleFor(AndroidHost.PREPARE_MS);
        // From the first track, next reaches the second and previous returns to the first.
        assertEquals("Rock Track 2", title(rock));
        tap(rock.findViewById(R.id.prev_image_view));
        idleFor(AndroidHost.PREPARE_MS);
        assertEquals("Rock Track 1", title(rock));

        AppCompatSeekBar seekBar = rock.findViewById(R.id.seek_bar);
        assertEquals(AndroidHost.TRACK_MS, seekBar.getMax());
        seekBar.setProgress(60_000);
        // The seek comes from the stop-tracking callback, so the test calls it after setting
        // progress, as a finished drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        settle();
        assertTrue(controller(rock).getPlaybackState().getPosition() >= 60_000);

        // repeat and shuffle each change their own mode and icon only
        tap(rock.findViewById(R.id.repeat_image_view));
        assertEquals(REPEAT_MODE_ALL, controller(rock).getRepeatMode());
        assertEquals(0, controller(rock).getShuffleMode());
        tap(rock.findViewById(R.id.shuffle_image_view));
        assertEquals(SHUFFLE_MODE_ALL, controller(rock).getShuffleMode());
        assertEquals(REPEAT_MODE_ALL, controller(rock).getRepeatMode());
        // A new screen shows both icons highlighted, so the modes outlive the screen that set
        // them.
        CategoryActivity again = openRock();
        assertTrue(isBlue(again, R.id.repeat_image_view));
        assertTrue(isBlue(again, R.id.shuffle_image_view));

        tap(rock.findViewById(R.id.container_mute_on_mute));
        assertEquals(R.drawable.scmusicplayer_ic_volume_mute, icon(rock, R.id.mute_image_view));
        tap(rock.findViewById(R.id.alarm_image_view));
        // The sleep timer shows up as a boolean in the session extras and toggles on each tap.
        assertTrue(controller(rock).getExtras().getBoolean("ACTION_ARGUMENT_SLEEP_MODE"));
        assertEquals("The player will stop in 30 minutes", ShadowToast.getTextOfLatestToast());
        tap(rock.findViewById(R.id.alarm_image_view));
        assertEquals("Sleep timer turned off", ShadowToast.getTextOfLatestToast());

        controller(rock).getTransportControls().setRepeatMode(REPEAT_MODE_NONE);
        // Next is only settled, not prepared, so the spinner is showing when it is tapped; the
        // assertions expect a stop that still offers play.
        tap(rock.findViewById(R.id.next_image_view));
        tap(rock.findViewById(R.id.circle_view));
        assertEquals(STATE_STOPPED, state(rock));
        assertTrue((controller(rock).getPlaybackState().getActions() & PlaybackStateCompat.ACTION_PLAY) != 0);

        // unmuted while no player exists, the next track plays aloud
        tap(rock.findViewById(R.id.container_mute_on_mute));
        assertEquals(R.drawable.scmusicplayer_ic_volume, icon(rock, R.id.mute_image_view));
        tap(row(rock, R.id.category_play_list_recycler_view, 0).findViewById(R.id.container_item));
        idleFor(AndroidHost.PREPARE_MS);
        assertEquals(STATE_PLAYING, state(rock));
        // The left volume of 1.0 is read from the newest player, the one created for this track.
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void favouritesAreAddedAndRemoved() {
        // Opens the home page first, so its screen is alive while the category plays.
        launch(com.branelor.LauncherActivity.class, null);
        CategoryActivity rock = playRock(0);
        // playing, also below the home page, adds no favourite
        assertEquals(0, favouriteCount());
        tap(rock.findViewById(R.id.container_favorite));
        // The favourite button toggles: the first tap adds a row and swaps to the added icon, and
        // the second tap removes both again.
        assertEquals(R.drawable.scmusicplayer_ic_added_to_favourites, icon(rock, R.id.favorite_image_view));
        assertEquals(1, favouriteCount());
        tap(rock.findViewById(R.id.container_favorite));
        assertEquals(R.drawable.scmusicplayer_ic_add_to_favourites, icon(rock, R.id.favorite_image_view));
        assertEquals(0, favouriteCount());

        // a full swipe on a category list adds
        swipe(row(rock, R.id.category_play_list_recycler_view, 2), 0.8f, -1);
        // Fraction 0.8 passes two thirds of the row, a full swipe, which adds the row's track.
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(1, favouriteCount());

        // a partial swipe on the favourites list removes
        CategoryActivity favourites = launch(CategoryActivity.class,
                new Intent(app, CategoryActivity.class).putExtra("MUSIC_KEY_FAVOURITE", FAVOURITES_KEY));
        // Fraction 0.5 rightward lands between one and two thirds, a clamped partial swipe, which
        // removes the favourite at that row.
        swipe(row(favourites, R.id.category_play_list_recycler_view, 0), 0.5f, 1);
        assertEquals(0, favouriteCount());
        assertEquals(0, ((android.support.v7.widget.RecyclerView) favourites
                .findViewById(R.id.category_play_list_recycler_view)).getAdapter().getItemCount());
        // Removing the last row empties the adapter and shows the empty-favourites view.
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.container_no_favourites).getVisibility());

        // and on the home page's favourites
        addFavourite("jazz", "jazz_1");
        com.branelor.LauncherActivity home = launch(com.branelor.LauncherActivity.class, null);
        // The seeded jazz row under the page's key is removed from the home page's list the same
        // way.
        swipe(row(home, R.id.favorite_recycler_view, 0), 0.5f, 1);
        assertEquals(0, favouriteCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.container_no_favourites).getVisibility());

        // the playing track made a favourite on the empty favourites screen shows there
        tap(favourites.findViewById(R.id.container_favorite));
        // Settling gives the store and the list update time to run.
        settle();
        assertEquals(1, ((android.support.v7.widget.RecyclerView) favourites
                .findViewById(R.id.category_play_list_recycler_view)).getAdapter().getItemCount());
        assertEquals(View.GONE, favourites.findViewById(R.id.container_no_favourites).getVisibility());
    }

    @Test
    public void notificationShowsWhilePlayingAndControlsPlayback() throws Exception {
        // Copies the module's default artwork into the resources directory as cover.png, where
        // resolveUrl finds a named picture.
        Files.copy(new File("src/main/res/drawable-xxhdpi/scmusicplayer_default_artwork.png").toPath(),
                new File(app.getFilesDir(), "resources/cover.png").toPath());
        // Adds an artwork field right after the third rock track's stream link, so that track
        // names cover.png.
        writePage(samplePage().replace("\"https://stream.example.com/rock/3.mp3\"",
                "\"https://stream.example.com/rock/3.mp3\", \"artwork\": \"cover.png\""));
        CategoryActivity rock = playRock(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Rock Track 1", notification.extras.getString(Notification.EXTRA_TITLE));
        // Action 1 is play/pause and shows Pause while playing; action 2, sent below, skips to the
        // next track.
        assertEquals("Pause", notification.actions[1].title.toString());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A channel at importance none would hide the notification.
        assertTrue(notifications.getNotificationChannel(notification.getChannelId()).getImportance()
                > NotificationManager.IMPORTANCE_NONE);

        notification.actions[1].actionIntent.send();
        settle();
        assertEquals(STATE_PAUSED, state(rock));
        notification.actions[2].actionIntent.send();
        idleFor(AndroidHost.PREPARE_MS);
        assertEquals("Rock Track 2", title(rock));

        // artwork that arrives after the player stopped brings no notification back
        controller(rock).getTransportControls().skipToNext();
        // Stopping right after skipping to the track with artwork means the picture finishes
        // loading only after the stop.
        controller(rock).getTransportControls().stop();
        settle();
        assertEquals(STATE_STOPPED, state(rock));
        // No notification remains, so the late artwork load posted nothing.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void destroyingTheServiceReleasesThePlayer() {
        playRock(0);
        service.onDestroy();
        // END is the shadow's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void duckingAfterATrackWithoutSourceNeedsNoPlayer() throws Exception {
        // Blanks the first rock track's file name and stream link, leaving it no media source, so
        // playing it ends in STATE_ERROR.
        writePage(samplePage().replace("\"rock_1.mp3\"", "\"\"").replace("https://stream.example.com/rock/1.mp3", ""));
        CategoryActivity rock = playRock(0);
        assertEquals(STATE_ERROR, state(rock));
        // with no player to lower, the focus change must not fail
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    }

    @Test
    public void mediaButtonsCountPressesAndNoisyPauses() {
        CategoryActivity rock = playRock(0);
        // One press toggles play and pause, two skip forward, and three skip back, as the titles
        // after each call show.
        mediaButton(1);
        assertEquals(STATE_PAUSED, state(rock));
        mediaButton(1);
        assertEquals(STATE_PLAYING, state(rock));
        mediaButton(2);
        assertEquals("Rock Track 2", title(rock));
        mediaButton(3);
        assertEquals("Rock Track 1", title(rock));

        unplugHeadphones();
        // The noisy broadcast, sent when audio output is about to move to the speaker, pauses
        // playback.
        assertEquals(STATE_PAUSED, state(rock));

        // unplugged while the next track prepares: it stays paused once ready
        controller(rock).getTransportControls().skipToNext();
        settle();
        assertEquals(STATE_BUFFERING, state(rock));
        unplugHeadphones();
        idleFor(AndroidHost.PREPARE_MS);
        // The pause asked for during buffering still holds once preparation completes, instead of
        // playback starting.
        assertEquals(STATE_PAUSED, state(rock));
    }

    @Test
    public void browserRootOnlyForOwnPackage() {
        // The app's own package browses the full root; any other caller gets an empty root, and a
        // null hints bundle is accepted.
        assertEquals("__ROOT__", service.onGetRoot(app.getPackageName(), 0, new Bundle()).getRootId());
        assertEquals("__EMPTY_ROOT__", service.onGetRoot("com.other.app", 0, null).getRootId());
    }
}
