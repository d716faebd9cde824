/*
 * Hosts CategoryListFragment full-screen and passes the intent extras through unchanged as its
 * arguments, so the fragment can read PAGE_ID from them.
 */
package com.branelor.modules.scmusicplayer.category;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branelor.BaseActivity;

public class CategoryListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tag lookup skips adding a new fragment when one was restored after recreation, which
        // would otherwise stack two lists.
        if (getSupportFragmentManager().findFragmentByTag(CategoryListFragment.CATEGORY_LIST_FRAGMENT_TAG) == null) {
            Fragment categoryList = new CategoryListFragment();
            categoryList.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, categoryList,
                    CategoryListFragment.CATEGORY_LIST_FRAGMENT_TAG).commit();
        }
    }
}
