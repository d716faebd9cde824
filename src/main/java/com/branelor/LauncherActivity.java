/*
 * Loads the app settings, asks the module's delegate which fragment shows the configured music
 * page, and adds that fragment as the screen's content.
 */
package com.branelor;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branelor.modules.scmusicplayer.ModuleDelegate;

/**
 * The app's start: shows the music page through the module's delegate.
 */
public class LauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.getInstance().setupActivity(this);
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the page itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            FragmentInfo info = new ModuleDelegate().getPageFragmentInfo(this,
                    AppConfig.getInstance().getMusicPage());
            Fragment page = Fragment.instantiate(this, info.getClassName(), info.getArgs());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        }
    }
}
