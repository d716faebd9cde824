package com.branelor;

import android.os.Bundle;

/**
 * The fragment class and arguments that the app instantiates for a page.
 */
public class FragmentInfo {

    private final String className;
    private final Bundle args;

    public FragmentInfo(String className, Bundle args) {
        this.className = className;
        this.args = args;
    }

    public String getClassName() {
        return className;
    }

    public Bundle getArgs() {
        return args;
    }
}
