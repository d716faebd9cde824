package com.branelor;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's activity base class.
 */
public class BaseActivity extends AppCompatActivity {
}
