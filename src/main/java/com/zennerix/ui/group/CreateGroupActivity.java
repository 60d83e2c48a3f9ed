/*
 * Opens a screen that hosts CreateGroupFragment in a plain frame layout on a fixed background
 * colour, and start is its entry point.
 */
package com.zennerix.ui.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

public class CreateGroupActivity extends BaseActivity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, CreateGroupActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(0xffe6e6e6));

        setContentView(R.layout.frame_layout);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation to avoid a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = CreateGroupFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }
}
