package com.branelor.modules.scmusicplayer;

import com.branelor.modules.scmusicplayer.model.Category;
import com.branelor.modules.scmusicplayer.model.MutableMediaMetadata;

import java.util.ArrayList;

/**
 * View contract for the category screen: loading, now playing, categories and errors.
 */
public interface CategoryView {

    void showLoading();

    void showNowPlaying(MutableMediaMetadata nowPlaying);

    void showCategories(ArrayList<Category> categories);

    void showError(int code);

}
