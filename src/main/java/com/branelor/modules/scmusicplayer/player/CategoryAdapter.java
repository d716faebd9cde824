/*
 * Shows Category items in a RecyclerView, choosing each row's layout from the layout type and the
 * list size, binding name, picture and colours, and starting an activity on tap. getItemViewType
 * returns a layout resource id that createCategoryViewHolder inflates directly, so the view type
 * and the layout are the same value. Taps on normal and single cards open CategoryActivity with
 * the whole Category, while the last card of a long list opens CategoryListActivity with the
 * category's page id. setCategories must be called before the RecyclerView queries the adapter,
 * since the list is read without null checks.
 */
package com.branelor.modules.scmusicplayer.player;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.branelor.modules.scmusicplayer.R;
import com.branelor.modules.scmusicplayer.category.CategoryActivity;
import com.branelor.modules.scmusicplayer.category.CategoryListActivity;
import com.branelor.modules.scmusicplayer.media.MediaUtils;
import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * Only the value 1916 selects the list-row layout; the default and every other value use the
     * card layouts chosen by list size.
     */
    private int layoutType = 1920;
    private List<Category> categories;
    /**
     * Supplies the Context for intents and starts the activities, so clicks are dropped while
     * getContext() returns null.
     */
    private Fragment fragment;
    private RequestManager requestManager;

    public CategoryAdapter(Fragment fragment, RequestManager requestManager) {
        this.fragment = fragment;
        this.requestManager = requestManager;
    }

    /**
     * Styles a card that may be absent from the inflated layout: with MediaUtils.SDK_LOLLIPOP set,
     * the corner radius comes from the category item dimension, otherwise only corner-overlap
     * prevention is turned off.
     */
    private static void applyCardStyle(CardView cardView) {
        if (cardView != null) {
            if (MediaUtils.SDK_LOLLIPOP) {
                float cornerRadius = cardView.getContext().getResources().getDimension(R.dimen.scmusicplayer_category_item_corner_radius);
                cardView.setRadius(cornerRadius);
            } else {
                cardView.setPreventCornerOverlap(false);
            }
        }
    }

    /**
     * Does nothing while fragment.getContext() is null. Otherwise the whole Category is sent to
     * CategoryActivity under "CATEGORY_TYPE".
     */
    private void openCategory(int position) {
        if (fragment.getContext() == null) {
            return;
        }
        Category item = categories.get(position);
        Intent intent = new Intent(fragment.getContext(), CategoryActivity.class);
        intent.putExtra("CATEGORY_TYPE", item);
        fragment.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Each holder gets click listeners only for the card views its layout contains, so the layout
     * chosen in getItemViewType decides whether a tap opens CategoryActivity or
     * CategoryListActivity.
     */
    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        final CategoryViewHolder holder = new CategoryViewHolder(itemView);
        if (holder.lastItemContainer != null) {
            holder.lastItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at creation, because
                    // holders are reused; NO_POSITION means the row is being removed or not yet
                    // laid out.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        if (fragment.getContext() != null) {
                            Category item = categories.get(position);
                            Intent intent = new Intent(fragment.getContext(), CategoryListActivity.class);
                            intent.putExtra("PAGE_ID", item.getPageId());
                            fragment.startActivity(intent);
                        }
                    }
                }
            });
        }
        if (holder.itemContainer != null) {
            holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        openCategory(position);
                    }
                }
            });
        }
        if (holder.oneItemCard != null) {
            holder.oneItemCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        openCategory(position);
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CategoryViewHolder) holder, position);
    }

    public void bindItem(CategoryViewHolder holder, int position) {
        Category item = categories.get(position);
        if (holder.imageView != null) {
            // Glide loads the resolved URL straight into the image view, so binding a reused
            // holder replaces any earlier request for that view.
            String url = MusicPlayerUtil.resolveUrl(item.getPicture(), item.getPictureLink());
            requestManager
                    .load(url)
                    .into(holder.imageView);
        }
        // -1922 means no custom color is set
        if (holder.typeTextView != null) {
            holder.typeTextView.setText(item.getName());
            if (item.getTextColor() != -1922) {
                holder.typeTextView.setTextColor(item.getTextColor());
            }
        }
        // The mask colour tints both the mask image and, in the single-item layout, the card
        // background; with the no-colour value both views are left untouched.
        if (item.getMaskColor() != -1922) {
            if (holder.maskImageView != null) {
                holder.maskImageView.setBackgroundColor(item.getMaskColor());
            }
            if (holder.oneItemCard != null) {
                holder.oneItemCard.setCardBackgroundColor(item.getMaskColor());
            }
        }
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    @Override
    public int getItemViewType(int position) {
        // Worked cases for the card layouts: 1 category gives the single-item card; 2 to 9 give
        // the normal card for every row; with 12 categories rows 0 to 10 get the normal card and
        // row 11 the last-item card.
        if (layoutType == 1916) {
            return R.layout.scmusicplayer_category_list_item;
        } else {
            int size = categories.size();
            int sizeItem = size - 1;
            if (sizeItem == 0) {
                return R.layout.scmusicplayer_category_one_item;
            }
            if (size <= 9) {
                return R.layout.scmusicplayer_category_item;
            }
            if (sizeItem == position) {
                return R.layout.scmusicplayer_category_last_item;
            }
            return R.layout.scmusicplayer_category_item;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryViewHolder(parent, viewType);
    }

    /**
     * Changing the type does not notify the RecyclerView, so it has to be set before items are
     * bound or be followed by a refresh.
     */
    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    /**
     * Fields stay null when the inflated layout lacks the matching id, which is why binding and
     * click wiring check each one; the three cards are styled once here.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView typeTextView;
        ImageView imageView;
        ImageView maskImageView;
        CardView itemContainer;
        CardView lastItemContainer;
        CardView oneItemCard;

        private CategoryViewHolder(View itemView) {
            super(itemView);
            typeTextView = (TextView) itemView.findViewById(R.id.category_type_text_view);
            imageView = (ImageView) itemView.findViewById(R.id.category_image_view);
            maskImageView = (ImageView) itemView.findViewById(R.id.category_mask_image_view);
            itemContainer = (CardView) itemView.findViewById(R.id.container_item);
            lastItemContainer = (CardView) itemView.findViewById(R.id.container_last_Item);
            oneItemCard = (CardView) itemView.findViewById(R.id.one_item_card_view);
            applyCardStyle(itemContainer);
            applyCardStyle(lastItemContainer);
            applyCardStyle(oneItemCard);
        }
    }
}
