/*
 * Robolectric's ShadowMediaController answers the controller's state from fields that nobody
 * fills and keeps callbacks to itself. This shadow calls the real MediaController instead, so that
 * controllers read and follow the session through MediaSessionServiceStandIn.
 */
package com.branelor.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaController.class)
public class DirectMediaControllerShadow extends ShadowMediaController {

    @RealObject
    private MediaController controller;

    @Implementation
    @Override
    protected PlaybackState getPlaybackState() {
        // @Direct runs MediaController's own code rather than this shadow again, so calling
        // controller.getPlaybackState() here instead would loop back into this method; the same
        // holds for each forwarding method below.
        return reflector(Real.class, controller).getPlaybackState();
    }

    @Implementation
    @Override
    protected MediaMetadata getMetadata() {
        return reflector(Real.class, controller).getMetadata();
    }

    @Implementation
    @Override
    protected Bundle getExtras() {
        return reflector(Real.class, controller).getExtras();
    }

    @Implementation
    @Override
    protected void registerCallback(MediaController.Callback callback, Handler handler) {
        reflector(Real.class, controller).registerCallback(callback, handler);
    }

    @Implementation
    @Override
    protected void unregisterCallback(MediaController.Callback callback) {
        reflector(Real.class, controller).unregisterCallback(callback);
    }

    @ForType(MediaController.class)
    interface Real {
        @Direct
        PlaybackState getPlaybackState();

        @Direct
        MediaMetadata getMetadata();

        @Direct
        Bundle getExtras();

        @Direct
        void registerCallback(MediaController.Callback callback, Handler handler);

        @Direct
        void unregisterCallback(MediaController.Callback callback);
    }
}
