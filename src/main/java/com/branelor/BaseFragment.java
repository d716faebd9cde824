package com.branelor;

import android.support.v4.app.Fragment;

/**
 * The app's fragment base class.
 */
public class BaseFragment extends Fragment {
}
