/*
 * Tests the queue's index moves, the shuffle order, the playlist store's category and favourite
 * lists, and the playback state PlaybackManager publishes. The store is a singleton holding the
 * queue, and the queue is built on that store, so setUp resets the singleton and links the two
 * before every test. The manager is wired to a fake player and a host that records each published
 * state. The fake player calls back into the manager on pause, and the test reads custom-action
 * extras as flags.
 */
package com.branelor.modules.scmusicplayer.media.playback;

import static android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_ALL;
import static android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_ONE;
import static android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_ALL;
import static android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.branelor.modules.scmusicplayer.media.MediaUtils;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules of the queue, the playlist store and the published playback state. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private PlaylistStore store;
    private PlaybackQueue queue;

    @Before
    public void setUp() {
        // Clears the singleton so queue, extras and tracks from an earlier test cannot leak in.
        ReflectionHelpers.setStaticField(PlaylistStore.class, "instance", null);
        store = PlaylistStore.getInstance();
        queue = new PlaybackQueue(store, RuntimeEnvironment.getApplication());
        store.setQueue(queue);
    }

    /**
     * Builds tracks whose media id equals the id given, so current() can name them.
     */
    private static List<MutableMediaMetadata> tracks(String... ids) {
        List<MutableMediaMetadata> tracks = new ArrayList<>();
        for (String id : ids) {
            tracks.add(new MutableMediaMetadata(id, new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id).build(), false, id, "rock"));
        }
        return tracks;
    }

    private String current() {
        MediaSessionCompat.QueueItem item = queue.getCurrentItem();
        // Returns null when the queue has no current item.
        return item == null ? null : item.getDescription().getMediaId();
    }

    @Test
    public void advanceIndexWrapsRepeatsAndEnds() {
        queue.setQueue(tracks("a", "b", "c"));
        // From "a", two forward steps reach "c". Each move within the queue returns 33.
        assertEquals(33, queue.advanceIndex(1, false));
        assertEquals(33, queue.advanceIndex(1, false));
        assertEquals("c", current());
        // a skip past the end wraps to the first track, a step back from it stays there
        assertEquals(33, queue.advanceIndex(1, false));
        assertEquals("a", current());
        assertEquals(33, queue.advanceIndex(-1, false));
        assertEquals("a", current());
        // completing the last track without repeat ends the queue
        queue.advanceIndex(2, false);
        assertEquals(55, queue.advanceIndex(1, true));
        assertEquals("c", current());
        queue.setRepeatMode(REPEAT_MODE_ONE);
        // With REPEAT_MODE_ONE, completion stays on "c" and returns 33. With REPEAT_MODE_ALL, it
        // wraps to "a".
        assertEquals(33, queue.advanceIndex(1, true));
        assertEquals("c", current());
        queue.setRepeatMode(REPEAT_MODE_ALL);
        assertEquals(33, queue.advanceIndex(1, true));
        assertEquals("a", current());

        queue.setQueue(tracks());
        // An empty queue returns 44.
        assertEquals(44, queue.advanceIndex(1, false));
    }

    @Test
    public void shuffleVisitsEveryTrackAndLeavesOnThePlayingOne() {
        queue.setQueue(tracks("a", "b", "c", "d"));
        queue.setShuffleMode(SHUFFLE_MODE_ALL);
        Set<String> played = new HashSet<>();
        played.add(current());
        // Three steps after the start visit all four tracks, so the shuffled order holds each
        // track once.
        for (int i = 0; i < 3; i++) {
            assertEquals(33, queue.advanceIndex(1, false));
            played.add(current());
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c", "d")), played);
        // Once the shuffled order is used up, completion returns 55 and keeps the last track
        // current.
        assertEquals(55, queue.advanceIndex(1, true));
        String playing = current();
        queue.setShuffleMode(SHUFFLE_MODE_NONE);
        assertEquals(playing, current());

        // a track chosen while shuffled is the one kept when shuffle ends
        String chosen = playing.equals("a") ? "b" : "a";
        queue.setShuffleMode(SHUFFLE_MODE_ALL);
        queue.playMediaId(chosen);
        queue.setShuffleMode(SHUFFLE_MODE_NONE);
        assertEquals(chosen, current());
    }

    @Test
    public void updateCategoryReportsOnlyAPageChange() {
        // The first update reports a page change, from none to "2001", and puts the category and
        // page id in the extras.
        assertTrue(store.updateCategory("2001", tracks("a", "b"), "rock", false));
        assertEquals("rock", store.getExtras().getString("MUSIC_KEY_CATEGORY"));
        assertEquals("2001", store.getExtras().getString("MUSIC_KEY_PAGE_ID"));
        // Moves to "b", so the next assert shows whether the position survives a reorder.
        queue.advanceIndex(1, false);

        // the same tracks in another order keep the queue where it is
        assertFalse(store.updateCategory("2001", tracks("b", "a"), "rock", false));
        assertEquals("b", current());
        // other tracks on the same page replace the queue, still no page change
        assertFalse(store.updateCategory("2001", tracks("a", "c"), "rock", false));
        assertEquals("a", current());
        assertEquals("c", store.findMetadata("c").getMediaId());

        // A favourites list with its flag reports true. The extras switch from category to
        // favourite key, and the old tracks can no longer be found.
        assertTrue(store.updateList(tracks("x"), "42_1001_2001", true));
        assertEquals("42_1001_2001", store.getExtras().getString("MUSIC_KEY_FAVOURITE"));
        assertNull(store.getExtras().getString("MUSIC_KEY_CATEGORY"));
        assertNull(store.findMetadata("a"));
    }

    @Test
    public void publishedStateCarriesErrorsEndOfQueueAndFlags() throws InterruptedException {
        FakePlayback playback = new FakePlayback();
        RecordingHost host = new RecordingHost();
        PlaybackManager manager = new PlaybackManager(queue, playback, host, RuntimeEnvironment.getApplication());
        // Must run before pause() is called, because the fake's pause reports back through this
        // callback.
        playback.setCallback(manager);
        MediaSessionCompat.Callback session = manager.getSessionCallback();

        // An error from the player is published at once as STATE_ERROR.
        manager.onError(5, "broken");
        assertEquals(PlaybackStateCompat.STATE_ERROR, host.state.getState());

        // skipping with nothing queued ends the queue
        session.onSkipToNext();
        assertEquals(PlaybackStateCompat.STATE_ERROR, host.state.getState());
        assertEquals(PlaybackStateCompat.ERROR_CODE_END_OF_QUEUE, host.state.getErrorCode());

        queue.setQueue(tracks("a"));
        // A playing state asks the host to keep alive once and publishes the fake's fixed position
        // of 1234.
        playback.state = PlaybackState.STATE_PLAYING;
        manager.onStateChanged(playback.state);
        assertEquals(1, host.keptAlive);
        assertEquals(1234, host.state.getPosition());

        // Takes a snapshot of the threads before the sleep actions, so timersEnd checks only
        // threads those actions started.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        Bundle sleep = new Bundle();
        sleep.putBoolean("ACTION_ARGUMENT_SLEEP_MODE", true);
        session.onCustomAction(MediaUtils.getSleepAction(RuntimeEnvironment.getApplication()), sleep);
        // Turning sleep on twice tests that the second call leaves no extra timer. The mute flag
        // comes from the fake's extras.
        session.onCustomAction(MediaUtils.getSleepAction(RuntimeEnvironment.getApplication()), sleep);
        assertTrue(flags(host).getBoolean("STORAGE_KEY_SLEEP_MODE"));
        assertTrue(flags(host).getBoolean("KEY_STATE_MUTE"));
        sleep.putBoolean("ACTION_ARGUMENT_SLEEP_MODE", false);
        session.onCustomAction(MediaUtils.getSleepAction(RuntimeEnvironment.getApplication()), sleep);
        assertFalse(flags(host).getBoolean("STORAGE_KEY_SLEEP_MODE"));
        // turning sleep off leaves no timer behind, however often it was turned on
        assertTrue(timersEnd(threads));

        // completing the last track pauses, asks for the seek bar's reset and leaves the foreground
        manager.onCompletion();
        assertEquals(PlaybackState.STATE_PAUSED, playback.state);
        assertTrue(flags(host).getBoolean("MUSIC_SERVICE_CUSTOM_ACTION_RESET_SEEK"));
        // stopService ran exactly once.
        assertEquals(1, host.stopped);

        // the stop action stops the player
        session.onCustomAction(MediaUtils.getStopAction(RuntimeEnvironment.getApplication()), null);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, host.state.getState());
    }

    /** True once every timer thread started since before has ended. */
    private static boolean timersEnd(Set<Thread> before) throws InterruptedException {
        // Threads made by java.util.Timer are named "Timer-" plus a number by default. Each new
        // one gets up to two seconds to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(2000);
                if (thread.isAlive()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Bundle flags(RecordingHost host) {
        // Reads the first custom action's extras, so any published state read here must hold at
        // least one custom action.
        return host.state.getCustomActions().get(0).getExtras();
    }

    /**
     * Records only the last published state and counts keep-alive and stop calls. Every other host
     * call does nothing.
     */
    private static class RecordingHost implements PlaybackManager.ServiceHost {
        PlaybackStateCompat state;
        int keptAlive;
        int stopped;

        @Override public void updatePlaybackState(PlaybackStateCompat state) { this.state = state; }
        @Override public void releasePlayer(boolean force) { }
        @Override public void stopService() { stopped++; }
        @Override public void keepAlive() { keptAlive++; }
        @Override public void prepare() { }
        @Override public void setSleepMode(boolean enabled, boolean stop) { }
        @Override public boolean handleMediaButton(Intent mediaButtonEvent) { return false; }
        @Override public void setRepeat(int repeatMode) { }
        @Override public void setShuffle(int shuffleMode) { }
    }

    /**
     * Changes state at once, with no real player. Only pause reports back to the callback, and the
     * position and mute flag are fixed.
     */
    private static class FakePlayback implements Playback {
        int state = PlaybackState.STATE_NONE;
        Callback callback;

        @Override public void setCallback(Callback callback) { this.callback = callback; }
        @Override public void mute() { }
        @Override public void unmute() { }
        @Override public void toggleMute() { }
        @Override public int getState() { return state; }
        @Override public boolean isReady() { return true; }
        @Override public boolean isPlaying() { return state == PlaybackState.STATE_PLAYING; }
        @Override public long getPosition() { return 1234; }
        @Override public void pause() { state = PlaybackState.STATE_PAUSED; callback.onStateChanged(state); }
        @Override public void stop(boolean notifyListeners) { state = PlaybackState.STATE_STOPPED; }
        @Override public void play(MediaSessionCompat.QueueItem item, boolean restart) { state = PlaybackState.STATE_PLAYING; }
        @Override public void seekTo(long position) { }

        @Override
        public Bundle getExtras() {
            Bundle extras = new Bundle();
            extras.putBoolean("KEY_STATE_MUTE", true);
            return extras;
        }
    }
}
