/*
 * The part of Android that runs the module, done for Robolectric: the system's media session
 * service (MediaSessionServiceStandIn), an audio device that plays any source (Robolectric's
 * ShadowMediaPlayer, each track TRACK_MS long and ready after PREPARE_MS), and MediaService created
 * and bound for MediaBrowserCompat, since Robolectric starts and binds no service by itself.
 */
package com.branelor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.branelor.modules.scmusicplayer.media.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class AndroidHost {
    public static final int TRACK_MS = 180_000;
    public static final int PREPARE_MS = 500;

    private AndroidHost() {
    }

    public static ServiceController<MediaService> start(Application application) throws Exception {
        MediaSessionServiceStandIn.install(application);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS));
        ServiceController<MediaService> service = Robolectric.buildService(MediaService.class).create();
        ComponentName component = new ComponentName(application, MediaService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, component,
                service.get().onBind(bind));
        return service;
    }
}
