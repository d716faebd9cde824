/*
 * Shows the track list of one category, or the user's favourites, under a collapsing header
 * coloured from the category. onCreate reads the host activity's intent extras to choose the mode
 * and set the inherited categoryName, pageId and favouritesKey. onCreateView then builds the
 * views, creates a CategoryPresenter, and either starts the load for that mode or restores saved
 * state. Presenter results come back through the PlaylistView methods, each posted to the UI
 * thread, and update the adapter, header and counts. Row taps go through onItemSelected, which
 * hands the list to the inherited mediaRepository before playing it through the transport
 * controls.
 */
package com.branelor.modules.scmusicplayer.category;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branelor.AppConfig;
import com.branelor.modules.scmusicplayer.R;
import com.branelor.modules.scmusicplayer.media.MediaUtils;
import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.model.MusicPageConfig;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;
import com.branelor.modules.scmusicplayer.player.ItemMoveListener;
import com.branelor.modules.scmusicplayer.player.PlayerPageFragment;
import com.branelor.modules.scmusicplayer.player.PlaylistActionListener;
import com.branelor.modules.scmusicplayer.player.PlaylistAdapter;
import com.branelor.modules.scmusicplayer.player.PlaylistItemSelectListener;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Track list for one category, or for favourites when the intent carries MUSIC_KEY_FAVOURITE. In
 * category mode rows come from category's tracks. In favourites mode they come from tracks, keyed
 * by favouritesKey.
 */
