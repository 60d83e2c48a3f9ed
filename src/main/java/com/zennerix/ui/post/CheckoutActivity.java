/*
 * Hosts CheckoutFragment in a frame layout and passes on an optional purchase description,
 * serialized to JSON under the "features" extra.
 */
package com.zennerix.ui.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.zennerix.R;
import com.zennerix.model.PurchaseFeature;
import com.zennerix.ui.BaseActivity;

public class CheckoutActivity extends BaseActivity {

    /**
     * Features travel as a JSON string in the intent. createIntent builds the same intent for
     * callers that start it for a result.
     */
    public static void start(Context context, PurchaseFeature features) {
        Intent starter = new Intent(context, CheckoutActivity.class);
        starter.putExtra("features", features.toJson());
        context.startActivity(starter);
    }

    public static Intent createIntent(Context context, PurchaseFeature features) {
        Intent starter = new Intent(context, CheckoutActivity.class);
        starter.putExtra("features", features.toJson());
        return starter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(0xFFE6E6E6));

        getSupportActionBar().setTitle("Checkout");
        setContentView(R.layout.frame_layout);

        Fragment fragment = null;
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one with its state, instead of replacing it with a fresh one.
        if (savedInstanceState == null) {
            if (getIntent().hasExtra("features")) {
                fragment = CheckoutFragment.newInstanceWithFeatures(getIntent().getStringExtra("features"));
            } else {
                fragment = CheckoutFragment.newInstance();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's home button just closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
