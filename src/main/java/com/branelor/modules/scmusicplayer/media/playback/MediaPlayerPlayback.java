package com.branelor.modules.scmusicplayer.media.playback;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import com.branelor.AppConfig;
import com.branelor.modules.scmusicplayer.media.MediaService;
import com.branelor.modules.scmusicplayer.media.MediaUtils;

/**
 * Playback backed by one MediaPlayer that is created on first use and reused across items. Only
 * stop() releases it; pause() keeps it, so resuming the same item needs no new prepare.
 */
public class MediaPlayerPlayback implements Playback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    private static final String TAG = MediaPlayerPlayback.class.getSimpleName();

    private AudioManager audioManager;

    private MediaPlayer mediaPlayer;

    private WifiManager.WifiLock wifiLock;

    /**
     * Holds PlaybackState.STATE_* values. This is the value passed to Callback.onStateChanged.
     */
    private int state;

    private volatile String mediaId;

    private AudioFocusRequest audioFocusRequest = null;

    private boolean muted = false;

    // 0: no focus, 1: no focus but ducking allowed, 2: focused
    private int audioFocus = 0;

    private float userVolume = 1.0f;

    /**
     * -1 means no volume has been saved yet, so unmuting restores 1.0.
     */
    private float savedVolume = -1;

    /**
     * Milliseconds reported through getExtras. -1 means unknown, and a player duration of 0 is
     * stored as -1 too.
     */
    private long duration = -1;

    /**
     * Position in milliseconds to start or resume from. It is set on pause and on seek completion,
     * and reset to 0 for a new item, on stop and on completion.
     */
    private volatile int seekPosition;

    /**
     * True from play() until configurePlayer actually starts the player, or pause() or stop()
     * drops it. A transient focus loss also sets it, so playback resumes when focus returns.
     * isPlaying() reports true while it is set.
     */
    private boolean startPending;

    private volatile boolean receiverRegistered;

    private Callback callback;

    private MediaService service;

    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * When headphones are unplugged during playback, the pause goes to the service as a CMD_PAUSE
     * command instead of calling pause() here.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())&& isPlaying()) {
                Intent i = new Intent(context, MediaService.class);
                i.setAction(MediaUtils.getCmdAction(service));
                i.putExtra("CMD_NAME", "CMD_PAUSE");
                service.startService(i);
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            MediaUtils.logDebug(TAG, "onAudioFocusChange. focusChange=" + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocus = 2;
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    audioFocus = 0;
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioFocus = 0;
                    // Resumes once focus returns, but only if a player exists.
                    startPending = mediaPlayer != null;
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioFocus = 1;
                    break;
            }

            // Every focus change is applied at once: 0 pauses, 1 ducks, 2 restores the user
            // volume.
            configurePlayer();
        }
    };

    public MediaPlayerPlayback(MediaService service) {
        Context context = service.getApplicationContext();
        this.service = service;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Create the Wifi lock (this does not acquire the lock, this just creates it)
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Media_Service_Lock");
        }
    }

    /**
     * Releases resources used by the service for playback: the wifi lock and possibly the MediaPlayer.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    private void releaseResources(boolean releaseMediaPlayer) {
        Log.d(TAG, "relaxResources. releaseMediaPlayer=" + releaseMediaPlayer);

        // Stops and releases the Media Player.
        if (releaseMediaPlayer && mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The wifi lock is released on every call, also when the player is kept.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Without a player only the level is kept; configurePlayer applies it to the next one.
     */
    private void applyVolume(boolean mute) {
        if (mute) {
            // Saves the current level before zeroing it so unmute can restore it. For example,
            // muting at 1.0 saves 1.0, and unmuting sets 1.0 again.
            savedVolume = userVolume;
            userVolume = 0;
        } else {
            userVolume = savedVolume == -1 ? 1.0f : savedVolume;
        }
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(userVolume, userVolume);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private AudioFocusRequest createAudioFocusRequest() {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    private void requestAudioFocus() {
        MediaUtils.logDebug(TAG, "tryToGetAudioFocus");
        // Skips the request when focus is already fully held.
        if (audioFocus != 2) {
            int result;
            // AudioFocusRequest exists only from API 26; older versions use the listener-based
            // overload.
            if (Build.VERSION.SDK_INT >= 26) {
                // Built once and reused, so abandonAudioFocusRequest receives the same request
                // object.
                if (audioFocusRequest == null) {
                    audioFocusRequest = createAudioFocusRequest();
                }
                result = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            // Any result other than granted counts as no focus.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = 2;
            } else {
                audioFocus = 0;
            }
        }
    }

    /**
     * @param always also gives focus up while ducked or after a transient loss, as stop() does.
     *               A pause keeps the request in those states, so focus can come back.
     */
    private void abandonAudioFocus(boolean always) {
        MediaUtils.logDebug(TAG, "giveUpAudioFocus");
        // Only full focus is given up, unless always is set; a pause leaves the ducking state (1)
        // unchanged.
        if (always || audioFocus == 2) {
            int result = -25;
            if (Build.VERSION.SDK_INT >= 26) {
                // If no request was ever built, result stays non-granted and audioFocus stays 2.
                if (audioFocusRequest != null) {
                    result = audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
            } else {
                result = audioManager.abandonAudioFocus(focusListener);
            }

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = 0;
            }
        }
    }

    private void registerNoisyReceiver() {
        // The flag prevents registering the same receiver twice.
        if (!receiverRegistered) {
            service.registerReceiver(noisyReceiver, noisyFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            // Android throws IllegalArgumentException for a receiver that is not registered; it is
            // only logged.
            try {
                service.unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException e) {
                MediaUtils.logDebug(TAG, e.getMessage());
            }
            // Cleared even when unregistering failed.
            receiverRegistered = false;
        }
    }

    /**
     * Reconfigures MediaPlayer according to audio focus settings and starts it if a start is
     * pending. If we have focus, it will play normally; if we don't have focus, it will either
     * pause the MediaPlayer or set it to a low volume, depending on what is allowed by the
     * current focus settings.
     */
    private void configurePlayer() {
        MediaUtils.logDebug(TAG, "configMediaPlayerState. mAudioFocus=" + audioFocus);
        if (audioFocus == 0) {
            // We don't have audio focus and can't duck, so we have to pause. A pending start
            // survives this pause, so playback resumes when focus returns.
            if (state == PlaybackState.STATE_PLAYING) {
                boolean resume = startPending;
                pause();
                startPending = resume;
            }
        } else {
            if (audioFocus == 1 && mediaPlayer != null) {
                // Ducks to 20% while focus is shared. userVolume is untouched, so regaining full
                // focus restores it.
                float volume = 0.2f;
                mediaPlayer.setVolume(volume, volume);
            } else if (mediaPlayer != null) {
                // We have full audio focus again.
                mediaPlayer.setVolume(userVolume, userVolume);
            }

            if (startPending) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    // Start/grab now
                    Log.d(TAG, "configMediaPlayerState startMediaPlayer. seeking to " + seekPosition);
                    // Starts directly when already at the target position. Otherwise it seeks
                    // first, and onSeekComplete starts the player from STATE_BUFFERING.
                    if (seekPosition == mediaPlayer.getCurrentPosition()) {
                        mediaPlayer.start();
                        state = PlaybackState.STATE_PLAYING;
                    } else {
                        mediaPlayer.seekTo(seekPosition);
                        state = PlaybackState.STATE_BUFFERING;
                    }
                    duration = mediaPlayer.getDuration();
                    // A duration of 0 is treated as unknown and reported as -1.
                    if (duration == 0) {
                        duration = -1;
                    }
                }

                // Cleared even when nothing was started, so a later focus gain does not start
                // playback.
                startPending = false;
            }
        }

        // Listeners are notified on every call, even when the state did not change.
        if (callback != null) {
            callback.onStateChanged(state);
        }
    }

    private void createMediaPlayer() {
        Log.d(TAG, "createMediaPlayerIfNeeded. needed? " + (mediaPlayer == null));
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // MediaPlayer holds a partial wake lock while playing, so the CPU keeps running with
            // the screen off.
            mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        } else {
            // reset() returns the reused player to the idle state, which setDataSource requires;
            // listeners and wake mode stay set.
            mediaPlayer.reset();
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void seekTo(long position) {
        MediaUtils.logDebug(TAG, "seekTo called with " + position);

        if (mediaPlayer == null) {
            // If we do not have a current media player, simply update the current position
            seekPosition = (int) position;
        } else {
            // A playing player goes to BUFFERING so onSeekComplete restarts it. A paused player
            // keeps its state and stays paused after the seek.
            if (mediaPlayer.isPlaying()) {
                state = PlaybackState.STATE_BUFFERING;
            }
            mediaPlayer.seekTo((int) position);
            if (callback != null) {
                callback.onStateChanged(state);
            }
        }
    }

    @Override
    public void play(MediaSessionCompat.QueueItem item, boolean restart) {
        // Reset duration
        duration = -1;

        // Set first so that onPrepared, through configurePlayer, starts playback.
        startPending = true;

        requestAudioFocus();
        registerNoisyReceiver();

        String mediaId = item.getDescription().getMediaId();
        // restart forces a fresh load from position 0, even for the same id.
        boolean mediaChanged = restart || !TextUtils.equals(mediaId, this.mediaId);
        if (mediaChanged) {
            seekPosition = 0;
            this.mediaId = mediaId;
        }

        // Resuming the same paused item reuses the prepared player instead of loading it again.
        if (state == PlaybackState.STATE_PAUSED && !mediaChanged && mediaPlayer != null) {
            configurePlayer();
        } else {
            state = PlaybackState.STATE_STOPPED;
            releaseResources(false); // release everything except mediaPlayer

            Uri source = item.getDescription().getMediaUri();
            // Returns with state STOPPED after focus was requested and the noisy receiver
            // registered.
            if (source == null) {
                if (callback != null) {
                    callback.onError(-1, "No source found for playback");
                }
                return;
            }

            try {
                createMediaPlayer();
                state = PlaybackState.STATE_BUFFERING;

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                if ("file".equals(source.getScheme())) {
                    String path = source.toString().substring(7);
                    String resolvedSource = AppConfig.getInstance().getFileUri(path);
                    source = Uri.parse(resolvedSource);
                }

                mediaPlayer.setDataSource(service, source);
                // Asynchronous. onPrepared continues through configurePlayer, which starts or
                // seeks.
                mediaPlayer.prepareAsync();

                // Keeps the wifi awake while streaming
                if (wifiLock != null) {
                    wifiLock.acquire();
                }

                if (callback != null) {
                    callback.onStateChanged(state);
                }
            } catch (Exception ex) {
                MediaUtils.logDebug(TAG, ex + "Exception playing song");
                if (callback != null) {
                    callback.onError(-1, ex.getMessage());
                }
            }
        }
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void stop(boolean notifyListeners) {
        // Listeners hear STOPPED before focus and resources are released. A pending start is
        // dropped.
        startPending = false;
        state = PlaybackState.STATE_STOPPED;
        if (notifyListeners && callback != null) {
            callback.onStateChanged(state);
        }
        // Reset the seek position
        seekPosition = 0;

        abandonAudioFocus(true);
        unregisterNoisyReceiver();
        releaseResources(true);
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @Override
    public boolean isReady() {
        // Always ready, so publishState always reads the position.
        return true;
    }

    @Override
    public boolean isPlaying() {
        // Counts a pending start as playing, so an item still preparing is treated as active by
        // the noisy receiver and by PlaybackManager.
        return startPending || mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public long getPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void pause() {
        // Only a playing item gives up resources; from any other state this just marks it PAUSED.
        // A start still pending, while preparing or after a transient focus loss, is dropped.
        startPending = false;
        if (state == PlaybackState.STATE_PLAYING) {
            // Pause media player and remember the position.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                // On resume, configurePlayer compares this with the current position and starts
                // without seeking.
                seekPosition = mediaPlayer.getCurrentPosition();
            }
            // While paused, retain the MediaPlayer but give up audio focus.
            releaseResources(false);
            abandonAudioFocus(false);
        }
        state = PlaybackState.STATE_PAUSED;
        if (callback != null) {
            callback.onStateChanged(state);
        }
        unregisterNoisyReceiver();
    }

    @Override
    public void mute() {
        if (!muted) {
            muted = true;
            applyVolume(true);
        }
    }

    @Override
    public void unmute() {
        if (muted) {
            muted = false;
            applyVolume(false);
        }
    }

    @Override
    public void toggleMute() {
        // Unlike mute and unmute, this always applies the volume.
        boolean muting = !muted;
        applyVolume(muting);
        muted = muting;
    }

    @Override
    public Bundle getExtras() {
        Bundle extras = new Bundle();
        extras.putBoolean("KEY_STATE_MUTE", muted);
        extras.putLong("KEY_STATE_DURATION", duration);
        return extras;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        MediaUtils.logDebug(TAG, "onCompletion from MediaPlayer");
        // The media player finished playing the current song, so we go ahead and start the next.
        // Reset the current position
        seekPosition = 0;
        if (callback != null) {
            callback.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Media player error: what=" + what + ", extra=" + extra);
        if (callback != null) {
            callback.onError(extra, "MediaPlayer error " + what +
                    " (" + extra + ")");
        }
        // Returning true also keeps MediaPlayer from calling onCompletion after the error.
        return true; // true indicates we handled the error
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        MediaUtils.logDebug(TAG, "onPrepared from MediaPlayer");
        // The media player is done preparing. That means we can start playing if we
        // have audio focus.
       configurePlayer();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        MediaUtils.logDebug(TAG, "onSeekComplete from MediaPlayer:" + mp.getCurrentPosition());
        // Update the current position
        seekPosition = mp.getCurrentPosition();
        // Only a seek issued while playing, or the one configurePlayer issues at start, resumes
        // playback here.
        if (state == PlaybackState.STATE_BUFFERING) {
            mediaPlayer.start();
            state = PlaybackState.STATE_PLAYING;
        }

        if (callback != null) {
            callback.onStateChanged(state);
        }
    }
}
