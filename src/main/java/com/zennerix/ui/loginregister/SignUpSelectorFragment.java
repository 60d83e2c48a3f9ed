/*
 * Lets the user choose between business and individual sign-up and sets the action bar title to
 * "Join Now". A shared click listener tells the two inflated views apart by reference and launches
 * SignUpBusinessActivity or SignUpIndividualActivity.
 */
package com.zennerix.ui.loginregister;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennerix.R;

public class SignUpSelectorFragment extends Fragment {


  private View businessButton;
  private View individualButton;

  public static Fragment newInstance() {
    return new SignUpSelectorFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Join Now");

    View fragView = inflater.inflate(R.layout.fragment_signup_selection, container, false);

    businessButton = fragView.findViewById(R.id.register_acc_business);
    individualButton = fragView.findViewById(R.id.register_acc_indv);

    businessButton.setOnClickListener(clickListener);
    individualButton.setOnClickListener(clickListener);

    return fragView;
  }

  /**
   * Compares against the references bound in onCreateView; clicks on any other view do nothing.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      if (v == businessButton) {
        SignUpBusinessActivity.launch(getActivity());

      } else if (v == individualButton) {
        SignUpIndividualActivity.launch(getActivity());
      }
    }
  };
}
