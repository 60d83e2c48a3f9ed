/*
 * Entry screen offering Facebook sign-in, email sign-in, sign-up and a support email link. Its
 * buttons stay hidden and unwired until the image slide-up animation ends. Any Facebook session
 * open when the view is created is logged out. A Facebook login then fetches the profile and posts
 * an OAuth login body through a WorkerFragment found by tag, which answers through onResult. A
 * user whose create and last-update dates match goes to SignUpOAuthActivity; any other user is
 * stored and taken to the main screen.
 */
package com.zennerix.ui.loginregister;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.norrolor.AgmoEnum;
import com.norrolor.AgmoUser;
import com.norrolor.BaseFbLogoutListener;
import com.norrolor.ErrorUtil;
import com.norrolor.URLConst;
import com.zennerix.R;
import com.zennerix.model.OAuthLogin;
import com.zennerix.model.User;
import com.zennerix.ui.MainActivity;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class WelcomeFragment extends Fragment implements WorkerFragment.NetworkCallback {

  private View            fbSignInButton;
  private View            signInButton;
  private View            signUpButton;
  private View            forgotPwButton;
  private View            imageView;
  /**
   * Lets onActivityCreated find the worker that already exists after recreation instead of adding
   * a second one.
   */
  private static final String workerTag = "worker_welcome";
  private WorkerFragment      workerFragment;
  private SimpleFacebook      simpleFacebook;

  public WelcomeFragment() {
  }

  public static Fragment newInstance() {
    return new WelcomeFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Hide action bar.
    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

    View fragView = inflater.inflate(R.layout.fragment_welcome, container, false);

    imageView = fragView.findViewById(R.id.image);
    fbSignInButton = fragView.findViewById(R.id.fb_sign_in);
    signInButton = fragView.findViewById(R.id.sign_in);
    signUpButton = fragView.findViewById(R.id.sign_up);
    forgotPwButton = fragView.findViewById(R.id.forgot_pw);

    // INVISIBLE keeps the buttons' layout space, so nothing shifts when they appear.
    fbSignInButton.setVisibility(View.INVISIBLE);
    signInButton.setVisibility(View.INVISIBLE);
    signUpButton.setVisibility(View.INVISIBLE);
    forgotPwButton.setVisibility(View.INVISIBLE);

    simpleFacebook = SimpleFacebook.getInstance(getActivity());
    // Logging out here means the Facebook button always starts a fresh login.
    if (simpleFacebook.isLogin()) {
      simpleFacebook.logout(new BaseFbLogoutListener());
    }
    return fragView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
    slideUp.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) { // After slide up we need to show all button
        fbSignInButton.setVisibility(View.VISIBLE);
        signInButton.setVisibility(View.VISIBLE);
        signUpButton.setVisibility(View.VISIBLE);
        forgotPwButton.setVisibility(View.VISIBLE);

        // Listeners are attached only once the animation ends, so the buttons can't act before
        // they are shown.
        fbSignInButton.setOnClickListener(clickListener);
        signInButton.setOnClickListener(clickListener);
        signUpButton.setOnClickListener(clickListener);
        forgotPwButton.setOnClickListener(clickListener);
      }
    });
    imageView.startAnimation(slideUp);
  }

  @Override
  public void onResume() {
    super.onResume();
    simpleFacebook = SimpleFacebook.getInstance(getActivity());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // The worker is found by tag or created, and in both cases its target is set to this instance
    // so results reach the current fragment.
    super.onActivityCreated(savedInstanceState);
    FragmentManager fm = getFragmentManager();
    workerFragment = (WorkerFragment) fm.findFragmentByTag(workerTag);
    if (workerFragment == null) {
      workerFragment = WorkerFragment.newInstance();
      workerFragment.setTargetFragment(this, 0);
      fm.beginTransaction().add(workerFragment, workerTag).commit();
    } else {
      workerFragment.setTargetFragment(this, 0);
    }
  }

  private final View.OnClickListener clickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (v == fbSignInButton) {
        // Completes only because WelcomeActivity forwards activity results to SimpleFacebook.
        simpleFacebook.login(loginListener);

      } else if (v == signInButton) {
        SignInActivity.launch(getActivity());

      } else if (v == signUpButton) {
        SignUpSelectorActivity.launch(getActivity());

      } else if (v == forgotPwButton) {
        Uri uri = Uri.fromParts("mailto", "support@mail.example", null);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Trouble Signing In");
        // Without an app that handles mailto, the tap does nothing.
        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
          startActivity(emailIntent);
        }
      }
    }
  };

  private final OnLoginListener loginListener = new OnLoginListener() {
    @Override
    public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
      simpleFacebook.getProfile(new OnProfileListener() {
        // Created in onThinking and dismissed on every outcome; the null checks cover outcomes
        // reached without it.
        private ProgressDialog progressDialog;

        @Override
        public void onComplete(Object response) {
          Profile profile = (Profile) response;
          if (progressDialog != null) progressDialog.dismiss();

          // The body combines the Facebook type code, the Facebook token and the profile id;
          // action 5456 is matched in onResult to route the response.
          OAuthLogin oAuthLogin = new OAuthLogin(getActivity());
          oAuthLogin.withOAuthType(AgmoEnum.OAuthType.FACEBOOK.code)
              .withOAuthToken(simpleFacebook.getAccessToken().getToken()).withOAuthId(profile.getId());
          workerFragment.postBody(5456, URLConst.getLoginOAuthUrl(), oAuthLogin.toString());
        }

        @Override
        public void onThinking() {
          progressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
        }

        @Override
        public void onException(Throwable throwable) {
          if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        public void onFail(String reason) {
          if (progressDialog != null) progressDialog.dismiss();
        }
      });
    }

    @Override
    public void onException(Throwable throwable) {
      // Falls back to a fixed message when the throwable carries none.
      String errorMsg = throwable.getMessage();
      if (TextUtils.isEmpty(errorMsg)) {
        errorMsg = "Unexpected Facebook Error";
      }
      Crouton.makeText(getActivity(), errorMsg, Style.ALERT).show();
      // Each login failure path logs out, so the next tap starts clean.
      simpleFacebook.logout(new BaseFbLogoutListener());
    }

    @Override
    public void onFail(String reason) {
      simpleFacebook.logout(new BaseFbLogoutListener());
    }

    @Override
    public void onCancel() {
      simpleFacebook.logout(new BaseFbLogoutListener());
    }
  };

  @Override
  public final void onResult(int action, Exception e, String result) {
    // Errors are shown at R.id.anchor; for the OAuth login action the Facebook session is also
    // closed.
    if (e != null) {
      e.printStackTrace();
      ErrorUtil.showError(getActivity(), e, R.id.anchor);

      if (action == 5456) {
        simpleFacebook.logout(new BaseFbLogoutListener());
      }

    } else {
      switch (action) {
        case 5456:
          User user = User.fromJson(result);
          // Equal create and last-update dates are taken as a new account that still needs its
          // profile completed.
          if (user.getCreateDate().equals(user.getLastUpdateDate())) {
            SignUpOAuthActivity.start(getActivity(), user);
          } else {
            AgmoUser.getInstance(getActivity()).setUser(user);
            MainActivity.startMainActivity(getActivity());
            // Finishing removes the welcome screen, so back from the main screen doesn't return to
            // it.
            getActivity().finish();
          }
          break;
      }
    }
  }

}
