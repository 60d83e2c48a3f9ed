/*
 * Opens the detail screen for one post. The start helpers build an intent carrying "post_id",
 * "choice_id" (null when start is used) and "show_kb". onCreate passes those extras unchanged to a
 * HappeningDetailFragment as its arguments, adding the fragment only on first creation so a
 * restored one is not duplicated. The Up button is forwarded to that fragment.
 */
package com.zennerix.ui.wall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

public class HappeningDetailActivity extends BaseActivity {


    public static void start(Context context, String postId, boolean showKbFirst){
        startWithChoice(context, postId, null, showKbFirst);
    }

    public static void startWithChoice(Context context, String postId, String choiceId, boolean showKbFirst){
        Intent intent = createIntent(context, postId, choiceId, showKbFirst);
        context.startActivity(intent);
    }

    /**
     * Other screens can use the returned intent directly, for example to wrap it before launching.
     */
    public static Intent createIntent(Context context, String postId, String choiceId, boolean showKbFirst){
        Intent intent = new Intent(context, HappeningDetailActivity.class);
        intent.putExtra("post_id", postId);
        intent.putExtra("choice_id", choiceId);
        intent.putExtra("show_kb", showKbFirst);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        if(savedInstanceState == null){
            Fragment fragment = HappeningDetailFragment.newInstance();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case android.R.id.home:
                // the fragment's onOptionsItemSelected handles this
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
                // Relies on onCreate having placed the fragment in the container, and returns
                // whatever the fragment's handler reports.
                return f.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }
}