public class CategoryPlaylistFragment extends PlayerPageFragment implements PlaylistItemSelectListener,
    PlaylistActionListener, CategoryContract.PlaylistView {

    protected static final String CATEGORY_FRAGMENT_TAG = "CategoryFragment";
    private static final String KEY_CATEGORY_STATE = "KEY_CATEGORY_STATE";
    private static final String KEY_PAGE_CONFIG_STATE = "KEY_PAGE_CONFIG_STATE";

    private CategoryPresenter presenter;
    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    private ProgressBar progressBar;
    /**
     * The category being shown. It is set from the intent, from a restore, or by the first
     * non-empty showCategory, and stays null in favourites mode.
     */
    private Category category;
    private ImageView headerImageView;
    private ImageView maskImageView;
    private TextView songsInfoMessage;

    private LinearLayout noFavouritesContainer;

    private CollapsingToolbarLayout collapsingToolbar;
    private TextView toolbarTitle;
    private ImageView backButton;
    /**
     * Header category from the page config in favourites mode, saved so that a restore need not
     * load it again.
     */
    private Category pageCategory = null;

    /**
     * True only after onCreate matched MUSIC_KEY_FAVOURITE with a non-null key; it chooses the
     * adapter mode and the loading path.
     */
    private boolean isFavourites = false;
    /**
     * Favourites rows. Null until showTracks runs and never null after that, because an empty
     * result becomes a new empty list.
     */
    private List<MutableMediaMetadata> tracks = null;

    /**
     * Writes the count, a space and the localized label, so 12 tracks gives "12 " followed by the
     * label; a missing view or string leaves the text as it was.
     */
    private void showTrackCount(TextView textView, int trackCount) {
        if (textView != null) {
            String text = getStringOrNull(getContext(), R.string.scmusicplayer_number_of_tracks);
            if (text != null) {
                textView.setText(trackCount + " " + text);
            }
        }
    }

    /**
     * Applies a category's look to the header: picture, mask and bar colour, title and text
     * colour. Each part is skipped when its value is missing, and a null category changes nothing.
     */
    private void bindCategory(Category category) {
        if (category != null) {
            if (category.getPicture() != null && !category.getPicture().isEmpty()) {
                // Glide.with(this) is only called while the fragment is added, since a picture can
                // also be bound from a late callback.
                if (isAdded()) {
                    com.bumptech.glide.Glide.with(this).load(
                        MusicPlayerUtil.resolveUrl(category.getPicture(), category.getPictureLink()))
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .into(headerImageView);
                }
            }

            // -1922 marks a color that is not set
            int displayColor = category.getMaskColor();
            if (displayColor != -1922) {
                maskImageView.setBackgroundColor(displayColor);
                collapsingToolbar.setContentScrimColor(displayColor);
                // The status bar colour is only set from Lollipop on, and only while an activity
                // is attached.
                if (getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().getWindow().setStatusBarColor(displayColor);
                }
            }

            if (category.getName() != null) {
                toolbarTitle.setText(category.getName());
                if (headerTitleText != null) {
                    headerTitleText.setText(category.getName());
                }
            }

            // Both the unset marker and -1 leave the default text colours in place; any other
            // colour also goes to the back arrow and the inherited textColor.
            if (category.getTextColor() != -1922 && category.getTextColor() != -1) {
                toolbarTitle.setTextColor(category.getTextColor());
                subtitleText.setTextColor(category.getTextColor());
                textColor = category.getTextColor();
                if (backButton != null) {
                    backButton.setColorFilter(category.getTextColor());
                }
            }
        }
    }

    /**
     * Refetches only in favourites mode, and only when the track's favourite id
     * equals this page's favourites key.
     */
    private void reloadIfFavourite(MutableMediaMetadata metadata) {
        if (isFavourites && metadata.getFavoriteId() != null && metadata.getFavoriteId().equals(favouritesKey)) {
            presenter.refreshTracks();
        }
    }

    /**
     * Here isAdded is the parameter, not Fragment.isAdded(): true picks the add-to-favourites
     * message and false the exist-favourites one.
     */
    private void showToastOnUi(final boolean isAdded) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded) {
                        showToastResource(R.string.scmusicplayer_add_to_favorites);
                    } else {
                        showToastResource(R.string.scmusicplayer_exist_favorites);
                    }
                }
            });
        }
    }

    /**
     * The presenter is destroyed and dropped together with the view, and Glide's memory cache is
     * cleared; a view created later builds a new presenter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        if (getContext() != null){
            com.bumptech.glide.Glide.get(getContext()).clearMemory();
        }
    }

    /**
     * isFavourites, favouritesKey, categoryName and pageId must be set before this runs. They
     * choose the adapter mode, the presenter keys and which loading branch below is taken.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.scmusicplayer_category_playlist, container, false);

        //toolbar initialization
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.category_toolbar);
        // The layout's toolbar becomes the support action bar with its own title and up arrow
        // hidden, because toolbarTitle and backButton take those roles.
        if (getActivity() != null) {
            android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.appbar_scrolling_view_behavior);

        headerImageView = (ImageView) rootView.findViewById(R.id.category_header_image_view);
        maskImageView = (ImageView) rootView.findViewById(R.id.category_mask_image_view);
        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        subtitleText = (TextView) rootView.findViewById(R.id.toolbar_sub_title);
        songsInfoMessage = (TextView) rootView.findViewById(R.id.songs_info_message);
        noFavouritesContainer = (LinearLayout) rootView.findViewById(R.id.container_no_favourites);

        backButton = (ImageView) rootView.findViewById(R.id.toolbar_ic_back);
        if (backButton != null) {
            // The custom back arrow behaves like the system back key.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.category_play_list_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // adapter mode: 1919 for favourites, 1999 otherwise
        adapter = new PlaylistAdapter(this, isFavourites ? 1919 : 1999,
                com.bumptech.glide.Glide.with(this));
        adapter.setItems(new ArrayList<MutableMediaMetadata>());
        adapter.setListener(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(!isFavourites);

        bindViews(rootView);
        setPlayerCallback(adapter);

        setSheetListener(new ItemMoveListener() {
            @Override
            public void onSheetStateChanged(int state, int peekHeight) {
                MusicPlayerUtil.applyBottomPadding(recyclerView, state, peekHeight);
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.category_progress_bar);
        // Uses the pageId and categoryName set in onCreate, so those must be in place before the
        // view is created.
        presenter = new CategoryPresenter(pageId, categoryName, this, getContext());

        // Favourite taps toggle through the presenter, and now-playing changes ask it to recheck
        // the favourite state.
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

        // Favourites mode is categoryName null with favouritesKey set. The page config comes from
        // saved state when present, otherwise from the presenter.
        if (categoryName == null && favouritesKey != null) {
            // Both loads start here. The favourites title set below is replaced, through
            // bindCategory, by any named config category that arrives later.
            presenter.loadTracks(favouritesKey);
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PAGE_CONFIG_STATE)) {
                pageCategory = savedInstanceState.getParcelable(KEY_PAGE_CONFIG_STATE);
                bindCategory(pageCategory);
            } else {
                presenter.loadPageConfig();
            }
            toolbarTitle.setText(R.string.scmusicplayer_home_favourites);

        } else {
            // In category mode the songs message shows first. A restored category below hides it
            // again; otherwise it stays until showLoading or showCategory hides it.
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            songsInfoMessage.setVisibility(View.VISIBLE);
        }

        //category is null for favourite case
        if (!isFavourites) {
            // The category is saved only when MediaUtils.SDK_NOUGAT is false, so when it is true
            // this path always falls through to presenter.load().
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CATEGORY_STATE)) {
                Category restoredCategory = savedInstanceState.getParcelable(KEY_CATEGORY_STATE);
                if (restoredCategory != null) {
                    category = restoredCategory;
                    progressBar.setVisibility(View.GONE);
                    songsInfoMessage.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter.setItems(category.getTracks());
                    adapter.notifyDataSetChanged();
                    // The saved category's tracks fill the list without asking the presenter;
                    // getTracks() must be non-null for the count.
                    showTrackCount(subtitleText, category.getTracks().size());
                } else {
                    presenter.load();
                }
            } else {
                presenter.load();
            }
        }

        // Binds the intent's category header at once. This does nothing in favourites mode, or
        // when the intent gave only MUSIC_KEY_CATEGORY, because category is still null then.
        bindCategory(category);
        return rootView;
    }

    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        songsInfoMessage.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the activity's intent extras, not the fragment arguments, and checks the keys in
        // order: CATEGORY_TYPE, then MUSIC_KEY_CATEGORY with MUSIC_KEY_PAGE_ID, then
        // MUSIC_KEY_FAVOURITE. The first key present decides, and a null Category or favourite key
        // under it leaves the mode unset.
        if (getActivity() != null) {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("CATEGORY_TYPE")) {
                    category = bundle.getParcelable("CATEGORY_TYPE");
                    if (category != null) {
                        categoryName = category.getId();
                        pageId = category.getPageId();
                        isFavourites = false;
                    }
                } else if (bundle.containsKey("MUSIC_KEY_CATEGORY")
                    && bundle.containsKey("MUSIC_KEY_PAGE_ID")) {
                    // Only the ids come from the intent here, so category stays null until
                    // showCategory supplies one.
                    categoryName = bundle.getString("MUSIC_KEY_CATEGORY");
                    pageId = bundle.getString("MUSIC_KEY_PAGE_ID");
                    isFavourites = false;

                } else if (bundle.containsKey("MUSIC_KEY_FAVOURITE")) {
                    String favouritesKey = bundle.getString("MUSIC_KEY_FAVOURITE", null);
                    if (favouritesKey != null) {
                        // For example, owner o1 and app a2 give the prefix "o1_a2_", so the key
                        // "o1_a2_home" yields the pageId "home".
                        final String keyPrefix = AppConfig.getInstance().getOwnerId() + "_"
                                + AppConfig.getInstance().getAppId() + "_";
                        this.favouritesKey = favouritesKey;
                        // the page id is the favourites key without the app prefix
                        pageId = favouritesKey.replace(keyPrefix, "");
                        isFavourites = true;
                    }
                }
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void showCategory(final Category category) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    songsInfoMessage.setVisibility(View.GONE);

                    List<MutableMediaMetadata> tracks = new ArrayList<>();
                    // A null or empty result shows the songs message and gives the adapter an
                    // empty list with a count of 0.
                    if (category == null || category.getTracks() == null || category.getTracks().isEmpty()) {
                        recyclerView.setVisibility(View.GONE);
                        songsInfoMessage.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        // With no category yet, as in MUSIC_KEY_CATEGORY mode, the incoming one is
                        // kept and bound to the header. Otherwise only its tracks replace the
                        // current ones and the existing header data stays.
                        if (CategoryPlaylistFragment.this.category == null) {
                            CategoryPlaylistFragment.this.category = category;
                            bindCategory(CategoryPlaylistFragment.this.category);
                        } else {
                            CategoryPlaylistFragment.this.category.setTracks(category.getTracks());
                        }
                        tracks = CategoryPlaylistFragment.this.category.getTracks();
                    }

                    adapter.setItems(tracks);
                    adapter.notifyDataSetChanged();
                    showTrackCount(subtitleText, tracks.size());

                }
            });
        }
    }

    @Override
    public void showPageConfig(final MusicPageConfig pageConfig) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A config without a category is ignored. A present one is kept for saved
                    // state and bound to the header, which replaces the title when it has a name.
                    if (pageConfig != null && pageConfig.getCategory() != null) {
                        pageCategory = pageConfig.getCategory();
                        bindCategory(pageCategory);
                    }
                }
            });
        }
    }

    @Override
    public void showNowPlaying(MutableMediaMetadata metadata) {
        updateFavoriteIcon(metadata);
        reloadIfFavourite(metadata);
    }

    @Override
    public void onTrackRemoved(final MutableMediaMetadata metadata, final int position) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // position must index tracks. The local list shrinks first and is then written
                    // back through updateFavourites, so the repository matches before the adapter
                    // animates the single removal.
                    if (tracks != null) {
                        tracks.remove(position);
                        mediaRepository.updateFavourites(tracks, favouritesKey);
                        adapter.setItems(tracks);
                        adapter.notifyItemRemoved(position);
                        showTrackCount(subtitleText, tracks.size());
                        // An empty list shows the no-favourites panel; the favourite icon is
                        // updated even when tracks was never loaded.
                        if (tracks.isEmpty() && noFavouritesContainer != null) {
                            noFavouritesContainer.setVisibility(View.VISIBLE);
                        }
                    }
                    updateFavoriteIcon(metadata);
                }
            });
        }
    }

    @Override
    public void notifyMetadata(MutableMediaMetadata metadata, boolean isFav) {
        // isFav chooses the toast before the icon and the favourites list are refreshed.
        showToastOnUi(isFav);
        updateFavoriteIcon(metadata);
        reloadIfFavourite(metadata);
    }

    /**
     * Category lists do not apply to this screen, so this CategoryView callback is left empty.
     */
    @Override
    public void showCategories(ArrayList<Category> categories) {}

    /**
     * On becoming visible in favourites mode, refetches only when the repository flags a change.
     * The flag is then cleared so the refetch happens once. Without a view there is no presenter,
     * and the flag is kept for later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (isFavourites && presenter != null) {
                if (mediaRepository.isFavouritesChanged()) {
                    presenter.refreshTracks();
                    mediaRepository.setFavouritesChanged(false);
                }
            }
        }
    }

    @Override
    public void addToFavourites(MutableMediaMetadata metadata) {
        presenter.setFavorite(metadata);
    }

    @Override
    public void removeItemAt(MutableMediaMetadata metadata, int position) {
        presenter.removeFavorite(position, pageId, metadata);
    }

    @Override
    public void showTracks(final ArrayList<MutableMediaMetadata> tracks) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);

                    // A null or empty result becomes a new empty list, so later size and remove
                    // calls always have a list; the no-favourites panel shows in place of rows.
                    if (tracks == null || tracks.isEmpty()) {
                        CategoryPlaylistFragment.this.tracks = new ArrayList<>();
                        noFavouritesContainer.setVisibility(View.VISIBLE);
                    } else {
                        noFavouritesContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        CategoryPlaylistFragment.this.tracks = tracks;
                    }

                    showTrackCount(subtitleText, CategoryPlaylistFragment.this.tracks.size());
                    adapter.setPlayingPosition(-1);
                    adapter.setItems(CategoryPlaylistFragment.this.tracks);
                    adapter.notifyDataSetChanged();

                    // Every load is written back to the repository under favouritesKey, even an
                    // empty one, before the artwork is refreshed.
                    if (favouritesKey != null) {
                        mediaRepository.updateFavourites(CategoryPlaylistFragment.this.tracks, favouritesKey);
                    }
                    refreshArtwork();
                }
            });
        }
    }

    @Override
    public void showError(final int code) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any error code hides the list and shows the songs message; only 404 adds a
                    // toast.
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    songsInfoMessage.setVisibility(View.VISIBLE);
                    if (404 == code) {
                        // show toast "no songs"
                        showToastResource(R.string.scmusicplayer_category_no_songs);
                    }
                }
            });
        }
    }

    @Override
    public void onItemSelected(int position) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls != null) {
            MutableMediaMetadata selectedItem = null;
            // Category mode wins whenever category is set. Favourites mode needs both
            // favouritesKey and loaded tracks, and with neither the tap does nothing.
            if (category != null) {
                selectedItem = category.getTracks().get(position);
                // The list goes to the repository before any play call. When updateCategory
                // returns false and the tapped row is the current track, togglePlayPause is tried
                // first, and a true result ends the tap without a new play request.
                boolean playing = mediaRepository.updateCategory(pageId, category.getTracks(),
                        category.getId(), false);

                if (!playing && currentMetadata != null
                        && currentMetadata.getMediaId().equals(selectedItem.getMediaId())) {
                    if (togglePlayPause()) {
                        return;
                    }
                }
            } else if (favouritesKey != null && tracks != null) {
                //favourites case
                selectedItem = tracks.get(position);
                // Same flow for favourites, but through updateList with the favourites key and
                // true as the last flag.
                boolean playing = mediaRepository.updateList(tracks, favouritesKey, true);

                if (!playing && currentMetadata != null
                        && currentMetadata.getMediaId().equals(selectedItem.getMediaId())) {
                    if (togglePlayPause()) {
                        return;
                    }
                }
            }

            if (selectedItem != null) {
                // A playable item is played at once; otherwise checkNetwork is consulted, and only
                // a true result plays it.
                if (selectedItem.isPlayable() || checkNetwork()) {
                    controls.playFromMediaId(selectedItem.getMediaId(), null);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The page-config category and the shown category are saved separately, the latter only
        // when MediaUtils.SDK_NOUGAT is false. tracks is not stored here, because favourites mode
        // calls loadTracks again in onCreateView.
        if (pageCategory != null) {
            outState.putParcelable(KEY_PAGE_CONFIG_STATE, pageCategory);
        }

        if (category != null && !MediaUtils.SDK_NOUGAT) {
            outState.putParcelable(KEY_CATEGORY_STATE, category);
        }
        super.onSaveInstanceState(outState);
    }
}
