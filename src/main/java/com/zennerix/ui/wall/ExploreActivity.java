/*
 * Shows explore results in a white-backed activity titled "Results" whose single container holds
 * an ExploreFragment. start launches it from any context. The fragment is added only on first
 * creation, because after recreation the fragment manager restores the existing one, and adding
 * again would stack a duplicate.
 */
package com.zennerix.ui.wall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

public class ExploreActivity extends BaseActivity {
    public static void start(Context context){
        Intent intent = new Intent(context, ExploreActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getSupportActionBar().setTitle("Results");

        setContentView(R.layout.frame_layout);

        if(savedInstanceState == null){
            Fragment fragment = ExploreFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }
}
