/*
 * Hosts CategoryPlaylistFragment full-screen in android.R.id.content. It reads a parcelled
 * Category from the CATEGORY_TYPE extra and hands that category's page id to the fragment as an
 * argument.
 */
package com.branelor.modules.scmusicplayer.category;

import android.os.Bundle;

import com.branelor.AppConfig;
import com.branelor.BaseActivity;
import com.branelor.modules.scmusicplayer.model.Category;

public class CategoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate, so the app-wide setup is in place before any base-class
        // creation work runs.
        AppConfig.getInstance().setupActivity(this);
        super.onCreate(savedInstanceState);

        Bundle arguments = getIntent().getExtras();

        // After recreation the fragment manager restores the tagged fragment by itself; the tag
        // check stops a second copy from being added on top of it.
        if (getSupportFragmentManager().findFragmentByTag(CategoryPlaylistFragment.CATEGORY_FRAGMENT_TAG) == null) {
            CategoryPlaylistFragment categoryPlaylistFragment = new CategoryPlaylistFragment();
            if (arguments != null) {
                Category category = arguments.getParcelable("CATEGORY_TYPE");
                if (category != null) {
                    Bundle bundle = new Bundle();
                    // The fragment receives only the category's page id, under PAGE_ID. With no
                    // CATEGORY_TYPE extra it gets no arguments at all.
                    bundle.putString("PAGE_ID", category.getPageId());
                    categoryPlaylistFragment.setArguments(bundle);
                }
            }
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, categoryPlaylistFragment,
                    CategoryPlaylistFragment.CATEGORY_FRAGMENT_TAG).commit();
        }
    }
}
