/*
 * Keeps a media-style playback notification in step with the service's media session. It also
 * turns notification buttons and headset key presses into transport-control calls. The constructor
 * binds a MediaControllerCompat to the service's session token. start() reads the current metadata
 * and state, registers the controller callback and this receiver, and puts the service in the
 * foreground; after that, each metadata or state change rebuilds the notification through
 * buildNotification, whose artwork arrives later from Glide. isRegistered and latestBuilder are
 * the shared state that keeps late callbacks from posting after stop() or over a newer build.
 * handleMediaButton and the timer thread share keyPressCount under this object's lock.
 */
package com.branelor.modules.scmusicplayer.media;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.branelor.modules.scmusicplayer.R;
import com.branelor.modules.scmusicplayer.category.CategoryActivity;
import com.branelor.modules.scmusicplayer.media.playback.PlaylistStore;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import java.util.Timer;
import java.util.TimerTask;

public class MediaNotificationManager extends BroadcastReceiver {
    private static final String TAG = MediaNotificationManager.class.getSimpleName();
    /**
     * Channel id used both when the channel is created on Android O and later and for every
     * builder, so posted notifications always land in that channel.
     */
    private static final String CHANNEL_ID = "scmusicplayer_media_app";
    /**
     * One id shared by notify, startForeground and cancel, so each new build replaces the previous
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 41209;

    private MediaService service;
    private boolean isRegistered = false;

    private NotificationManagerCompat notificationManagerCompat;
    /**
     * Play/pause presses counted since the last burst ended; raised by handleMediaButton and reset
     * by handleKeyPresses, both synchronized on this object.
     */
    private int keyPressCount;
    /**
     * Timer for the current press burst; replaced on every press so only the timer of the last
     * press fires.
     */
    private Timer keyPressTimer;

    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat mediaMetadata;
    private MediaControllerCompat mediaController;
    private MediaSessionCompat.Token mediaSessionToken;
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Broadcasts for the notification buttons, delivered to onReceive once start() has registered
     * this receiver with a matching filter.
     */
    private PendingIntent pauseIntent;
    private PendingIntent playIntent;
    private PendingIntent previousIntent;
    private PendingIntent nextIntent;

    /**
     * Result of MusicPlayerUtil.isPreviewer; when true on versions before O, the service leaves
     * the foreground right after posting but keeps the notification.
     */
    private boolean isLargeScreen;
    /**
     * Artwork edge in pixels, 64 dp scaled by the screen density.
     */
    private int artworkSize;
    /** The builder of the newest notification; artwork for older ones is dropped. */
    private NotificationCompat.Builder latestBuilder;

