/*
 * Hosts the media session and the playback pipeline as a MediaBrowserServiceCompat. onCreate
 * creates the session and publishes its token, then builds a PlaybackQueue over the shared
 * PlaylistStore, a MediaPlayerPlayback, and the PlaybackManager that joins them. Last it builds
 * the MediaNotificationManager, which reads that token. PlaybackManager and PlaybackQueue call
 * back into this class to push metadata, state, modes and extras into the session and to start,
 * keep alive or stop the service. onStartCommand sends each incoming intent to a pause command,
 * the stop-notification path or the session's media-button handling.
 */
package com.branelor.modules.scmusicplayer.media;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.branelor.modules.scmusicplayer.R;
import com.branelor.modules.scmusicplayer.media.playback.MediaPlayerPlayback;
import com.branelor.modules.scmusicplayer.media.playback.Playback;
import com.branelor.modules.scmusicplayer.media.playback.PlaybackManager;
import com.branelor.modules.scmusicplayer.media.playback.PlaybackQueue;
import com.branelor.modules.scmusicplayer.media.playback.PlaylistStore;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import java.util.Collections;
import java.util.List;

public class MediaService extends MediaBrowserServiceCompat
        implements PlaybackManager.ServiceHost, PlaybackQueue.QueueCallback {
    private static final String TAG = MediaService.class.getSimpleName();

    private PlaybackQueue queueManager;
    private MediaSessionCompat mediaSession;
    private PlaybackManager playbackController;
    private PlaylistStore playlistStore;
    private MediaNotificationManager notificationManager;

    private void stopPlayer() {
        // Reads the field once into a local, so the null check and the call see the same object.
        PlaybackManager playbackManager = playbackController;
        if (playbackManager != null) {
            playbackManager.stop();
        }
    }

    /**
     * Deactivates and releases the session, then stops the notification manager; both fields end
     * null, so a second call does nothing.
     */
    private void releaseSession() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }

        if (notificationManager != null) {
            notificationManager.stop();
            notificationManager = null;
        }
    }

    @Override
    public void onLoadChildren(String parentId,
                  final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Nothing is browsable: every parent id yields an empty list.
        result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Other packages get the __EMPTY_ROOT__ root and this package gets __ROOT__; both roots
        // are non-null, so any client can connect.
        if (!clientPackageName.equals(getPackageName())) {
            return new MediaBrowserServiceCompat.BrowserRoot("__EMPTY_ROOT__", null);
        }

        return new MediaBrowserServiceCompat.BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onCurrentIndexChanged(int index) {
        final PlaybackManager playbackManager = playbackController;
        if (playbackManager != null) {
            // Any index change starts playback of the new current item; the index itself is not
            // read.
            playbackManager.play();
        }
    }

    @Override
    public void onQueueUnavailable() {
        if (playbackController != null) {
            final String errorMessage = getString(R.string.scmusicplayer_error_no_metadata);
            // Publishes a state carrying the missing-metadata message, so session clients learn
            // why nothing plays.
            playbackController.publishState(errorMessage);
        }
    }

    @Override
    public void stopService() {
        // Leaves the foreground on Lollipop and later but keeps the notification; the service
        // itself keeps running.
        if (MediaUtils.SDK_LOLLIPOP) {
            stopForeground(false);
        }
    }

    @Override
    public void prepare() {
        if (mediaSession != null) {
            // The session is activated before playback. startService on itself keeps the service
            // started after clients unbind, until stopSelf.
            mediaSession.setActive(true);
        }
        startService(new Intent(getApplicationContext(), MediaService.class));
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        if (mediaSession != null) {
            mediaSession.setMetadata(metadata);
        }
    }

    @Override
    public void updatePlaybackState(PlaybackStateCompat state) {
        if (mediaSession != null) {
            mediaSession.setPlaybackState(state);
        }
    }

    @Override
    public void setRepeat(int repeatMode) {
        if (mediaSession != null) {
            mediaSession.setRepeatMode(repeatMode);
        }
    }

    @Override
    public void setShuffle(int shuffleMode) {
        if (mediaSession != null) {
            mediaSession.setShuffleMode(shuffleMode);
        }
    }

    @Override
    public void setSleepMode(boolean isOn, boolean showMessage) {
        if (mediaSession != null) {
            // Replaces the session extras with a bundle holding both flags, so any earlier extras
            // are dropped.
            final Bundle sleepArgument = new Bundle();
            sleepArgument.putBoolean("ACTION_ARGUMENT_SLEEP_MODE", isOn);
            sleepArgument.putBoolean("ACTION_ARGUMENT_SHOW_MESSAGE_SLEEP_MODE",
                    showMessage);
            mediaSession.setExtras(sleepArgument);
        }
    }

    @Override
    public void releasePlayer(boolean stopService) {
        if (mediaSession != null) {
            mediaSession.setActive(false);
        }
        // When stopService is false, the service stays started with an inactive session.
        if (stopService) {
            stopSelf();
        }
    }

    @Override
    public boolean handleMediaButton(Intent intent) {
        // Returns false when the notification manager is missing, for example after its
        // constructor threw RemoteException.
        if (notificationManager != null) {
            return notificationManager.handleMediaButton(intent);
        }
        return false;
    }

    // -----------------------------------------------
    //  Service Lifecycle
    // -----------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        playlistStore = PlaylistStore.getInstance();
        mediaSession = new MediaSessionCompat(this, TAG);
        // The token must be set before MediaNotificationManager is built, because its constructor
        // binds to getSessionToken().
        setSessionToken(mediaSession.getSessionToken());
        // These flags let the session receive button events and transport commands, which go to
        // PlaybackManager's session callback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        queueManager = new PlaybackQueue(playlistStore, getApplicationContext());
        queueManager.setCallback(this);

        Playback playback = new MediaPlayerPlayback(this);
        playbackController = new PlaybackManager(queueManager, playback, this,
                getApplicationContext());
        // Player events flow back to PlaybackManager, and setQueue gives PlaylistStore the same
        // queue that this service listens to.
        playback.setCallback(playbackController);
        playlistStore.setQueue(queueManager);

        mediaSession.setCallback(playbackController.getSessionCallback());
        // A RemoteException only leaves notificationManager null; each later use checks for null.
        try {
            notificationManager = new MediaNotificationManager(MediaService.this);
        } catch (RemoteException e) {
            MediaUtils.logDebug(TAG, e.getMessage());
        }

        // Publishes an initial state with no error message, so controllers see a state right away.
        playbackController.publishState(null);
    }

    @Override
    public void onDestroy() {
        // The player is stopped and released while the session can still hear its last state.
        stopPlayer();
        if (playbackController != null) {
            // Clearing the host stops PlaybackManager from calling back into a service that is
            // being destroyed.
            playbackController.setServiceHost(null);
            playbackController = null;
        }
        releaseSession();
        queueManager.setCallback(null);
        queueManager = null;
        // Empties the shared store after the queue that was given to it has been released.
        playlistStore.clear();
        // Service is being killed, so make sure we release our resources
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When MusicPlayerUtil.isPreviewer is true on O and later, removing the app's task also
        // stops the service.
        if (MusicPlayerUtil.isPreviewer(getResources())
                && MediaUtils.SDK_OREO) {
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void keepAlive() {
        // Posts the notification and enters the foreground through start(), which does nothing
        // while already registered.
        if (notificationManager != null) {
            notificationManager.start();
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            String action = startIntent.getAction();
            String command = startIntent.getStringExtra("CMD_NAME");
            // A command arrives as the command action with its name in the CMD_NAME extra; only
            // CMD_PAUSE is handled.
            if (MediaUtils.getCmdAction(this).equals(action)) {
                if ("CMD_PAUSE".equals(command)) {
                    if (playbackController != null) {
                        playbackController.pauseOrStop();
                    }
                }
            } else if (MediaUtils.getStopNotificationAction(this).equals(action)) {
                // Sent by the notification's cancel button and when the notification is dismissed.
                stopPlayer();
                if (notificationManager != null) {
                    notificationManager.stop();
                }
            } else {
                // Any other intent is treated as a media button, and the current state is read
                // through the session's own controller.
                PlaybackStateCompat playbackState = mediaSession.getController().getPlaybackState();
                int state = playbackState.getState();
                // Media button intents are only handled while the session is in one of these states
                if (state == PlaybackStateCompat.STATE_PLAYING
                        || state == PlaybackStateCompat.STATE_PAUSED
                        || state == PlaybackStateCompat.STATE_STOPPED
                        || state == PlaybackStateCompat.STATE_BUFFERING
                        || state == PlaybackStateCompat.STATE_CONNECTING
                        || state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT
                        || state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS) {
                    MediaButtonReceiver.handleIntent(mediaSession, startIntent);
                } else {
                    // In any other state, such as STATE_NONE or STATE_ERROR, the button is ignored
                    // and the player is stopped.
                    stopPlayer();
                }
            }
        }
        // If the system kills the process, the service is not restarted until another start
        // request arrives.
        return START_NOT_STICKY;
    }
}
