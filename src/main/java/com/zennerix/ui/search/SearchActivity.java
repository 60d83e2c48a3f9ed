/*
 * Opens the search screen, placing a new SearchFragment in the container on first creation only.
 */
package com.zennerix.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

/**
 * Hosts SearchFragment.
 */
public class SearchActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SearchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);
        // After recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            Fragment fragment = SearchFragment.newInstance();
            // replace, not add, so the container holds only this fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