    /**
     * updateSession runs first because start() and onReceive depend on the controller and
     * transport controls it sets; if the session token is still null they stay null. The four
     * broadcasts share request code 0 but carry different actions, so they are separate
     * PendingIntents, each limited to this package.
     */
    public MediaNotificationManager(MediaService service) throws RemoteException {
        this.service = service;
        updateSession();
        notificationManagerCompat = NotificationManagerCompat.from(service);
        String packageName = service.getPackageName();

        pauseIntent = PendingIntent.getBroadcast(service, 0,
                new Intent(MediaUtils.getPauseAction(service)).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT);
        playIntent = PendingIntent.getBroadcast(service, 0,
                new Intent(MediaUtils.getPlayAction(service)).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT);
        previousIntent = PendingIntent.getBroadcast(service, 0,
                new Intent(MediaUtils.getPrevAction(service)).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT);
        nextIntent = PendingIntent.getBroadcast(service, 0,
                new Intent(MediaUtils.getNextAction(service)).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Clears any notification left over from an earlier run before a new one is posted.
        notificationManagerCompat.cancelAll();
        isLargeScreen = MusicPlayerUtil.isPreviewer(service.getResources());
        float density = service.getResources().getDisplayMetrics().density;
        // For example, density 2.0 gives 128 px and density 2.75 gives 176 px; Glide resizes the
        // artwork to this square.
        artworkSize = Math.round(64.0f * density);
    }

    /**
     * Low importance keeps the channel silent, and public lock-screen visibility lets the playback
     * details show on the lock screen; only ensureChannel calls this, on O and later.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createChannel(String name) {
        // Create a channel.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,
                NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(true);
        channel.setLightColor(0xFF00FF00);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return channel;
    }

    /**
     * Adds one button for the current state: pause while STATE_PLAYING, play in every other state
     * such as paused or buffering. playbackState is read without a null check, so callers must
     * ensure it is set, as buildNotification does.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = service.getResources().getString(R.string.scmusicplayer_media_service_label_pause);
            icon = R.drawable.ic_media_service_pause_white;
            intent = pauseIntent;
        } else {
            label = service.getResources().getString(R.string.scmusicplayer_media_service_label_play);
            icon = R.drawable.ic_media_service_play_arrow_white;
            intent = playIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Returns null until both metadata and playback state are known, and start() relies on that to
     * skip registration. Otherwise it builds a MediaStyle notification with buttons in the order
     * previous, play/pause, next; previous and next appear only when the state allows those
     * actions. Artwork loads asynchronously, so the Glide callback usually posts a second copy
     * that carries the large icon.
     */
    private Notification buildNotification() {
        final MediaDescriptionCompat description;
        final NotificationCompat.Builder builder;

        if (mediaMetadata == null || playbackState == null) {
            return null;
        }

        builder = new NotificationCompat.Builder(service, CHANNEL_ID);
        // Recording the builder lets Glide callbacks from older builds see that a newer
        // notification exists and drop their bitmap.
        latestBuilder = builder;

        ensureChannel(service.getApplicationContext(), service.getResources().
                getString(R.string.scmusicplayer_notification_channel_media_name));

        int[] actionsIndices;
        // Counts the buttons placed before play/pause, so it ends as the position of play/pause.
        int mediaActions = 0;
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_media_service_skip_previous_white,
                    service.getString(R.string.scmusicplayer_media_service_label_previous), previousIntent);
            mediaActions++;
        }
        addPlayPauseAction(builder);
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_media_service_skip_next_white,
                    service.getString(R.string.scmusicplayer_media_service_label_next), nextIntent);
        }

        description = mediaMetadata.getDescription();
        // The compact view shows only play/pause. With previous allowed the buttons are previous,
        // play/pause, next and the index is 1; without it, play/pause comes first and the index is
        // 0.
        actionsIndices = new int[] {mediaActions};
        // The cancel button and dismissing the notification both send the stop-notification action
        // to MediaService, which then stops the player and calls stop().
        builder
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(serviceIntent())
                        .setShowActionsInCompactView(actionsIndices)
                        .setMediaSession(mediaSessionToken))
                .setSmallIcon(R.drawable.ic_media_service_notification)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(0L)
                .setShowWhen(false)
                .setUsesChronometer(false)
                .setContentIntent(contentIntent())
                .setDeleteIntent(serviceIntent())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle());

        // A track with an icon URI gets its artwork resized to artworkSize, with the default
        // artwork as the placeholder. Without a URI, the default artwork itself is loaded so the
        // notification still gets a large icon.
        if (description.getIconUri() != null) {
            final String artworkUrl = description.getIconUri().toString();
            Glide.with(service)
                    .asBitmap()
                    .load(artworkUrl)
                    .apply(RequestOptions.overrideOf(artworkSize, artworkSize))
                    .apply(RequestOptions.placeholderOf(R.drawable.scmusicplayer_default_artwork))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, final Transition<? super Bitmap> transition) {
                            // Metadata or state may have changed while loading. The bitmap is
                            // applied only to the newest builder and only if it still belongs to
                            // the current track's artwork URL, so stale art cannot overwrite newer
                            // art. After stop() nothing is posted again.
                            if (builder == latestBuilder && mediaMetadata != null && mediaMetadata.getDescription().getIconUri() != null
                                    && mediaMetadata.getDescription().getIconUri().toString().equals(artworkUrl)) {
                                builder.setLargeIcon(bitmap);
                                // Posts only while registered, so artwork that arrives after
                                // stop() does not bring the notification back.
                                if (notificationManagerCompat != null && isRegistered) {
                                    notificationManagerCompat.notify(NOTIFICATION_ID,
                                            builder.build());
                                }
                            }
                        }
                    });

        } else {
            Glide.with(service)
                    .asBitmap()
                    .load(R.drawable.scmusicplayer_default_artwork)
                    .apply(RequestOptions.overrideOf(artworkSize, artworkSize))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, final Transition<? super Bitmap> transition) {
                            // A default-art load for an older build is dropped; only the newest
                            // builder may post.
                            if (builder != latestBuilder) {
                                return;
                            }
                            builder.setLargeIcon(bitmap);
                            if (notificationManagerCompat != null && isRegistered) {
                                notificationManagerCompat.notify(NOTIFICATION_ID,
                                        builder.build());
                            }
                        }
                    });
        }
        // If Glide has already delivered the bitmap by this point, the built notification carries
        // the large icon. Otherwise it shows without art until the callback posts again.
        return builder.build();
    }

    /**
     * Tapping the notification opens CategoryActivity with the extras held in PlaylistStore, if
     * there are any; FLAG_CANCEL_CURRENT replaces the previous PendingIntent, so every build
     * carries the current extras.
     */
    private PendingIntent contentIntent() {
        final Intent intent = new Intent(service, CategoryActivity.class);
        Bundle passStartIntentExtras = PlaylistStore.getInstance().getExtras();
        if (passStartIntentExtras != null) {
            intent.putExtras(passStartIntentExtras);
        }
        return PendingIntent.getActivity(service, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * FLAG_UPDATE_CURRENT keeps one PendingIntent for the stop-notification action, used for both
     * the cancel button and the delete intent.
     */
    private PendingIntent serviceIntent() {
        Intent intent = new Intent(service, MediaService.class);
        intent.setAction(MediaUtils.getStopNotificationAction(service));
        return PendingIntent.getService(service, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Rebinds only when the session token differs from the stored one. The old controller's
     * callback is removed first so it no longer drives this notification. A null new token leaves
     * the old token and controller in place, but without the callback. The callback is added again
     * only if start() has already registered, so a rebind before start() stays passive.
     */
    private void updateSession() throws RemoteException {
        final MediaSessionCompat.Token newToken = service.getSessionToken();
        if (mediaSessionToken == null
                || !mediaSessionToken.equals(newToken)) {
            if (mediaController != null) {
                mediaController.unregisterCallback(mediaCallback);
            }
            if (newToken != null) {
                mediaSessionToken = newToken;
                mediaController = new MediaControllerCompat(service, mediaSessionToken);
                transportControls = mediaController.getTransportControls();
                if (isRegistered) {
                    mediaController.registerCallback(mediaCallback);
                }
            }
        }
    }

    /**
     * Receives session changes only between start() and stop(), since only those methods and a
     * rebind while registered attach it.
     */
    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            MediaUtils.logDebug(TAG, "Received new playback state" + state);
            playbackState = state;
            // STOPPED or NONE ends the notification and the foreground state. Any other state,
            // including null, rebuilds and posts, and buildNotification skips that when state or
            // metadata is missing.
            if (state != null
                    && (state.getState() == PlaybackStateCompat.STATE_STOPPED
                    || state.getState() == PlaybackStateCompat.STATE_NONE)) {
                stop();
            } else {
                Notification notification = buildNotification();
                if (notification != null) {
                    notificationManagerCompat.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mediaMetadata = metadata;
            Notification notification = buildNotification();
            if (notification != null) {
                // Each new track calls startForeground again with the same id, which updates the
                // notification and puts the service back in the foreground.
                service.startForeground(NOTIFICATION_ID, notification);
                if (isLargeScreen && !MediaUtils.SDK_OREO) {
                    // Leave the foreground state but keep the notification (not on Android O and later).
                    service.stopForeground(false);
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // The session was released; updateSession binds to the service's current token if
                // it differs from the stored one.
                updateSession();
            } catch (RemoteException ex) {
                MediaUtils.logDebug(TAG, ex.getMessage());
            }
        }
    };

    /**
     * Runs on the Timer thread 300 ms after the last press. One press acts on play/pause according
     * to the current state and the allowed action bits. Two presses call skipToNext(). Three presses were
     * already handled in handleMediaButton, so they only reset the count here.
     */
    private synchronized void handleKeyPresses() {
        if (transportControls == null) {
            return;
        }
        if (keyPressCount == 1) {
            // With no playback state, the actions count as 0 and the state as not playing, so a
            // single press does nothing.
            long currentActions = playbackState == null ? 0 : playbackState.getActions();
            boolean isPlaying = playbackState != null && playbackState.getState()
                    == PlaybackStateCompat.STATE_PLAYING;
            // This is true when ACTION_PLAY or ACTION_PLAY_PAUSE is allowed, the condition for
            // resuming; pausing needs ACTION_PAUSE or ACTION_PLAY_PAUSE.
            boolean isPlayPause = (currentActions
                    & (PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE)) != 0;
            if (isPlaying && (currentActions
                    & (PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE)) != 0) {
                transportControls.pause();
            } else if (!isPlaying && isPlayPause) {
                transportControls.play();
            }
        } else if (keyPressCount == 2) {
            transportControls.skipToNext();
        }
        // Once controls exist, the reset follows every count, so a burst of four or more presses
        // only triggers the skipToPrevious sent on the third press.
        keyPressCount = 0;
    }

    /**
     * Does nothing while registered. If buildNotification returns null because metadata or state
     * is missing, nothing is registered and a later call can try again. Otherwise isRegistered is
     * set before startForeground, so art callbacks from the build just made may post. A controller
     * must exist, so a session token must have been found at construction or at the last rebind.
     */
    public void start() {
        if (!isRegistered) {
            mediaMetadata = mediaController.getMetadata();
            playbackState = mediaController.getPlaybackState();
            Notification notification = buildNotification();
            if (notification != null) {
                mediaController.registerCallback(mediaCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction(MediaUtils.getPauseAction(service));
                filter.addAction(MediaUtils.getPlayAction(service));
                filter.addAction(MediaUtils.getPrevAction(service));
                filter.addAction(MediaUtils.getNextAction(service));
                service.registerReceiver(this, filter);
                isRegistered = true;
                service.startForeground(NOTIFICATION_ID, notification);
                if (isLargeScreen && !MediaUtils.SDK_OREO) {
                    // Leave the foreground state but keep the notification (not on Android O and later).
                    service.stopForeground(false);
                }
            }
        }
    }

    /**
     * Before O there are no channels and nothing happens. From O on, the channel is created once,
     * and later calls find it by CHANNEL_ID and leave it unchanged.
     */
    public void ensureChannel(Context context, String channelTitle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create our channel unless it already exists
            NotificationManager mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    mNotificationManager.createNotificationChannel(createChannel(channelTitle));
                }
            }
        }
    }

    /**
     * Counts headset-hook and play/pause presses and returns true for them; other keys, key-up
     * events and intents without a key event return false. Each press restarts a 300 ms timer. For
     * example, presses at 0, 200 and 450 ms raise the count to 3, so skipToPrevious is sent at 450
     * ms and the timer at 750 ms only resets the count.
     */
    public synchronized boolean handleMediaButton(Intent intent) {
        boolean result = false;
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Cancelling the pending timer keeps it from acting on a burst that is still
                    // growing.
                    if (keyPressTimer != null) {
                        keyPressTimer.cancel();
                        keyPressTimer.purge();
                        keyPressTimer = null;
                    }
                    keyPressCount++;
                    result = true;
                    if (keyPressCount == 3) {
                        if (transportControls != null) {
                            transportControls.skipToPrevious();
                        }
                    }
                    // Presses are counted until no further press follows within 300 ms. The
                    // timer then ends its thread.
                    final Timer timer = new Timer();
                    keyPressTimer = timer;
                    keyPressTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // handleKeyPresses is synchronized, so it waits while a new press is
                            // being counted.
                            handleKeyPresses();
                            timer.cancel();
                        }
                    }, 300);
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Acts once per start(). isRegistered is cleared first so Glide callbacks still loading stop
     * posting. stopForeground(true) also removes the notification. If the receiver is not
     * registered, unregisterReceiver throws IllegalArgumentException, which is caught and logged.
     */
    public void stop() {
        if (isRegistered) {
            isRegistered = false;
            mediaController.unregisterCallback(mediaCallback);
            service.stopForeground(true);
            try {
                notificationManagerCompat.cancel(NOTIFICATION_ID);
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                MediaUtils.logDebug(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Maps the four button actions to transport controls by comparing them with the cached action
     * strings that the PendingIntents and the filter were built from. transportControls is set
     * whenever start() succeeded, because start() needs a controller.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String pauseAction = MediaUtils.getPauseAction(context);
        final String playAction = MediaUtils.getPlayAction(context);
        final String nextAction = MediaUtils.getNextAction(context);
        final String prevAction = MediaUtils.getPrevAction(context);
        if (pauseAction.equals(action)) {
            transportControls.pause();
        } else if (playAction.equals(action)) {
            transportControls.play();
        } else if (nextAction.equals(action)) {
            transportControls.skipToNext();
        } else if (prevAction.equals(action)) {
            transportControls.skipToPrevious();
        } else {
            MediaUtils.logDebug(TAG, "Unknown intent ignored. Action=" + action);
        }
    }
}
