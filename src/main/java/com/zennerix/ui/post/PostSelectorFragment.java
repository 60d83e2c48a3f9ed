/*
 * Shows the two posting choices, to followers or to the public, and sets the action bar title. A
 * followers tap opens PostFollowerActivity without a group; a public tap does nothing.
 */
package com.zennerix.ui.post;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennerix.R;

public class PostSelectorFragment extends Fragment {
  private View followerOption;
  private View publicOption;

  public static Fragment newInstance() {
    return new PostSelectorFragment();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The host must be an AppCompatActivity with a support action bar; if it has none,
    // getSupportActionBar returns null and the title call fails.
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    ActionBar actionBar = activity.getSupportActionBar();
    actionBar.setTitle("Post Something");

    View root = inflater.inflate(R.layout.fragment_post_selection, container, false);
    followerOption = root.findViewById(R.id.post_follower);
    publicOption = root.findViewById(R.id.post_public);
    followerOption.setOnClickListener(clickListener);
    publicOption.setOnClickListener(clickListener);
    return root;
  }

  /**
   * Set up as a field, so it exists before onCreateView attaches it; the views are told apart by
   * reference, against the fields set in onCreateView.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (v == followerOption) {
        PostFollowerActivity.start(getActivity());
      } else if (v == publicOption) {
        //no-op
      }
    }
  };
}
