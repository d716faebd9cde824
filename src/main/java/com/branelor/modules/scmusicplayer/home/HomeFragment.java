/*
 * Shows a music page with a horizontal strip of categories and a vertical list of favourite
 * tracks, fed by a PagePresenterImpl that answers through the PageContract.PageView methods.
 * onCreate sets pageId from the arguments and derives favouritesKey, and onCreateView builds both
 * lists, then either restores a saved MusicPageConfig or asks the presenter for a full load. Most
 * presenter callbacks are moved onto the UI thread with runOnUiThread before they touch views or
 * the favourites list. The favourites list is handed to mediaRepository through updateFavourites
 * and updateList, so removals and reloads keep the two in step. onDestroyView destroys the
 * presenter, and onSaveInstanceState keeps the last page config for the next view.
 */
package com.branelor.modules.scmusicplayer.home;

import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.branelor.modules.scmusicplayer.R;
import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.model.MusicPageConfig;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;
import com.branelor.modules.scmusicplayer.player.CategoryAdapter;
import com.branelor.modules.scmusicplayer.player.ItemMoveListener;
import com.branelor.modules.scmusicplayer.player.PlayerPageFragment;
import com.branelor.modules.scmusicplayer.player.PlaylistActionListener;
import com.branelor.modules.scmusicplayer.player.PlaylistAdapter;
import com.branelor.modules.scmusicplayer.player.PlaylistItemSelectListener;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends PlayerPageFragment implements PlaylistActionListener, PageContract.PageView {

  private RecyclerView categoryRecyclerView;
  private CategoryAdapter categoryAdapter;
  private RecyclerView favouritesRecyclerView;
  private PlaylistAdapter favouritesAdapter;
  /**
   * showFavourites replaces this list and onFavouriteRemoved edits it in place; the adapter and
   * mediaRepository are handed this same list object.
   */
  private List<MutableMediaMetadata> favourites = new ArrayList<>();
  private PageContract.PagePresenter presenter;
  private View favouritesListContainer;
  private ProgressBar categoryProgressBar;
  private View noFavouritesContainer;
  /**
   * Last config received from the presenter or restored from state; it is saved in
   * onSaveInstanceState so a recreated view can skip the category load.
   */
  private MusicPageConfig pageConfig;
  private TextView categoryErrorMessage;
  private ImageView headerImageView;
  private View defaultHeaderContainer;

  /**
   * config must not be null. Without an attached fragment or a non-empty header image this does
   * nothing, so the default header stays; otherwise the default header is hidden and the URL from
   * resolveUrl is loaded with a cross-fade.
   */
  private void showHeaderImage(final MusicPageConfig config) {
    if (isAdded() && config.getHeaderImage() != null && !config.getHeaderImage().isEmpty()) {
      defaultHeaderContainer.setVisibility(View.GONE);
      headerImageView.setVisibility(View.VISIBLE);
      final String url = MusicPlayerUtil.resolveUrl(config.getHeaderImage(), config.getHeaderImageLink());
      Glide.with(this).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(headerImageView);
    }
  }

  /**
   * categories must not be null; both callers check that first. The spinner is hidden in either
   * case, and an empty list shows the error message while the recycler stays GONE as onCreateView
   * left it.
   */
  private void renderCategories(ArrayList<Category> categories) {
    categoryProgressBar.setVisibility(View.GONE);
    if (categories.isEmpty()) {
      categoryErrorMessage.setVisibility(View.VISIBLE);
    } else {
      categoryRecyclerView.setVisibility(View.VISIBLE);
      categoryAdapter.setCategories(categories);
      categoryAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    presenter.destroy();
    presenter = null;
    if (getContext() != null) {
      // Frees Glide's in-memory image cache once the view that showed the artwork is gone.
      Glide.get(getContext()).clearMemory();
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view to the
    // container itself.
    final View view = inflater.inflate(R.layout.scmusicplayer_home, container, false);
    // onDestroyView stopped the presenter, so a view built again for the same fragment needs a
    // new one.
    if (presenter == null) {
      presenter = new PagePresenterImpl(pageId, this, getActivity());
    }
    // Setup category recycler view
    categoryRecyclerView = view.findViewById(R.id.category_recycler_view);
    final LinearLayoutManager categoryManager = new LinearLayoutManager(getContext());
    categoryManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    categoryRecyclerView.setLayoutManager(categoryManager);
    favouritesListContainer = view.findViewById(R.id.favourites_list_container);
    noFavouritesContainer = view.findViewById(R.id.container_no_favourites);
    categoryAdapter = new CategoryAdapter(this, Glide.with(this));
    // The adapter starts with an empty list and the recycler hidden; renderCategories fills and
    // shows it once categories arrive.
    categoryAdapter.setCategories(new ArrayList<Category>());
    categoryRecyclerView.setAdapter(categoryAdapter);
    categoryRecyclerView.setVisibility(View.GONE);
    categoryProgressBar = view.findViewById(R.id.category_progress_bar);
    categoryErrorMessage = view.findViewById(R.id.category_error_message);
    // setup favourites recycler view
    favouritesRecyclerView = view.findViewById(R.id.favorite_recycler_view);
    favouritesRecyclerView.setNestedScrollingEnabled(false);
    final LinearLayoutManager favouritesManager = new LinearLayoutManager(getContext());
    favouritesAdapter = new PlaylistAdapter(this, 1919, Glide.with(this));
    // The adapter gets the same list object as the favourites field, until showFavourites installs
    // another one.
    favouritesAdapter.setItems(favourites);
    favouritesAdapter.setListener(new PlaylistItemSelectListener() {
      @Override
      public void onItemSelected(final int position) {
        final MediaControllerCompat.TransportControls transportControls =
            getTransportControls();
        // Taps are ignored without a media controller, with an empty list or before favouritesKey
        // is known.
        if (transportControls == null || favourites == null
            || favourites.isEmpty() || favouritesKey == null) {
          return;
        }
        // headerTitleText is inherited and may be unset, so the title change is skipped rather
        // than risking a null call.
        if (headerTitleText != null) {
          headerTitleText.setText(getString(R.string.scmusicplayer_home_favourites));
        }
        final MutableMediaMetadata itemMetadata = favourites.get(position);
        // When updateList returns false, tapping the current item toggles play/pause instead of
        // restarting it.
        if (!mediaRepository.updateList(favourites, favouritesKey, true)) {
          final boolean isClickOnSameItem = currentMetadata != null
              && currentMetadata.getMediaId().equals(itemMetadata.getMediaId());
          // If togglePlayPause returns false, control falls through and the item is started from
          // its media id.
          if (isClickOnSameItem && togglePlayPause()) {
            return;
          }
        }
        // The || short-circuits: checkNetwork is only called for items that are not playable, and
        // such an item starts only when it passes.
        if (itemMetadata.isPlayable() || checkNetwork()) {
          transportControls.playFromMediaId(itemMetadata.getMediaId(), null);
        }
      }
    });
    // The divider follows favouritesManager's orientation, which is vertical by default since it
    // is never set.
    favouritesRecyclerView.addItemDecoration(
        new DividerItemDecoration(favouritesRecyclerView.getContext(), favouritesManager.getOrientation()));
    favouritesRecyclerView.setLayoutManager(favouritesManager);
    favouritesRecyclerView.setAdapter(favouritesAdapter);
    headerImageView = view.findViewById(R.id.custom_header_image_view);
    defaultHeaderContainer = view.findViewById(R.id.container_default_header);
    bindViews(view);
    // A restored config with categories is shown directly and only favourites reload. Without one,
    // the full load runs again.
    if (savedInstanceState != null && savedInstanceState.containsKey("KEY_PAGE_CONFIG_STATE")) {
      // Restores the config written by onSaveInstanceState under the same key.
      pageConfig = savedInstanceState.getParcelable("KEY_PAGE_CONFIG_STATE");
      if (pageConfig != null && pageConfig.getCategories() != null) {
        showHeaderImage(pageConfig);
        renderCategories(pageConfig.getCategories());
        // Categories come from the saved config, so only favourites are fetched and no loading
        // spinner is shown on this path.
        presenter.loadFavourites();
      } else {
        presenter.load();
      }
    } else {
      presenter.load();
    }
    setPlayerCallback(favouritesAdapter);
    setSheetListener(new ItemMoveListener() {
      @Override
      public void onSheetStateChanged(final int state, final int peekHeight) {
        // Adjusts the favourites list's bottom padding from the sheet's state and peek height each
        // time the sheet moves.
        MusicPlayerUtil.applyBottomPadding(favouritesRecyclerView, state, peekHeight);
      }
    });
    // A tap on the favourite icon toggles it through toggleFavorite; a metadata change checks
    // whether the track is a favourite through checkFavorite.
    setFavoriteListener(new FavoriteListener() {
      @Override
      public void onFavoriteClicked(final MutableMediaMetadata metadata) {
        presenter.toggleFavorite(metadata);
      }

      @Override
      public void onMetadataChanged(final MutableMediaMetadata metadata) {
        presenter.checkFavorite(metadata);
      }
    });
    return view;
  }

  @Override
  public void showLoading() {
    // The progress bar is null before onCreateView has run, so a call then changes nothing; the
    // error message is hidden so spinner and error never show together.
    if (categoryProgressBar != null) {
      categoryProgressBar.setVisibility(View.VISIBLE);
      categoryErrorMessage.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Without arguments, pageId keeps its current value.
    final Bundle arguments = getArguments();
    if (arguments != null) {
      // A missing key yields an empty pageId rather than null.
      pageId = arguments.getString("KEY_ARGUMENTS_PAGE_ID", "");
    }
    // Derived with cacheKey from pageId just as the presenter derives its pageKey, so the two
    // match until showFavourites replaces favouritesKey.
    favouritesKey = MusicPlayerUtil.cacheKey(pageId);
    presenter = new PagePresenterImpl(pageId, this, getActivity());
    super.onCreate(savedInstanceState);
  }

  @Override
  public void showPageConfig(final MusicPageConfig config) {
    // The update is dropped when detached, for a null config, or before onCreateView has bound
    // headerImageView; the null config sent on onEmpty therefore leaves pageConfig as it was.
    if (getActivity() != null && config != null && headerImageView != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Kept so onSaveInstanceState can persist it for the next view.
          pageConfig = config;
          showHeaderImage(pageConfig);
        }
      });
    }
  }

  @Override
  public void showNowPlaying(MutableMediaMetadata metadata) {
    // The favourite icon is refreshed for every now-playing update, whether or not the favourites
    // list reloads.
    updateFavoriteIcon(metadata);
    // Favourites reload only when the now-playing track belongs to this page's queue, matched by
    // favourite id equal to favouritesKey.
    if (metadata.getFavoriteId() != null && metadata.getFavoriteId().equals(favouritesKey)) {
      presenter.loadFavourites();
    }
  }

  @Override
  public void onFavouriteRemoved(final MutableMediaMetadata metadata, final int position) {
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // position is the index given to removeItemAt when the request began, so the row is
          // removed by index, not by matching the metadata.
          favourites.remove(position);
          // The repository receives the shortened list under favouritesKey so its copy matches the
          // screen.
          mediaRepository.updateFavourites(favourites, favouritesKey);
          favouritesAdapter.setItems(favourites);
          favouritesAdapter.notifyItemRemoved(position);
          // Only the last removal flips the containers; a list that still has items keeps its
          // current visibility.
          if (favourites.isEmpty()) {
            noFavouritesContainer.setVisibility(View.VISIBLE);
            favouritesListContainer.setVisibility(View.GONE);
          }
          updateFavoriteIcon(metadata);
        }
      });
    }
  }

  @Override
  public void showCategories(final ArrayList<Category> categories) {

  }

  @Override
  public void showFavourites(final List<MutableMediaMetadata> favourites, final String pageKey) {
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // An empty result installs a fresh list and keeps favouritesKey. Otherwise both the list
          // and favouritesKey come from the presenter.
          if (favourites == null || favourites.isEmpty()) {
            noFavouritesContainer.setVisibility(View.VISIBLE);
            favouritesListContainer.setVisibility(View.GONE);
            HomeFragment.this.favourites = new ArrayList<>();
          } else {
            HomeFragment.this.favourites = favourites;
            favouritesKey = pageKey;
            noFavouritesContainer.setVisibility(View.GONE);
            favouritesListContainer.setVisibility(View.VISIBLE);
          }
          // The playing position is reset to -1 before the new items go in, since positions from
          // the old list may not match the new one.
          favouritesAdapter.setPlayingPosition(-1);
          favouritesAdapter.setItems(HomeFragment.this.favourites);
          favouritesAdapter.notifyDataSetChanged();
          // Pushes the installed list, which may be the fresh empty one, to the repository under
          // favouritesKey.
          mediaRepository.updateFavourites(HomeFragment.this.favourites, favouritesKey);
          refreshArtwork();
        }
      });
    }
  }

  @Override
  public void setUserVisibleHint(final boolean isVisibleToUser) {
    // Reloads only when the repository flags favourites as changed, then clears the flag so later
    // visibility changes skip the reload. Without a presenter (no view, or not created yet) the
    // flag is kept.
    if (isVisibleToUser && presenter != null && mediaRepository.isFavouritesChanged()) {
      presenter.loadFavourites();
      mediaRepository.setFavouritesChanged(false);
    }
    // The superclass is told only after the reload check has run.
    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public void addToFavourites(final MutableMediaMetadata metadata) {
  }

  @Override
  public void removeItemAt(final MutableMediaMetadata metadata, final int position) {
    // The presenter reports success through onFavouriteRemoved; a failed removal sends nothing
    // back and the list stays as it is.
    presenter.removeFavourite(position, pageId, metadata);
  }

  @Override
  public void onCategoriesLoaded(final ArrayList<Category> categories) {
    // A detached fragment drops the categories, as there is no activity to post the UI work to.
    if (getActivity() == null) {
      return;
    }
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        renderCategories(categories);
      }
    });
  }

  @Override
  public void showError(final int code) {
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          categoryProgressBar.setVisibility(View.GONE);
          categoryErrorMessage.setVisibility(View.VISIBLE);
          // 404 is what the presenter sends when no config or no categories exist, and only it
          // adds a toast; any other code just shows the error message.
          if (code == 404) {
            showToastResource(R.string.scmusicplayer_common_no_category);
          }
        }
      });
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // Nothing is saved without a config, so the next onCreateView finds no key and runs a full
    // load.
    if (pageConfig != null) {
      outState.putParcelable("KEY_PAGE_CONFIG_STATE", pageConfig);
    }
    super.onSaveInstanceState(outState);
  }
}
