/*
 * Shows a page's categories as a two-column grid. onCreate reads PAGE_ID from the arguments into
 * the inherited pageId. onCreateView then builds the grid and a CategoryLoader for that page, and
 * either redraws a saved category list or asks the loader to load. The loader answers through the
 * CategoryView methods, which switch to the UI thread to swap the progress bar and grid and keep
 * the list for saved state. Favourite clicks and now-playing changes go to the same loader, and
 * onDestroyView releases it.
 */
package com.branelor.modules.scmusicplayer.category;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.branelor.modules.scmusicplayer.CategoryView;
import com.branelor.modules.scmusicplayer.PlaybackListener;
import com.branelor.modules.scmusicplayer.R;
import com.branelor.modules.scmusicplayer.player.CategoryAdapter;
import com.branelor.modules.scmusicplayer.player.ItemMoveListener;
import com.branelor.modules.scmusicplayer.player.PlayerPageFragment;
import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import java.util.ArrayList;

public class CategoryListFragment extends PlayerPageFragment implements CategoryView {

    protected static final String CATEGORY_LIST_FRAGMENT_TAG = "CategoryList";
    private static final String KEY_LIST_CATEGORIES_STATE = "KEY_LIST_CATEGORIES_STATE";
    private PlaybackListener presenter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private CategoryAdapter adapter;
    private ArrayList<Category> categories;

    /**
     * Destroying and nulling the loader clears its listener, so late repository callbacks no
     * longer touch this fragment's views; Glide's memory cache is then cleared.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }

        if (getContext() != null){
            Glide.get(getContext()).clearMemory();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.scmusicplayer_category_list, container, false);

        if (getActivity() != null) {
            android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
            android.support.v7.app.ActionBar toolbar = activity.getSupportActionBar();
            if (toolbar != null) {
                String toolbarTitle = getResources().getString(R.string.scmusicplayer_category_list_all);
                toolbar.setTitle(toolbarTitle);
            }
        }

        recyclerView = (RecyclerView) root.findViewById(R.id.category_recycler_view);
        progressBar = (ProgressBar) root.findViewById(R.id.category_progress_bar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(0);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2)); // grid
        adapter = new CategoryAdapter(this, Glide.with(this));
        adapter.setCategories(new ArrayList<Category>());
        adapter.setLayoutType(1916);
        recyclerView.setAdapter(adapter);
        // Uses the application context and pageId, which must already hold PAGE_ID from the
        // arguments.
        presenter = new CategoryLoader(pageId, this, getContext().getApplicationContext());

        // A saved list is shown as it is, without a new load, so showLoading never runs on this
        // path; a missing or null saved entry falls back to presenter.load().
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LIST_CATEGORIES_STATE)) {
            categories = savedInstanceState.getParcelableArrayList(KEY_LIST_CATEGORIES_STATE);
            if (categories != null) {
                displayCategories(categories);
            } else {
                presenter.load();
            }
        } else {
            presenter.load();
        }

        bindViews(root);

        // Favourite taps toggle through the loader and metadata changes ask it to recheck; in the
        // loader both end in showNowPlaying, which updates the favourite icon.
        setFavoriteListener(new PlayerPageFragment.FavoriteListener() {
            @Override
            public void onFavoriteClicked(MutableMediaMetadata metadata) {
                presenter.toggleFavorite(metadata);
            }

            @Override
            public void onMetadataChanged(MutableMediaMetadata metadata) {
                presenter.checkFavorite(metadata);
            }
        });

        setSheetListener(new ItemMoveListener() {
            @Override
            public void onSheetStateChanged(int state, int peekHeight) {
                MusicPlayerUtil.applyBottomPadding(recyclerView, state, peekHeight);
            }
        });

        return root;
    }

    /**
     * Makes the grid visible and hides the progress bar even when categories is null; in that case
     * the adapter keeps the items it already holds.
     */
    private void displayCategories(ArrayList<Category> categories) {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        if (categories != null) {
            adapter.setCategories(categories);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showLoading() {
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle bundle = getArguments(); // argument bundle

        // A missing PAGE_ID key yields an empty page id; with no arguments at all pageId is left
        // untouched. The value has to be set before onCreateView, because the loader is built from
        // it there.
        if (bundle != null) {
            pageId = bundle.getString("PAGE_ID", "");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void showNowPlaying(MutableMediaMetadata metadata) {
        updateFavoriteIcon(metadata);
    }

    @Override
    public void showCategories(final ArrayList<Category> categories) {
        // The update is posted with runOnUiThread because the loader reports from its data-source
        // callbacks. With no activity the result is dropped and the progress bar stays. The list
        // is also kept in the field so onSaveInstanceState can store it.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CategoryListFragment.this.categories = categories;
                    displayCategories(CategoryListFragment.this.categories);
                }
            });
        }
    }

    @Override
    public void showError(final int errorCode) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    // Any code other than 404 only restores the grid and hides the progress bar,
                    // with no message; the loader reports an empty page as 404.
                    if (404 == errorCode) {
                        // show toast "no category"
                        showToastResource(R.string.scmusicplayer_common_no_category);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is stored until a list has arrived, so a fragment saved mid-load loads again
        // when it is recreated.
        if (categories != null) {
            outState.putParcelableArrayList(KEY_LIST_CATEGORIES_STATE, categories);
        }
        super.onSaveInstanceState(outState);
    }
}
