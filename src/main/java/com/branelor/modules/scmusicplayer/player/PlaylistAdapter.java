/*
 * Lists MutableMediaMetadata rows with title, artist, cover art and a play or pause icon, and
 * routes row gestures to two listeners. A tap clears the playing marker and reports the row to
 * PlaylistItemSelectListener; a clamped swipe is reported after a 200 ms delay to
 * PlaylistActionListener as a favourite or a removal. playingPosition is the state shared by taps,
 * updatePlaying and bindItem, which draws the pause icon only on that row. setItems must be called
 * before the RecyclerView queries the adapter.
 */
package com.branelor.modules.scmusicplayer.player;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.branelor.modules.scmusicplayer.R;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;
import com.branelor.modules.scmusicplayer.widget.SwipeLayout;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter implements PlaylistPlayingView {

    private List<MutableMediaMetadata> items;
    /**
     * Compared with 1919 in getItemViewType to pick the swipe-right row layout; every other value
     * gives swipe-left, and the same layout is used for every row.
     */
    private int layoutType;
    private PlaylistItemSelectListener listener;
    private PlaylistActionListener callback;
    private RequestManager requestManager;
    /**
     * Index of the row drawn with the pause icon, or -1 (equal to RecyclerView.NO_POSITION) when
     * no row is marked.
     */
    private int playingPosition = -1;

    public PlaylistAdapter(PlaylistActionListener callback, int layoutType, RequestManager requestManager) {
        this.callback = callback;
        this.layoutType = layoutType;
        this.requestManager = requestManager;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        final PlaylistViewHolder holder = new PlaylistViewHolder(itemView);
        // Only onSwipeClamp acts; the begin and sticky-edge callbacks are empty, so those swipe
        // stages have no effect on the list.
        holder.swipeLayout.setOnSwipeListener(new SwipeLayout.OnSwipeListener() {
            @Override
            public void onBeginSwipe(SwipeLayout layout, boolean fullSwipe) {
            }

            @Override
            public void onSwipeClamp(SwipeLayout layout, final boolean fullSwipe) {
                if (callback != null) {
                    // The position is checked when the clamp happens, and read again after 200 ms,
                    // since the list may have changed meanwhile. Only then is the swipe reset.
                    final int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // The Handler is created on the thread running onSwipeClamp and posts the
                        // runnable to that thread's looper, so the list is read there after the
                        // delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int current = holder.getAdapterPosition();
                                // If the row left the adapter during the delay, no callback runs
                                // and the swipe is only reset.
                                if (current == RecyclerView.NO_POSITION) {
                                    holder.swipeLayout.reset();
                                    return;
                                }
                                MutableMediaMetadata item = items.get(current);
                                // A full swipe calls addToFavourites. A partial swipe calls
                                // removeItemAt with the row's current index.
                                if (fullSwipe) {
                                    callback.addToFavourites(item);
                                } else {
                                    callback.removeItemAt(item, current);
                                }
                                holder.swipeLayout.reset();
                            }
                        }, 200L);
                    }
                }
            }

            @Override
            public void onLeftStickyEdge(SwipeLayout layout, boolean fullSwipe) {

            }

            @Override
            public void onRightStickyEdge(SwipeLayout layout, boolean fullSwipe) {

            }
        });

        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    // Clearing playingPosition before notifying makes the old row rebind with the
                    // play icon; for example, with row 3 playing, a tap on row 6 redraws row 3 as
                    // play, then reports 6 to the listener.
                    int old = playingPosition;
                    playingPosition = RecyclerView.NO_POSITION;
                    notifyItemChanged(old);
                    listener.onItemSelected(position);
                }
            }
        });
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PlaylistViewHolder) holder, position);
    }

    public void setListener(PlaylistItemSelectListener listener) {
        this.listener = listener;
    }

    public void bindItem(PlaylistViewHolder holder, int position) {
        MutableMediaMetadata item = items.get(position);
        MediaMetadataCompat metadata = item.getMetadata();
        holder.titleText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        holder.artistText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        String url = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        RequestBuilder<Drawable> requestBuilder;
        com.bumptech.glide.request.RequestOptions requestOptions;
        // A missing or empty art URI loads the bundled default artwork; otherwise the URI is
        // loaded with the default artwork as placeholder until it arrives, both center-cropped.
        if (url == null || url.isEmpty()) {
            requestBuilder = requestManager.load(R.drawable.scmusicplayer_default_artwork);
            requestOptions = com.bumptech.glide.request.RequestOptions.centerCropTransform();
        } else {
            requestBuilder = requestManager.load(url).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform());
            requestOptions = com.bumptech.glide.request.RequestOptions.placeholderOf(R.drawable.scmusicplayer_default_artwork);
        }
        requestBuilder.apply(requestOptions).into(holder.albumCover);

        holder.localIcon.setVisibility(item.isPlayable() ? View.VISIBLE : View.GONE);

        // The play or pause icon also goes through Glide, and the pause icon appears only when
        // this row equals playingPosition.
        int resId = R.drawable.scmusicplayer_ic_play;
        if (position == playingPosition) {
            resId = R.drawable.scmusicplayer_ic_pause;
        }
        requestManager.load(resId).into(holder.playPauseButton);
    }

    @Override
    public void updatePlaying(MutableMediaMetadata nowPlaying, boolean isPlaying) {
        // A null track clears the marker and rebinds every row.
        if (nowPlaying == null) {
            playingPosition = RecyclerView.NO_POSITION;
            notifyDataSetChanged();
        } else {
            int position = RecyclerView.NO_POSITION;
            // The first row whose media id equals the track's is taken; a track with a null media
            // id matches no row, leaving position at NO_POSITION.
            for (int i = 0; i < items.size(); i++) {
                MutableMediaMetadata item = items.get(i);
                if (nowPlaying.getMediaId() != null && nowPlaying.getMediaId().equals(item.getMediaId())) {
                    position = i;
                    break;
                }
            }
            // While playing, a matched row becomes playingPosition, and the previous row, if any,
            // is passed to notifyItemChanged first.
            if (isPlaying) {
                // Worked case: with row 2 marked and the track found at row 5, row 2 is refreshed,
                // then row 5, which rebinds with the pause icon. If the track is not in the list,
                // the marked row is cleared and refreshed; if nothing was marked either, nothing
                // is refreshed.
                if (position != RecyclerView.NO_POSITION) {
                    if (playingPosition != RecyclerView.NO_POSITION) {
                        int old = playingPosition;
                        playingPosition = position;
                        notifyItemChanged(old);
                    } else {
                        playingPosition = position;
                    }
                } else if (playingPosition != RecyclerView.NO_POSITION) {
                    position = playingPosition;
                    playingPosition = RecyclerView.NO_POSITION;
                } else {
                    return;
                }
                notifyItemChanged(position);
            } else {
                // When paused, the marker is cleared and only the matched row is refreshed so it
                // shows the play icon.
                playingPosition = RecyclerView.NO_POSITION;
                notifyItemChanged(position);
            }
        }
    }

    /**
     * The list is kept by reference and read by index in every callback, and no change is notified
     * here.
     */
    public void setItems(List<MutableMediaMetadata> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        if (layoutType == 1919) {
            return R.layout.scmusicplayer_playlist_item_swipe_right;
        } else {
            return R.layout.scmusicplayer_playlist_item_swipe_left;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlaylistViewHolder(parent, viewType);
    }

    /**
     * Sets the marker without notifying, so row icons change only at the next bind or refresh.
     */
    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }

    /**
     * The holder's views are used without null checks in createPlaylistViewHolder and bindItem, so
     * both row layouts must define each id that is dereferenced there.
     */
    static class PlaylistViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView artistText;
        ImageView albumCover;
        ImageView playPauseButton;
        View itemContainer;
        ImageView localIcon;
        SwipeLayout swipeLayout;
        View rightView;

        private PlaylistViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text_view);
            artistText = (TextView) itemView.findViewById(R.id.artist_text_view);
            albumCover = (ImageView) itemView.findViewById(R.id.album_cover_image_view);
            playPauseButton = (ImageView) itemView.findViewById(R.id.play_pause_image_view);
            itemContainer = itemView.findViewById(R.id.container_item);
            localIcon = (ImageView) itemView.findViewById(R.id.local_image_view);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            rightView = itemView.findViewById(R.id.right_view);
        }
    }

}
