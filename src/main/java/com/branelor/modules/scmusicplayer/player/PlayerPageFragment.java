/*
 * Drives a music player page by connecting to MediaService through a MediaBrowserCompat when the
 * fragment starts, attaching a MediaControllerCompat to the hosting activity, and mirroring the
 * session onto a bottom sheet that has a collapsed footer and an expanded player. The mirrored
 * session state covers metadata, playback state, shuffle, repeat, mute and sleep. Taps on the
 * views go back to the session as transport controls or custom actions, and the session callbacks
 * that follow redraw the icons. Track details come from the shared PlaylistStore, looked up by
 * media id. The session callbacks write into bound views, often without null checks, so bindViews
 * must have run before the browser connects. A single-thread scheduler made in onStart ticks the
 * elapsed time while playing, and onStop unregisters, disconnects and shuts that scheduler down.
 */
package com.branelor.modules.scmusicplayer.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.branelor.AppConfig;
import com.branelor.BaseFragment;
import com.branelor.modules.scmusicplayer.R;
import com.branelor.modules.scmusicplayer.media.MediaService;
import com.branelor.modules.scmusicplayer.media.MediaUtils;
import com.branelor.modules.scmusicplayer.media.playback.PlaylistStore;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;
import com.branelor.modules.scmusicplayer.utils.BlurTransformation;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;
import com.branelor.modules.scmusicplayer.widget.circleprogress.CircleProgressView;
import com.branelor.modules.scmusicplayer.widget.circleprogress.TextMode;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply categoryName, favouritesKey and pageId and call bindViews with a layout
 * holding the ids looked up there. The three listeners are injected from outside through their
 * setters.
 */
public class PlayerPageFragment extends BaseFragment {
    private static final String TAG = PlayerPageFragment.class.getSimpleName();

    /**
     * Key in the extras of the first custom action of a playback state; it carries the mute flag
     * that applyPlaybackState turns into the mute icon.
     */
    private static final String KEY_STATE_MUTE = "KEY_STATE_MUTE";
    /**
     * Key in the same custom action extras; it carries the track length in milliseconds, and -1 or
     * absence means the length is unknown.
     */
    private static final String KEY_STATE_DURATION = "KEY_STATE_DURATION";
    private BottomSheetBehavior bottomSheetBehavior;
    protected int textColor = -1;
    protected TextView subtitleText;
    protected TextView headerTitleText;

    private CircleProgressView circleProgress;
    private MediaBrowserCompat mediaBrowser;
    private CircleProgressView controlCircleProgress;
    private RelativeLayout playbackContainer;
    private LinearLayout bottomSheetView;
    private ImageView footerPausePlayImage;
    private TextView footerTitleText;
    private TextView footerArtistText;

    private PlaylistPlayingView playerCallback;
    private ItemMoveListener sheetListener = null;
    private FavoriteListener favoriteListener;
    private View headerContainer;
    private int playbackBackgroundColor;
    private RelativeLayout footerContainer;
    private View expandContainer;
    private ImageView expandImageView;
    private TextView endTimeText;
    private TextView startTimeText;
    private ImageView coverImage;
    private ImageView backgroundImage;
    private View controlContainer;
    private TextView titleText;
    private TextView artistText;
    private Toast toast = null;
    private ScheduledExecutorService scheduler;
    private ImageView shuffleImage;
    private ImageView repeatImage;
    private ImageView controlImage;
    private ImageView favoriteImage;
    private AppCompatSeekBar seekBar;
    private ImageView muteImageView;
    /**
     * Track shown by the player, found in mediaRepository by media id. bindViews resets it to null
     * so the next metadata update repaints even for the same id.
     */
    protected MutableMediaMetadata currentMetadata;
    /**
     * Last non-null state passed to applyPlaybackState. The progress task also reads it from the
     * scheduler thread.
     */
    private PlaybackStateCompat playbackState;
    /**
     * Last mode that updateShuffleIcon accepted. The shuffle tap toggles from it, and
     * setUserVisibleHint compares against it to skip redundant redraws.
     */
    private int shuffleMode = PlaybackStateCompat.SHUFFLE_MODE_NONE;
    /**
     * Track length in milliseconds, or -1 while unknown. At -1 the seek bar swallows touches and
     * the ticker leaves its progress alone.
     */
    private int duration;
    protected PlaylistStore mediaRepository;
    private int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
    /**
     * Peek height in pixels, read from resources in setupBottomSheet and passed to sheetListener
     * with every state report.
     */
    private int peekHeight = 0;
    /**
     * Sleep state last applied by setSleepMode. An alarm tap requests the opposite value.
     */
    private boolean sleepModeOn = false;
    /**
     * Set while the default artwork is displayed, so consecutive tracks without artwork do not
     * reload the same images.
     */
    private boolean usingDefaultArtwork = false;
    /**
     * Set by an alarm tap that was actually sent to the session. onExtrasChanged clears it after
     * the next extras update.
     */
    private boolean sleepRequested = false;
    /**
     * Cleared when the user stops buffering through a spinner tap. After that, a stopped state
     * leaves the sheet where it is instead of hiding it.
     */
    private boolean autoHideSheet = true;
    private ScheduledFuture<?> progressFuture;
    /**
     * Set when a seek is sent from the seek bar. Until a playing or stopped state clears it,
     * paused and buffering states leave the buttons and spinners unchanged.
     */
    private boolean seeking = false;
    protected String categoryName;
    protected String favouritesKey;
    protected String pageId;
    private ImageView alarmImageView;
    /**
     * Taken from MusicPlayerUtil.isPreviewer in onCreate. When set, connectSession runs the
     * app-key check on the stored category.
     */
    private boolean isCompact = false;
    /**
     * Mirrors setUserVisibleHint. Error toasts are shown only while it is true.
     */
    private boolean userVisible = false;
    /**
     * Passed to the browser created in onStart. A successful connection hands the session token to
     * connectSession.
     */
    private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            MediaUtils.logDebug(TAG, "onConnected: session token " + mediaBrowser.getSessionToken());
            try {
                connectSession(mediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                MediaUtils.log(TAG, "RemoteException", e.getMessage());
            }
        }

