/*
 * Builds the fragment for a page: only pages of module "SCMusicPlayer" with skin
 * "modernmusicplayer" get a HomeFragment, carrying the page id as an argument, and every other
 * page, including other skins, yields null.
 */
package com.branelor.modules.scmusicplayer;

import android.content.Context;
import android.os.Bundle;

import com.branelor.FragmentInfo;
import com.branelor.ModuleDelegateBase;
import com.branelor.PageInfo;
import com.branelor.modules.scmusicplayer.home.HomeFragment;

public class ModuleDelegate extends ModuleDelegateBase {


    @Override
    public FragmentInfo getPageFragmentInfo(Context ctx, PageInfo page) {
        if ("SCMusicPlayer".equals(page.getModuleName())) {
            if ("modernmusicplayer".equals(page.getSkin())) {
                Bundle args = new Bundle();
                args.putString("KEY_ARGUMENTS_PAGE_ID", page.getId());
                return new FragmentInfo(HomeFragment.class.getName(), args);
            }
        }
        return null;
    }


}
