package com.branelor;

import android.content.Context;

/**
 * What each module of the app hands the app: the fragment that shows one of its pages.
 */
public abstract class ModuleDelegateBase {

    /**
     * Returns null when the page is not one of this module's.
     */
    public abstract FragmentInfo getPageFragmentInfo(Context ctx, PageInfo page);
}
