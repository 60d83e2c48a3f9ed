/*
 * Shows the settings screen: newIntent packs a minCre value into the launch Intent, and onCreate
 * passes it on to a SettingsFragment placed in the container. The up arrow finishes the activity.
 */
package com.zennerix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.zennerix.R;

public class SettingsActivity extends BaseActivity {

    public static Intent newIntent(Context context, int minCre) {
        Intent i = new Intent(context, SettingsActivity.class);

        // onCreate reads this extra back with a default of -1 when the Intent lacks it.
        i.putExtra("min_cre", minCre);

        return i;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation, which avoids stacking duplicates.
        if (savedInstanceState == null) {
            Intent i = getIntent();

            Fragment f = SettingsFragment.newInstance(i.getIntExtra("min_cre", -1));

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, f)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
