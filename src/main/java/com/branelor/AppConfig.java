package com.branelor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.branelor.modules.scmusicplayer.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from res/raw/app_config.properties. Page resources (the page's JSON
 * file, pictures) live in the app's files directory under resources/, downloaded media under
 * media/.
 */
public class AppConfig {

    private static final AppConfig instance = new AppConfig();

    private final Properties settings = new Properties();
    private File filesDir;

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Reads the settings once, with the application's context.
     */
    public synchronized void setupActivity(Activity activity) {
        if (filesDir == null) {
            Context context = activity.getApplicationContext();
            try (InputStream in = context.getResources().openRawResource(R.raw.app_config)) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("app_config unreadable", e);
            }
            filesDir = context.getFilesDir();
        }
    }

    public String getAppId() {
        return settings.getProperty("app_id");
    }

    public String getOwnerId() {
        return settings.getProperty("owner_id");
    }

    public String getPublisherId() {
        return settings.getProperty("publisher_id");
    }

    public String getUserId() {
        return settings.getProperty("user_id");
    }

    public String getChannelKey() {
        return settings.getProperty("channel_key");
    }

    /**
     * The app's music page, as the settings name it.
     */
    public PageInfo getMusicPage() {
        return new PageInfo(settings.getProperty("page_id"), settings.getProperty("page_module"),
                settings.getProperty("page_skin"));
    }

    public String getResourceUrl(String name) {
        return Uri.fromFile(new File(new File(filesDir, "resources"), name)).toString();
    }

    public String getFileUri(String path) {
        return Uri.fromFile(new File(new File(filesDir, "media"), path)).toString();
    }
}
