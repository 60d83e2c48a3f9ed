package com.zennerix.ui.post;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

/**
 * Activity hosting {@link ChoicesWriteFragment}.
 */
public class ChoicesWriteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A white window background is set before the content view.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        setContentView(R.layout.frame_layout);

        // A new fragment is added only on first creation; after recreation the restored one is kept.
        if (savedInstanceState == null) {
            Fragment fragment = ChoicesWriteFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }


}
