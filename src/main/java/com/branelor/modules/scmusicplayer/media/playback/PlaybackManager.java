/*
 * Bridges a media session and a Playback. SessionCallback turns transport controls and custom
 * actions into queue moves and Playback calls. The manager, as the Playback's callback, turns each
 * state change or error into a PlaybackStateCompat that it hands to ServiceHost. Moves through the
 * queue go through PlaybackQueue.advanceIndex, and its result code picks one of three paths: play
 * the new current item, stop at the end, or pause and stop the service. Each published state
 * carries the allowed actions, the position, the active queue id and a custom action whose extras
 * combine the Playback extras with the sleep and reset-seek flags.
 */
package com.branelor.modules.scmusicplayer.media.playback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import com.branelor.modules.scmusicplayer.R;
import com.branelor.modules.scmusicplayer.media.MediaUtils;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PlaybackManager implements Playback.Callback {
    /**
     * Published in every state's extras; set by the sleep custom action and cleared by the timer
     * task when it fires.
     */
    private boolean sleepMode = false;

    /**
     * Published as the reset-seek extra. It is set only when advanceIndex returns 55, and cleared
     * on play, on pause and on every other advance.
     */
    private boolean resetSeek = false;

    /**
     * Holds the one pending sleep timer so that a new request or a cancel can stop it; the task
     * nulls it when it fires.
     */
    private Timer sleepTimer = null;

    private PlaybackQueue queue;

    private SessionCallback sessionCallback;

    private Playback playback;

    private ServiceHost serviceHost;

    private Context context;

    /**
     * Kept so that a new offline warning cancels the one still on screen.
     */
    private Toast toast;

    /**
     * Calls out to the hosting service. The manager pushes built states through
     * updatePlaybackState, calls prepare before each play, and asks for keepAlive only while the
     * state is playing or paused.
     */
    public interface ServiceHost {
        void updatePlaybackState(PlaybackStateCompat state);
        void releasePlayer(boolean force);
        void stopService();
        void keepAlive();
        void prepare();
        void setSleepMode(boolean enabled, boolean stop);
        boolean handleMediaButton(Intent mediaButtonEvent);
        void setRepeat(int repeatMode);
        void setShuffle(int shuffleMode);
    }

    /**
     * Media session callback that routes transport controls to the queue and the playback.
     */
    public class SessionCallback extends MediaSessionCompat.Callback {
        /**
         * Private, so only the manager builds it. It reads the manager's queue, playback and host
         * fields at call time, so it sees a host replaced through setServiceHost.
         */
        private SessionCallback() {
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // The host gets the first look at a media button; the default handling runs only when
            // the host returns false.
            return serviceHost.handleMediaButton(mediaButtonEvent)
                    || super.onMediaButtonEvent(mediaButtonEvent);
        }

        // Plays the current queue item, if there is one
        @Override
        public void onPlay() {
            resetSeek = false;
            // Without a current item this is a failure: the player is released with force and the
            // state goes to ERROR with the message "Cannot play".
            if (queue.hasCurrentItem()) {
                queue.updateCurrentMetadata();
                play();
            } else {
                stopPlayback("Cannot play", true, -1);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            queue.playMediaId(mediaId);
        }

        // Pauses playback
        @Override
        public void onPause() {
            pauseOrStop();
        }

        // Stops playback
        @Override
        public void onStop() {
            stopAndResetQueue(null);
        }

        // Skips to the next item
        @Override
        public void onSkipToNext() {
            handleResult(1, "Cannot skip to next", false);
        }

        // Restarts the current item after three seconds of play, else skips to the previous one
        @Override
        public void onSkipToPrevious() {
            // Milliseconds become whole seconds. A position of 4500 ms gives 4 and restarts the
            // item; 3900 ms gives 3 and moves back in the queue.
            int timeSpent = (int) (playback.getPosition() / 1000);
            if (timeSpent != -1 && timeSpent > 3) {
                playback.seekTo(0);
                return;
            }
            handleResult(-1, "Cannot skip to previous", false);
        }

        @Override
        public void onSeekTo(long id) {
            playback.seekTo((int) id);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            queue.setRepeatMode(repeatMode);
            serviceHost.setRepeat(repeatMode);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            queue.setShuffleMode(shuffleMode);
            serviceHost.setShuffle(shuffleMode);
        }

        // Handles custom actions
        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (MediaUtils.getMuteAction(context).equals(action)) {
                playback.mute();
            } else if (MediaUtils.getUnmuteAction(context).equals(action)) {
                playback.unmute();
            } else if (MediaUtils.getToggleMuteAction(context).equals(action)) {
                playback.toggleMute();
            } else if (MediaUtils.getStopAction(context).equals(action)) {
                // As onStop: stops playback and resets the queue.
                stopAndResetQueue(null);
            } else if (MediaUtils.getSleepAction(context).equals(action)) {
                boolean sleepMode = extras.getBoolean("ACTION_ARGUMENT_SLEEP_MODE", false);
                setSleepTimer(sleepMode);
                serviceHost.setSleepMode(sleepMode, true);
            } else {
                MediaUtils.logDebug("PlaybackManager", "Unsupported action: " + action);
            }
            // Runs after every action, unsupported ones included, so the mute and sleep flags in
            // the extras reach the session at once.
            publishState(null);
        }
    }

    public PlaybackManager(PlaybackQueue queue, Playback playback, ServiceHost serviceHost, Context context) {
        this.queue = queue;
        this.playback = playback;
        this.serviceHost = serviceHost;
        this.sessionCallback = new SessionCallback();
        this.context = context;
    }

    @Override
    public void onCompletion() {
        // The empty message is still non-null. When the queue ends here, code 44 calls
        // stopPlayback("", false, -66), and publishState turns that into STATE_ERROR with
        // ERROR_CODE_END_OF_QUEUE.
        handleResult(1, "", true);
    }

    // Result codes come from PlaybackQueue.advanceIndex
    private void handleResult(int direction, String message, boolean onCompletion) {
        int result = queue.advanceIndex(direction, onCompletion);
        switch (result) {
            case 33:
                resetSeek = false;
                // A skip passes true, so Playback restarts the item even when its media id matches
                // the current one; a completion passes false.
                playCurrent(!onCompletion);
                queue.updateCurrentMetadata();
                break;
            case 44:
                // publishState maps -66 to the end-of-queue error code. The queue indices are
                // reset, and the player is released without force.
                stopPlayback(message, false, -66);
                break;
            case 55:
                resetSeek = true;
                // Pauses rather than stops, so the player is kept. The service is stopped unless
                // MusicPlayerUtil.isPreviewer is true.
                playback.pause();
                if (!MusicPlayerUtil.isPreviewer(context.getResources())) {
                    serviceHost.stopService();
                }
                break;
        }
    }

    @Override
    public void onStateChanged(int state) {
        publishState(null);
    }

    @Override
    public void onError(int statusCode, String statusMessage) {
        // The non-null message forces STATE_ERROR. The errorCode of -1 means no end-of-queue code
        // is attached.
        publishState(statusMessage,statusCode, -1);
    }

    public void stopAndResetQueue(String message) {
        stopPlayback(message, false, -1);
    }

    public void setServiceHost(ServiceHost serviceHost) {
        this.serviceHost = serviceHost;
    }

    public SessionCallback getSessionCallback() {
        return sessionCallback;
    }

    public void publishState(String message) {
        publishState(message, -1, -1);
    }

    public void pauseOrStop() {
        resetSeek = false;
        if (playback.isPlaying()) {
            playback.pause();
        }

        // When isPreviewer is true, the service keeps running after the pause.
        if (MusicPlayerUtil.isPreviewer(context.getResources())) {
            return;
        }

        serviceHost.stopService();
    }

    public void stop() {
        // playback.stop(true) already publishes through onStateChanged; the second publish repeats
        // it after the stop has released its resources.
        playback.stop(true);
        publishState(null);
    }

    private void showOfflineWarning(MediaSessionCompat.QueueItem item) {
        // Warns only for an item marked not downloaded while the device is offline; other items,
        // and items without extras, show nothing.
        if (item.getDescription() != null) {
            MediaDescriptionCompat description = item.getDescription();
            if (description.getExtras() != null
                    && description.getExtras().containsKey(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS)
                    && description.getExtras().getLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS) == MediaDescriptionCompat.STATUS_NOT_DOWNLOADED) {
                if (MusicPlayerUtil.isOffline(context)) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(context, R.string.scmusicplayer_no_network, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    public void play() {
        playCurrent(false);
    }

    private void publishStateMessage(String stateMessage, int errorCode) {
        publishState(stateMessage, -1, errorCode);
    }

    private void publishState(String stateMessage, int extra, int errorCode) {
        // Stays -1 when the playback is not ready.
        long position = -1;
        if (playback != null && playback.isReady()) {
            position = playback.getPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(getActions());

        int state = playback.getState();

        // Any message, even an empty one, replaces the playback's state: errorCode 55 gives
        // STOPPED and any other code gives ERROR. A null message keeps playback.getState().
        if (stateMessage != null) {
            state = errorCode == 55 ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_ERROR;
        }

        if (errorCode == -66) {
            stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_END_OF_QUEUE, "");
        }

        PlaybackStateCompat.CustomAction.Builder customActionBuilder = new PlaybackStateCompat.CustomAction.Builder(
                "MUSIC_SERVICE_CUSTOM_ACTION", "MUSIC_SERVICE_CUSTOM_ACTION_NAME", 33);
        // The Playback's mute and duration extras are sent together with the manager's two flags
        // in one bundle.
        Bundle extras = playback.getExtras();
        extras.putBoolean("STORAGE_KEY_SLEEP_MODE", sleepMode);
        extras.putBoolean("MUSIC_SERVICE_CUSTOM_ACTION_RESET_SEEK", resetSeek);
        customActionBuilder.setExtras(extras);
        stateBuilder.addCustomAction(customActionBuilder.build());

        // The position and the elapsed-realtime base let session clients extrapolate the position
        // at speed 1.0.
        stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());

        MediaSessionCompat.QueueItem item = queue.getCurrentItem();
        if (item != null) {
            stateBuilder.setActiveQueueItemId(item.getQueueId());
        }

        serviceHost.updatePlaybackState(stateBuilder.build());

        // Buffering, stopped and error states get no keepAlive.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            serviceHost.keepAlive();
        }
    }

    private void stopPlayback(String message, boolean error, int errorCode) {
        // The queue indices are reset first. Then the playback stops and notifies, and the host
        // releases the player, with force when error is set. The message state is published last,
        // so it overrides the STOPPED state that the stop published.
        queue.resetIndices();
        playback.stop(true);
        serviceHost.releasePlayer(error);
        publishStateMessage(message, errorCode);
    }

    private void playCurrent(boolean shouldResetPosition) {
        MediaSessionCompat.QueueItem item = queue.getCurrentItem();
        if (item != null) {
            // The host is prepared before each play request; a null current item skips all three
            // calls.
            serviceHost.prepare();
            playback.play(item, shouldResetPosition);
            showOfflineWarning(item);
        }
    }

    private void setSleepTimer(boolean sleepMode) {
        this.sleepMode = sleepMode;
        if (this.sleepMode) {
            // A timer already running is replaced, so only the newest one fires.
            if (sleepTimer != null) {
                sleepTimer.cancel();
            }
            sleepTimer = new Timer();
            // Runs on the Timer's own thread after 1800000 ms, which is thirty minutes. It clears
            // the flag and the timer there, then posts the pause, the host update and the publish
            // to the main looper.
            sleepTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PlaybackManager.this.sleepMode = false;
                    sleepTimer = null;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playback != null && playback.isPlaying()) {
                                playback.pause();
                            }
                            serviceHost.setSleepMode(false, false);
                            publishState(null);
                        }
                    });
                }
            }, 1800000L);
        } else if (sleepTimer != null) {
            // Turning sleep mode off cancels the pending pause; with no timer running it only
            // clears the flag.
            sleepTimer.cancel();
            sleepTimer = null;
        }
    }

    private long getActions() {
        // isPlaying can be true while a start is still pending, so PAUSE is offered then too. The
        // other five actions are offered in both cases.
        if (playback.isPlaying()) {
            return PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        } else {
            return PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        }
    }
}
