package com.branelor.modules.scmusicplayer.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;

import com.branelor.AppConfig;
import com.branelor.modules.scmusicplayer.R;

/**
 * Keys, file names and addresses of a music page, and small view and device helpers.
 */
public class MusicPlayerUtil {

    /**
     * A page's favourites key: ownerId_appId_pageId.
     */
    public static String cacheKey(String pageId) {
        AppConfig config = AppConfig.getInstance();
        return config.getOwnerId() + "_" + config.getAppId() + "_" + pageId;
    }

    /**
     * The name of the page's JSON resource.
     */
    public static String jsonFileName(String pageId) {
        return pageId + ".json";
    }

    /**
     * A picture: the local resource when the page names one, else the link.
     */
    public static String resolveUrl(String name, String link) {
        if (name != null && !name.isEmpty()) {
            return AppConfig.getInstance().getResourceUrl(name);
        }
        return link;
    }

    /**
     * A track's media: "file://" + name for a downloaded track, else the stream link.
     */
    public static String resolveFallbackUrl(String name, String link) {
        if (name != null && !name.isEmpty()) {
            return "file://" + name;
        }
        return link;
    }

    /**
     * Keeps the list's last rows above the player sheet: bottom padding of peekHeight while the
     * sheet shows, none while it is hidden.
     */
    public static void applyBottomPadding(RecyclerView recyclerView, int sheetState, int peekHeight) {
        if (recyclerView != null) {
            int bottom = sheetState == BottomSheetBehavior.STATE_HIDDEN ? 0 : peekHeight;
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), bottom);
        }
    }

    public static boolean isPreviewer(Resources resources) {
        return resources.getBoolean(R.bool.scmusicplayer_is_previewer);
    }

    public static boolean isOffline(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }
}
