/*
 * Signs a user in with e-mail and password. The nested fragment validates the form, shows a
 * blocking progress dialog and hands the login body to a WorkerFragment kept under a fixed tag.
 * The worker calls back onResult with the request code, any exception and the response text. On
 * success the parsed user is stored in AgmoUser, the password-login flag is set, the main screen
 * restarts and this activity finishes. On failure the dialog closes and the error is shown.
 */
package com.zennerix.ui.loginregister;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.norrolor.AgmoUser;
import com.norrolor.ErrorUtil;
import com.norrolor.PrefUtil;
import com.norrolor.URLConst;
import com.norrolor.Utils;
import com.zennerix.R;
import com.zennerix.model.Login;
import com.zennerix.model.User;
import com.zennerix.ui.BaseActivity;
import com.zennerix.ui.MainActivity;

/**
 * E-mail sign-in. The form lives in SignInFragment, which sends the login through a retained
 * WorkerFragment and gets the answer back in onResult.
 */
public class SignInActivity extends BaseActivity {

  public static void launch(Activity activity) {
    activity.startActivity(new Intent(activity, SignInActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    setContentView(R.layout.frame_layout);

    // On recreation the fragment manager restores the existing fragment, so a new one is added
    // only on first launch.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().replace(R.id.container, new SignInFragment()).commit();
    }
  }

  /**
   * Static, so the system can recreate the fragment without an instance of the outer activity.
   */
  public static class SignInFragment extends Fragment implements WorkerFragment.NetworkCallback {

    /**
     * The fixed tag lets a recreated fragment find the worker added earlier instead of adding a
     * second one.
     */
    private static final String workerTag = "worker_sign_in";
    /**
     * Sent with the request and compared in onResult, so only the login reply is acted on.
     */
    private static final int REQUEST_LOGIN = 3751;

    private AutoCompleteTextView emailInput;
    private EditText passwordInput;
    private View signInButton;
    private WorkerFragment workerFragment;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.activity_sign_in, container, false);
      emailInput = (AutoCompleteTextView) view.findViewById(R.id.email);
      passwordInput = (EditText) view.findViewById(R.id.password);
      signInButton = view.findViewById(R.id.sign_in);

      emailInput.setAdapter(Utils.createEmailAdapter(getActivity()));
      signInButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          submit();
        }
      });
      return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      FragmentManager fm = getFragmentManager();
      // The target is set in both branches because after recreation this fragment is a new
      // instance, and the worker must report to it rather than to the old one.
      workerFragment = (WorkerFragment) fm.findFragmentByTag(workerTag);
      if (workerFragment == null) {
        workerFragment = WorkerFragment.newInstance();
        workerFragment.setTargetFragment(this, 0);
        fm.beginTransaction().add(workerFragment, workerTag).commit();
      } else {
        workerFragment.setTargetFragment(this, 0);
      }
    }

    private void submit() {
      boolean verify = true;
      String email = emailInput.getText().toString().trim();
      // The password has surrounding spaces trimmed, like the e-mail, before it is checked and
      // sent.
      String password = passwordInput.getText().toString().trim();

      // The fields are checked independently, so both errors can show at once. The password check
      // runs last, so when both fail the focus ends on the password field: an empty e-mail and an
      // empty password set two errors and focus the password.
      if (TextUtils.isEmpty(email)) {
        verify = false;
        emailInput.setError("Field is empty");
        emailInput.requestFocus();
      } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        verify = false;
        emailInput.setError("Invalid email address");
        emailInput.requestFocus();
      }

      if (TextUtils.isEmpty(password)) {
        verify = false;
        passwordInput.setError("Field is empty");
        passwordInput.requestFocus();
      }

      if (verify) {
        // Indeterminate and not cancelable, so the user cannot close it; it is dismissed in
        // onResult.
        progressDialog = ProgressDialog.show(getActivity(), "", "Please wait a moment...", true, false);
        Login login = new Login(getActivity()).withEmail(email).withPassword(password);
        workerFragment.postBody(REQUEST_LOGIN, URLConst.getLoginEmailUrl(), login.toString());
      }
    }

    @Override
    public final void onResult(int requestCode, Exception e, String result) {
      // Guarded because a fragment recreated while the request was running holds no dialog
      // reference.
      if (progressDialog != null) progressDialog.dismiss();

      if (e != null) {
        // Shows the server's message for an AgmoError, else the default text.
        ErrorUtil.showError(getActivity(), e);

      } else if (requestCode == REQUEST_LOGIN) {
        // The user parsed from the response is stored before the main screen starts.
        User user = User.fromJson(result);
        AgmoUser.getInstance(getActivity()).setUser(user);
        PrefUtil.setPasswdLogin(getActivity(), true);
        // Clears the task, so back from the main screen does not return to the welcome screens.
        MainActivity.restartMainActivity(getActivity());
        getActivity().finish();
      }
    }
  }
}