        @Override
        public void onConnectionSuspended() {
            // A suspended connection only removes controllerCallback. The browser object is kept,
            // and onStop disconnects it.
            unregisterController();
        }

        @Override
        public void onConnectionFailed() {
            MediaUtils.logDebug(TAG, "onConnectionFailed");
        }
    };
    /**
     * Registered on the activity's controller in connectSession and removed in
     * unregisterController. Every session change reaches the views through these methods.
     */
    private MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    updateRepeatIcon(repeatMode);
                }

                @Override
                public void onExtrasChanged(Bundle extras) {
                    // Both branches pass true for showMessage, since sleepRequested is true in the
                    // first branch and false in the second; the first branch also clears the flag
                    // set by the alarm tap. The extras can still suppress the toast through their
                    // own show-message key in handleSleepAction.
                    if (sleepRequested) {
                        handleSleepAction(extras, sleepRequested);
                        sleepRequested = false;
                    } else {
                        handleSleepAction(extras, !sleepRequested);
                    }
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    // Only the media id is taken from the session. Title, artist and artwork come
                    // from the repository entry found for that id.
                    if (metadata != null) {
                        updateMetadata(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
                    }
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    updatePlaybackState(state);
                }

                @Override
                public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
                    MediaUtils.log(TAG, "onQueueChanged ", queue.toString());
                }

                @Override
                public void onShuffleModeChanged(int shuffleMode) {
                    updateShuffleIcon(shuffleMode);
                }
            };

    /**
     * Returns null when the fragment has no context, and showToast then does nothing. For example,
     * a detached fragment shows no message.
     */
    private String getFormattedString(Context context, int resourceId, Object... formatArgs) {
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getString(resourceId, formatArgs);
        }

        return null;
    }

    private void setupBottomSheet() {
        if (bottomSheetView != null) {
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
            // The dimension is truncated to whole pixels before being used as the peek height.
            peekHeight = (int) getResources().getDimension(R.dimen.scmusicplayer_behavior_peek_height);
            bottomSheetBehavior.setPeekHeight(peekHeight);
            bottomSheetBehavior.setHideable(true);
            // The sheet starts hidden. Playing, paused or buffering states reveal it in the
            // collapsed position.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                    rotateArrow(slideOffset);
                    // For BottomSheetBehavior, slideOffset runs from -1 when hidden through 0 when
                    // collapsed to 1 when expanded. Halfway between collapsed and expanded, the
                    // header replaces the footer and the playback area drops its opaque
                    // background.
                    if (slideOffset >= 0.5) {
                        if (headerContainer != null)
                            headerContainer.setVisibility(View.VISIBLE);
                        footerContainer.setVisibility(View.INVISIBLE);
                        playbackContainer.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        if (headerContainer != null)
                            headerContainer.setVisibility(View.INVISIBLE);
                        footerContainer.setVisibility(View.VISIBLE);
                        playbackContainer.setBackgroundColor(playbackBackgroundColor);
                    }
                }

                @Override
                public void onStateChanged(View view, int newState) {
                    // Forwards every settled or dragging state together with peekHeight.
                    // setUserVisibleHint re-sends the current state when the page becomes visible.
                    if (sheetListener != null)
                        sheetListener.onSheetStateChanged(newState, peekHeight);
                }
            });

            if (expandContainer != null) {
                expandContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An expanded sheet collapses. Any other state, including collapsed or
                        // hidden, expands it.
                        int state = bottomSheetBehavior.getState();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED == state ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
                    }
                });
            }

            if (footerContainer != null) {
                footerContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int state = bottomSheetBehavior.getState();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED == state ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
                    }
                });
            }
        }
    }

    private void rotateArrow(float slideOffset) {
        if (expandImageView != null)
            expandImageView.setRotation(slideOffset * -180);
    }

    /**
     * Acts only when the bundle has the sleep-mode key. A requested message is dropped only if the
     * show-message key is present and false; for example, {sleep=true, show=false} with
     * showMessage true ends as setSleepMode(true, false).
     */
    private void handleSleepAction(Bundle bundle, boolean showMessage) {
        if (bundle != null && bundle.containsKey("ACTION_ARGUMENT_SLEEP_MODE")) {
            if (showMessage && bundle.containsKey("ACTION_ARGUMENT_SHOW_MESSAGE_SLEEP_MODE")
                    && !bundle.getBoolean("ACTION_ARGUMENT_SHOW_MESSAGE_SLEEP_MODE")) {
                showMessage = false;
            }
            setSleepMode(bundle.getBoolean("ACTION_ARGUMENT_SLEEP_MODE"), showMessage);
        }
    }

    /**
     * The activity's existing controller is reused when it already belongs to the given token;
     * otherwise a new controller is built for it. Nothing happens while the fragment has no
     * activity.
     */
    private void connectSession(MediaSessionCompat.Token token) throws RemoteException {
        if (getActivity() != null) {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
            if (mediaController == null || mediaController.getSessionToken() == null || !mediaController.getSessionToken().equals(token)) {
                mediaController = new MediaControllerCompat(getActivity(), token);
            }

            // Installing the controller on the activity is what getTransportControls and
            // unregisterController later read back.
            MediaControllerCompat.setMediaController(getActivity(), mediaController);
            mediaController.registerCallback(controllerCallback);
            // Metadata is applied before the state so that currentMetadata is set when
            // applyPlaybackState calls updatePlayingItem.
            MediaMetadataCompat metadata = mediaController.getMetadata();
            if (metadata != null) {
                updateMetadata(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
            }
            PlaybackStateCompat state = mediaController.getPlaybackState();
            // The error toast is suppressed only when the connect-time state is already
            // STATE_ERROR. Progress is refreshed once here. A session with no state yet has
            // nothing to apply.
            applyPlaybackState(state, state != null && state.getState() != PlaybackStateCompat.STATE_ERROR, true);
            updateShuffleIcon(mediaController.getShuffleMode());

            updateRepeatIcon(mediaController.getRepeatMode());
            // The initial sleep state is applied without a toast, so reconnecting never announces
            // it.
            handleSleepAction(mediaController.getExtras(), false);

            // The composed id joins the three AppConfig values with underscores; for example, "a",
            // "p" and "u" give "a_p_u". A stored category that differs from this id belongs to
            // another app key.
            if (isCompact) {
                // Stop playback that was started under another app key before storing the current one
                AppConfig config = AppConfig.getInstance();
                String id = config.getAppId() + "_" + config.getPublisherId() + "_" + config.getUserId();
                String currentCategory = mediaRepository.getCategory();
                if (currentCategory != null) {
                    // Same key as stored: playback is left running and nothing is written.
                    if (id.equals(currentCategory)) {
                        return;
                    }
                    MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
                    // With no playing or paused session, the method returns before setCategory, so
                    // the old category stays stored. When the stored category is null, the check
                    // is skipped and the id is stored directly.
                    if (transportControls == null || state == null
                            || state.getState() != PlaybackStateCompat.STATE_PLAYING && state.getState() != PlaybackStateCompat.STATE_PAUSED) {
                        return;
                    }
                    // Playback of the other key is stopped and the sheet hidden, then the current
                    // id is stored below.
                    transportControls.stop();
                    if (bottomSheetBehavior != null) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }
                mediaRepository.setCategory(id);
            }

        }
    }

    /**
     * Path for live session updates. Error toasts are allowed, and no one-off progress refresh
     * runs because the ticker covers playing states.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        applyPlaybackState(state, true, false);
    }

    /**
     * Stores the state, redraws the controls for it, then reads service extras from the first
     * custom action. A null state is ignored and leaves the previous playbackState in place.
     */
    private void applyPlaybackState(PlaybackStateCompat state, boolean showToast, boolean updateProgress) {
        if (state == null)
            return;

        playbackState = state;

        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                // A playing state ends any pending seek, so later pauses redraw the buttons again.
                seeking = false;
                // startProgressUpdates cancels any running tick first, so repeated playing states
                // keep a single task.
                startProgressUpdates();
                hideCircle(circleProgress, footerPausePlayImage);
                hideCircle(controlCircleProgress, controlImage);
                setImageRes(footerPausePlayImage, R.drawable.scmusicplayer_ic_pause);
                setImageRes(controlImage, R.drawable.scmusicplayer_ic_pause);
                updatePlayingItem(currentMetadata, true);
                if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                stopProgressUpdates();
                // A pause reported while a seek is in flight keeps the current buttons and
                // spinners, avoiding a flash of the play icon.
                if (!seeking) {
                    hideCircle(circleProgress, footerPausePlayImage);
                    hideCircle(controlCircleProgress, controlImage);
                    setImageRes(footerPausePlayImage, R.drawable.scmusicplayer_ic_play);
                    setImageRes(controlImage, R.drawable.scmusicplayer_ic_play);
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    updatePlayingItem(currentMetadata, false);
                }
                break;
            // With no session state, the list's playing indicator is cleared and the sheet hidden.
            case PlaybackStateCompat.STATE_NONE:
                stopProgressUpdates();
                hideCircle(circleProgress, footerPausePlayImage);
                hideCircle(controlCircleProgress, controlImage);
                if (playerCallback != null) {
                    playerCallback.updatePlaying(null, false);
                }
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                setImageRes(footerPausePlayImage, R.drawable.scmusicplayer_ic_play);
                setImageRes(controlImage, R.drawable.scmusicplayer_ic_play);
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                seeking = false;
                // clearProgress resets both time labels and sets duration to -1, which blocks seek
                // bar touches until a new length arrives.
                clearProgress();
                stopProgressUpdates();
                hideCircle(circleProgress, footerPausePlayImage);
                hideCircle(controlCircleProgress, controlImage);
                // The sheet hides on stop unless the user earlier stopped a buffering track
                // through a spinner.
                if (autoHideSheet) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                updatePlayingItem(currentMetadata, false);
                setImageRes(footerPausePlayImage, R.drawable.scmusicplayer_ic_play);
                setImageRes(controlImage, R.drawable.scmusicplayer_ic_play);
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                // The spinners replace the play buttons unless a seek is pending, since a seek can
                // briefly report buffering.
                if (!seeking) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                    showCircle(circleProgress, footerPausePlayImage);
                    showCircle(controlCircleProgress, controlImage);
                }
                stopProgressUpdates();
                break;
            case PlaybackStateCompat.STATE_ERROR:
                stopProgressUpdates();
                hideCircle(circleProgress, footerPausePlayImage);
                hideCircle(controlCircleProgress, controlImage);
                if (playerCallback != null) {
                    playerCallback.updatePlaying(null, false);
                }
                setImageRes(footerPausePlayImage, R.drawable.scmusicplayer_ic_play);
                setImageRes(controlImage, R.drawable.scmusicplayer_ic_play);
                // Error toasts appear only for live updates on a visible page. An end-of-queue
                // error gets its own message; every other error code gets the generic retry text.
                if (showToast && userVisible)
                    showToastResource(state.getErrorCode() == PlaybackStateCompat.ERROR_CODE_END_OF_QUEUE
                            ? R.string.scmusicplayer_common_error_end_of_queue
                            : R.string.scmusicplayer_common_error_action_failed_try_again);
                break;
            // Other states, such as connecting or skipping, only stop the ticker and leave the
            // icons as they were.
            default:
                stopProgressUpdates();
                break;
        }

        // The service state beyond the standard fields rides in the extras of the first custom
        // action. A state without custom actions skips the mute, length and sleep updates.
        List<PlaybackStateCompat.CustomAction> customActions = state.getCustomActions();

        if (customActions == null || customActions.isEmpty())
            return;
        Bundle extras = customActions.get(0).getExtras();

        if (extras != null) {
            updateMuteIcon(extras.getBoolean(KEY_STATE_MUTE, false));
            // The length is narrowed to int. A missing key yields -1, which means unknown.
            int newDuration = (int) extras.getLong(KEY_STATE_DURATION, -1);
            // A reset-seek flag zeroes the start label and seek bar but keeps the end label. This
            // call also sets duration to -1, and a length present in the same extras then restores
            // it below.
            if (extras.getBoolean("MUSIC_SERVICE_CUSTOM_ACTION_RESET_SEEK", false))
            {
                resetProgress(false);
            }

            if (newDuration != -1) {
                // For example, 215000 ms sets the seek bar max to 215000 and the end label to
                // formatElapsedTime(215), which is "03:35". An unchanged length skips these
                // writes.
                if (duration != newDuration) {
                    duration = newDuration;
                    seekBar.setMax(duration);
                    endTimeText.setText(DateUtils.formatElapsedTime(duration / 1000));
                }

                // Only the connect-time call passes updateProgress. A paused track gets its
                // position drawn once here, because the ticker does not run while paused.
                if (updateProgress && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    long currentPosition = playbackState.getPosition();
                    startTimeText.setText(DateUtils.formatElapsedTime(currentPosition / 1000));
                    seekBar.setProgress((int) currentPosition);
                }
            } else {
                // An unknown length clears both labels and blocks seek bar touches.
                clearProgress();
            }

            // The sleep state is synced silently and reads false when the key is missing.
            setSleepMode(extras.getBoolean("STORAGE_KEY_SLEEP_MODE"), false);
        }
    }

    private void setImageRes(ImageView imageView, int image) {
        imageView.setImageResource(image);
    }

    /**
     * Reports the given track to the list callback with its playing flag. Nothing happens without
     * metadata or a callback.
     */
    private void updatePlayingItem(MutableMediaMetadata metadata, boolean playing) {
        if (metadata != null && playerCallback != null) {
            // Only metadata whose page id equals this page's pageId affects this page's list.
            // Items from other sources leave playerCallback untouched.
            if (metadata.getPageId().equals(pageId)) {
                String playingListId = mediaRepository.getPageId();
                // The item is reported as playing in two cases: the playing list is categoryName
                // and holds the track's category, or it is favouritesKey with favourite state 1 and
                // a matching favourite id. Any other case clears the indicator.
                if (playingListId != null
                        && ((metadata.getCategoryName().equals(categoryName) && playingListId.equals(categoryName))
                        || (1 == metadata.getFavoriteState() && metadata.getFavoriteId() != null && metadata.getFavoriteId().equals(favouritesKey) && playingListId.equals(favouritesKey)))) {
                    playerCallback.updatePlaying(metadata, playing);
                } else
                    playerCallback.updatePlaying(null, false);
            }
        }
    }

    /**
     * Tapping a spinner stops playback. It also turns off auto-hide, so the stopped state that
     * follows leaves the sheet visible.
     */
    private void setupCircle(CircleProgressView circleView) {
        if (circleView != null) {
            circleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaControllerCompat.TransportControls transportControls = getTransportControls();
                    if (transportControls != null) {
                        transportControls.stop();
                        autoHideSheet = false;
                    }
                }
            });
            // The spinner shows an "x" at a fixed size of 50. Auto text sizing is off so that the
            // size set here holds.
            circleView.setShowTextWhileSpinning(true);
            circleView.setTextMode(TextMode.TEXT);
            circleView.setUnitVisible(false);
            circleView.setText("x");
            circleView.setTextSize(50);
            circleView.setAutoTextSize(false);
        }
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so the spinner takes its place without
     * shifting the neighbouring views.
     */
    private void showCircle(CircleProgressView circleView, ImageView imageView) {
        if (circleView != null) {
            circleView.setVisibility(View.VISIBLE);
            circleView.spin();
        }

        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Without an alarm view the call is a no-op and sleepModeOn keeps its old value. Turning sleep
     * on needs a context for the blue tint.
     */
    private void setSleepMode(boolean sleepOn, boolean showToast) {
        if (alarmImageView == null)
            return;
        sleepModeOn = sleepOn;
        if (sleepOn) {
            if (getContext() != null) {
                alarmImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.scmusicplayer_color_blue));
                if (showToast)
                    showMessage(R.string.scmusicplayer_player_will_stop, TimeUnit.MILLISECONDS.toMinutes(1800000L));
            }
        } else {
            alarmImageView.setColorFilter(Color.WHITE);
            if (showToast)
                showToastResource(R.string.scmusicplayer_sleep_mode_turned_off);
        }
    }

    /**
     * Paused counts as active here, so the seek bar can reposition a paused track as well as a
     * playing one.
     */
    private boolean isPlaying() {
        return playbackState != null
                && (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || playbackState.getState() == PlaybackStateCompat.STATE_PAUSED);
    }

    private void clearProgress() {
        resetProgress(true);
    }

    /**
     * Needs the scheduler from onStart. Before onStart or after onStop the scheduler is null or
     * shut down, and no task starts. The first tick comes after 100 ms, then one every 1000 ms, on
     * the scheduler thread.
     */
    private void startProgressUpdates() {
        stopProgressUpdates();
        if (scheduler != null && !scheduler.isShutdown()) {
            progressFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // playbackState is read from the scheduler thread and may have been replaced
                    // on the UI thread since the last tick.
                    if (playbackState == null) {
                        return;
                    }
                    long currentPosition = playbackState.getPosition();
                    if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        // Extrapolate the position from the last update time and playback speed
                        int timeDelta = (int) (SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime());
                        currentPosition += timeDelta * playbackState.getPlaybackSpeed();
                        final long current = currentPosition;
                        // Views are touched only on the UI thread. A fragment without an activity
                        // skips the tick.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With an unknown length the seek bar is left alone, but the
                                    // elapsed label still advances.
                                    if (duration != -1) {
                                        seekBar.setProgress((int) current);
                                    }
                                    startTimeText.setText(DateUtils.formatElapsedTime(current / 1000));
                                }
                            });
                        }
                    }
                }
            }, 100L,
                    1000L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * cancel(false) lets a tick already running finish. The cancelled future stays in the field,
     * and cancelling it again has no effect.
     */
    private void stopProgressUpdates() {
        if (progressFuture != null) {
            progressFuture.cancel(false);
        }
    }

    /**
     * Removes controllerCallback from the activity's controller. A failure is logged and otherwise
     * ignored, so the caller's lifecycle step continues.
     */
    private void unregisterController() {
        if (getActivity() != null && controllerCallback != null) {
            try {
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                if (mediaController != null) {
                    mediaController.unregisterCallback(controllerCallback);
                }
            } catch (Exception e) {
                Log.w(TAG, "MediaController unregisterCallback", e);
            }
        }
    }

    private void hideCircle(CircleProgressView circleView, ImageView imageView) {
        if (circleView != null) {
            circleView.setVisibility(View.INVISIBLE);
            circleView.stopSpinning();
        }

        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * updateEnd false keeps the total length visible. This is used for skips and seek resets. Any
     * call sets duration to -1, which blocks seek bar touches until the extras report a length.
     */
    private void resetProgress(boolean updateEnd) {
        String timeString = getString(R.string.scmusicplayer_timer_start);
        startTimeText.setText(timeString);
        if (updateEnd) {
            endTimeText.setText(timeString);
        }
        duration = -1;
        seekBar.setProgress(0);
    }

    /**
     * The previous toast is cancelled, so rapid messages replace each other instead of queueing. A
     * null message, or a fragment with no context, shows nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (toast != null) {
                toast.cancel();
            }
            if (getContext() != null) {
                toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Returns early when the id matches the displayed track. Otherwise the repository entry
     * becomes currentMetadata; an id the repository cannot find leaves it null and the views
     * unchanged.
     */
    private void updateMetadata(String mediaId) {
        if (currentMetadata != null && currentMetadata.getMediaId().equals(mediaId)) {
            return;
        }
        currentMetadata = mediaRepository.findMetadata(mediaId);
        // Redrawing needs the cover, background and control views; the compact footer views alone
        // are not enough.
        if (currentMetadata != null && coverImage != null && controlContainer != null && backgroundImage != null) {
            // The favourite listener hears about the new track before the views change.
            if (favoriteListener != null) {
                favoriteListener.onMetadataChanged(currentMetadata);
            }
            String artistName = currentMetadata.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            String title = currentMetadata.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            String album = currentMetadata.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
            String artworkUrl = currentMetadata.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            // Non-empty artwork is loaded twice: center-cropped into the cover with a placeholder,
            // and as a blurred copy into the background.
            if (artworkUrl != null && !artworkUrl.isEmpty()) {
                usingDefaultArtwork = false;
                Glide.with(this)
                        .load(artworkUrl)
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .apply(new com.bumptech.glide.request.RequestOptions()
                                .placeholder(R.drawable.scmusicplayer_common_placeholder))
                        .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                        .into(coverImage);
                controlContainer.setBackgroundResource(R.drawable.scmusicplayer_common_bottom_header);
                Glide.with(this)
                        .load(artworkUrl)
                        .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new BlurTransformation(8, 3)))
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .into(backgroundImage);
            } else if (!usingDefaultArtwork) {
                usingDefaultArtwork = true;
                Glide.with(this)
                        .load(getResources().getDrawable(R.drawable.scmusicplayer_default_artwork))
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                        .into(coverImage);
                Glide.with(this)
                        .load(getResources().getDrawable(R.drawable.scmusicplayer_common))
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .into(backgroundImage);
                controlContainer.setBackgroundResource(R.drawable.scmusicplayer_default_footer_image);
            }
            // For example, artist "A" and album "B" give "A | B". A null or empty album gives just
            // "A".
            String formattedArtist = (album != null && !album.isEmpty() ? artistName + " | " + album : artistName);

            // The footer shows the bare artist name, while the expanded player shows the artist
            // joined with the album.
            footerArtistText.setText(artistName);
            footerTitleText.setText(title);
            titleText.setText(title);
            artistText.setText(formattedArtist);
        }
    }

    /**
     * Tints the icon blue for all and white for none, then records the mode. Other modes return
     * without recording. SHUFFLE_MODE_ALL without a context records the mode but leaves the tint
     * unchanged.
     */
    private void updateShuffleIcon(int mode) {
        if (shuffleImage == null)
            return;
        int color;
        switch (mode) {
            case PlaybackStateCompat.SHUFFLE_MODE_ALL:
                if (getContext() != null) {
                    color = ContextCompat.getColor(getContext(), R.color.scmusicplayer_color_blue);
                    shuffleImage.setColorFilter(color);
                }
                break;
            case PlaybackStateCompat.SHUFFLE_MODE_NONE:
                color = Color.WHITE;
                shuffleImage.setColorFilter(color);
                break;

            default:
                return;

        }
        shuffleMode = mode;
    }

    /**
     * Records only the modes it handles. REPEAT_MODE_ALL without a context returns before
     * recording. REPEAT_MODE_ONE only swaps the drawable, leaving the tint set by the previous
     * mode.
     */
    private void updateRepeatIcon(int repeatMode) {
        if (repeatImage == null)
            return;
        int color;
        switch (repeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_ALL:
                if (getContext() == null) {
                    return;
                }
                color = ContextCompat.getColor(getContext(), R.color.scmusicplayer_color_blue);
                repeatImage.setColorFilter(color);
                break;
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                setImageRes(repeatImage, R.drawable.scmusicplayer_ic_repeat_once);
                break;
            case PlaybackStateCompat.REPEAT_MODE_NONE:
                color = Color.WHITE;
                repeatImage.setColorFilter(color);
                setImageRes(repeatImage, R.drawable.scmusicplayer_ic_repeat_playlist);
                break;
            default:
                return;
        }
        this.repeatMode = repeatMode;
    }

    /**
     * The mute flag comes from the custom action extras in applyPlaybackState, not from the tap
     * handler.
     */
    private void updateMuteIcon(boolean mute) {
        if (muteImageView == null)
            return;
        int resId = mute ? R.drawable.scmusicplayer_ic_volume_mute : R.drawable.scmusicplayer_ic_volume;
        setImageRes(muteImageView, resId);
    }

    /**
     * Returns null without a context, which showToastResource then turns into no toast.
     */
    protected String getStringOrNull(Context context, int resourceId) {
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getString(resourceId);
        }

        return null;
    }

    /**
     * The repository, background colour and preview flag are set before the base class runs, so
     * later lifecycle steps can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mediaRepository = PlaylistStore.getInstance();
        playbackBackgroundColor = getResources().getColor(R.color.scmusicplayer_playback_background);
        isCompact = MusicPlayerUtil.isPreviewer(getResources());
        super.onCreate(savedInstanceState);
    }

    /**
     * The listener receives every sheet state together with the peek height.
     */
    public void setSheetListener(ItemMoveListener sheetListener) {
        this.sheetListener = sheetListener;
    }

    public void setPlayerCallback(PlaylistPlayingView playerCallback) {
        this.playerCallback = playerCallback;
    }

    public void setFavoriteListener(FavoriteListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    /**
     * When the page becomes visible, shuffle and repeat are re-read from the controller and
     * redrawn only if they differ, and the sheet state is re-sent. The visibility flag then gates
     * error toasts.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        if (isVisibleToUser && getActivity() != null) {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
            if (mediaController != null) {
                int shuffleMode = mediaController.getShuffleMode();
                if (this.shuffleMode != shuffleMode) {
                    updateShuffleIcon(shuffleMode);
                }
                int repeatMode = mediaController.getRepeatMode();
                if (this.repeatMode != repeatMode) {
                    updateRepeatIcon(repeatMode);
                }
            }
            if (bottomSheetBehavior != null && sheetListener != null) {
                sheetListener.onSheetStateChanged(bottomSheetBehavior.getState(), peekHeight);
            }
        }
        userVisible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * When offline, shows the no-network toast and returns false. Otherwise returns true with no
     * message.
     */
    protected boolean checkNetwork() {
        if (MusicPlayerUtil.isOffline(getContext())) {
            showToastResource(R.string.scmusicplayer_no_network);
            return false;
        }
        return true;
    }

    /**
     * Formats the resource with the arguments; without a context nothing is shown.
     */
    protected void showMessage(int resId, Object... formatArgs) {
        showToast(getFormattedString(getContext(), resId, formatArgs));
    }

    /**
     * Returns true whenever controls and a state exist, even if no command fits; buffering sends
     * nothing, for example. A stopped track is restarted by media id. Returns false before the
     * session connects.
     */
    protected boolean togglePlayPause() {
        MediaControllerCompat.TransportControls transportControls = getTransportControls();
        if (transportControls != null && playbackState != null) {
            switch (playbackState.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    transportControls.pause();
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    transportControls.play();
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    if (currentMetadata != null) {
                        transportControls.playFromMediaId(currentMetadata.getMediaId(), null);
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Re-evaluates the list's playing indicator from the stored state. A paused track is reported
     * as not playing, and nothing happens before the first state.
     */
    protected void refreshArtwork() {
        if (playbackState != null)
            updatePlayingItem(currentMetadata, playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * The pause/play, seek bar, repeat, previous, control, next and shuffle views and both
     * containers are used without null checks, so the layout must contain them. The alarm, scroll,
     * header and expand views are optional.
     */
    protected void bindViews(View view) {
        currentMetadata = null;
        expandContainer = view.findViewById(R.id.expand_playback_container);
        expandImageView = (ImageView) view.findViewById(R.id.expand_image_view);

        headerContainer = view.findViewById(R.id.header_playback_container);
        headerTitleText = (TextView) view.findViewById(R.id.title_header_text_view);

        footerContainer = (RelativeLayout) view.findViewById(R.id.footer_playback_container);
        playbackContainer = (RelativeLayout) view.findViewById(R.id.playback_container);
        footerTitleText = (TextView) view.findViewById(R.id.footer_title_text_view);
        footerArtistText = (TextView) view.findViewById(R.id.footer_artist_text_view);
        footerPausePlayImage = (ImageView) view.findViewById(R.id.footer_pause_play_image_view);

        bottomSheetView = (LinearLayout) view.findViewById(R.id.playbackBottomSheet);

        footerPausePlayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });

        view.findViewById(R.id.footer_next_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaControllerCompat.TransportControls transportControls = getTransportControls();
                if (transportControls != null) {
                    // Resetting before the skip keeps the end label but blocks seek bar touches
                    // until the next track's length arrives.
                    resetProgress(false);
                    transportControls.skipToNext();
                }
            }
        });

        coverImage = (ImageView) view.findViewById(R.id.cover_image_playback);
        backgroundImage = (ImageView) view.findViewById(R.id.background_image_playback);
        controlContainer = view.findViewById(R.id.container_control_playback);
        endTimeText = (TextView) view.findViewById(R.id.end_text_view);
        startTimeText = (TextView) view.findViewById(R.id.start_text_view);
        seekBar = (AppCompatSeekBar) view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A seek is sent only for a playing or paused track with a known length. The
                // progress is already in milliseconds because the seek bar max equals duration.
                if (isPlaying()) {
                    MediaControllerCompat.TransportControls transportControls = getTransportControls();
                    if (duration != -1 && transportControls != null) {
                        transportControls.seekTo(seekBar.getProgress());
                        // Marks the seek as pending, so pause or buffering states it triggers
                        // leave the buttons alone.
                        seeking = true;
                    }
                }
            }
        });
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the touch, so the thumb cannot be dragged while the
                // length is unknown.
                return duration == -1;
            }
        });

        titleText = (TextView) view.findViewById(R.id.title_text_view);
        artistText = (TextView) view.findViewById(R.id.artist_text_view);

        repeatImage = (ImageView) view.findViewById(R.id.repeat_image_view);
        repeatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaControllerCompat.TransportControls transportControls = getTransportControls();
                if (transportControls != null) {
                    // The repeat tap cycles none to all to one, and back to none from one or from
                    // any other mode.
                    int newRepeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
                    if (repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE) {
                        newRepeatMode = PlaybackStateCompat.REPEAT_MODE_ALL;
                    } else if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL) {
                        newRepeatMode = PlaybackStateCompat.REPEAT_MODE_ONE;
                    }
                    transportControls.setRepeatMode(newRepeatMode);
                    // The icon is redrawn at once; the session's repeat callback redraws it again
                    // when the change arrives.
                    updateRepeatIcon(newRepeatMode);
                }
            }
        });

        ImageView prevImage = (ImageView) view.findViewById(R.id.prev_image_view);
        prevImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaControllerCompat.TransportControls transportControls = getTransportControls();
                if (transportControls != null) {
                    resetProgress(false);
                    transportControls.skipToPrevious();
                }
            }
        });

        controlImage = (ImageView) view.findViewById(R.id.control_image_view);
        controlImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });

        view.findViewById(R.id.next_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaControllerCompat.TransportControls transportControls = getTransportControls();
                if (transportControls != null) {
                    resetProgress(false);
                    transportControls.skipToNext();
                }
            }
        });

        shuffleImage = (ImageView) view.findViewById(R.id.shuffle_image_view);
        shuffleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaControllerCompat.TransportControls transportControls = getTransportControls();
                if (transportControls != null) {
                    // The shuffle tap switches between all and none; any other stored mode
                    // switches to all.
                    int i = shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL ? PlaybackStateCompat.SHUFFLE_MODE_NONE : PlaybackStateCompat.SHUFFLE_MODE_ALL;
                    transportControls.setShuffleMode(i);
                    updateShuffleIcon(i);
                }
            }
        });

        view.findViewById(R.id.container_mute_on_mute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaControllerCompat.TransportControls transportControls = getTransportControls();
                if (transportControls != null && getContext() != null) {
                    // The service toggles mute itself. The icon follows from the mute flag in the
                    // next playback state's extras.
                    String muteAction = MediaUtils.getToggleMuteAction(getContext());
                    transportControls.sendCustomAction(muteAction, new Bundle());
                }
            }
        });
        muteImageView = (ImageView) view.findViewById(R.id.mute_image_view);

        view.findViewById(R.id.container_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Favourite taps are handed to the listener with the displayed track; with no
                // track or no listener the tap does nothing.
                if (favoriteListener != null && currentMetadata != null) {
                    favoriteListener.onFavoriteClicked(currentMetadata);
                }
            }
        });

        alarmImageView = (ImageView) view.findViewById(R.id.alarm_image_view);

        if (alarmImageView != null) {
            alarmImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requests the opposite of the current sleep state. sleepRequested is set only
                    // if the action is actually sent.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ACTION_ARGUMENT_SLEEP_MODE", !sleepModeOn);
                    MediaControllerCompat.TransportControls transportControls = getTransportControls();
                    if (transportControls != null && getContext() != null) {
                        sleepRequested = true;
                        String customAction = MediaUtils.getSleepAction(getContext());
                        transportControls.sendCustomAction(customAction, bundle);
                    }
                }
            });
        }
        favoriteImage = (ImageView) view.findViewById(R.id.favorite_image_view);

        final NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.nested_scroll_view);
        if (scrollView != null) {
            // The scroll is posted so that it runs after the first layout pass, when the content
            // height is known.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
        // The sheet is set up after the containers are bound, because its callbacks and click
        // handlers use them.
        setupBottomSheet();
        circleProgress = (CircleProgressView) view.findViewById(R.id.circle_view);
        setupCircle(circleProgress);
        controlCircleProgress = (CircleProgressView) view.findViewById(R.id.control_circle_View);
        setupCircle(controlCircleProgress);
        // The length stays unknown until a playback state's extras report it.
        duration = -1;
    }

    /**
     * Marks the repository's favourites as changed first, even when no icon update follows. The
     * icon is redrawn on the UI thread, and only when the given track matches the displayed one by
     * page id and media id; favourite state 1 shows the added icon.
     */
    protected void updateFavoriteIcon(final MutableMediaMetadata metadata) {
        // The favourites-changed flag is set even when no icon update follows.
        mediaRepository.setFavouritesChanged(true);
        if (getActivity() != null && metadata != null && currentMetadata != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentMetadata.getPageId().equals(metadata.getPageId())
                            && currentMetadata.getMediaId().equals(metadata.getMediaId())) {
                        if (metadata.getFavoriteState() == 1) {
                            setImageRes(favoriteImage, R.drawable.scmusicplayer_ic_added_to_favourites);
                        } else {
                            setImageRes(favoriteImage, R.drawable.scmusicplayer_ic_add_to_favourites);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns null while detached or before connectSession has installed a controller on the
     * activity; every caller checks for this.
     */
    protected MediaControllerCompat.TransportControls getTransportControls() {

        if (getActivity() == null) {
            return null;
        }

        if (MediaControllerCompat.getMediaController(getActivity()) != null) {
            return MediaControllerCompat.getMediaController(getActivity()).getTransportControls();
        } else {
            return null;
        }
    }

    /**
     * Each start builds a new browser and a new scheduler. The connection completes later, in
     * connectionCallback.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getContext() != null) {
            mediaBrowser = new MediaBrowserCompat(getContext(),
                    new ComponentName(getContext(), MediaService.class),
                    connectionCallback,
                    null);
            mediaBrowser.connect();

            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
    }

    protected void showToastResource(int messageId) {
        showToast(getStringOrNull(getContext(), messageId));
    }

    /**
     * The callback is removed before the browser disconnects, so no session update lands
     * mid-teardown. Nulling the scheduler makes later startProgressUpdates calls no-ops until the
     * next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        unregisterController();

        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
        stopProgressUpdates();

        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * Reapplies the header and footer layout for a settled expanded or collapsed sheet, matching
     * the onSlide halfway rule; other states are left as they are.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (bottomSheetBehavior != null) {
            int state = bottomSheetBehavior.getState();

            if (state == BottomSheetBehavior.STATE_EXPANDED) {
                if (headerContainer != null)
                    headerContainer.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.INVISIBLE);
                playbackContainer.setBackgroundColor(Color.TRANSPARENT);
                rotateArrow(1f);
            }

            if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                if (headerContainer != null)
                    headerContainer.setVisibility(View.INVISIBLE);
                footerContainer.setVisibility(View.VISIBLE);
                playbackContainer.setBackgroundColor(playbackBackgroundColor);
                rotateArrow(0f);
            }
        }
    }

    /**
     * onFavoriteClicked receives the displayed track from a favourite tap. onMetadataChanged fires
     * when updateMetadata loads a new track and the player views exist.
     */
    public interface FavoriteListener {
        void onFavoriteClicked(MutableMediaMetadata metadata);

        void onMetadataChanged(MutableMediaMetadata metadata);
    }

}
