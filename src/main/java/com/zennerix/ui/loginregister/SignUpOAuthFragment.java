/*
 * Collects the remaining profile fields for a user who arrived from an OAuth login and saves them.
 * onViewCreated parses the user JSON from the "user" argument and fills email, name and any stored
 * birthday. Picking a country reloads the city spinner with states fetched for that country. The
 * date picker reports back through onDateSet, which keeps the birth date as an ISO string and
 * shows a readable form. Submit validates the fields, builds a UserProfile and saves it with the
 * argument user's access token. On success it stores the returned user with that token, opens the
 * main screen and finishes the activity.
 */
package com.zennerix.ui.loginregister;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrolor.AgmoEnum;
import com.norrolor.AgmoUser;
import com.norrolor.DatePickerDialogFragment;
import com.norrolor.ErrorUtil;
import com.norrolor.PrefUtil;
import com.norrolor.TimeUtil;
import com.zennerix.R;
import com.zennerix.controller.AccountController;
import com.zennerix.controller.LocationController;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.Country;
import com.zennerix.model.State;
import com.zennerix.model.User;
import com.zennerix.model.UserProfile;
import com.zennerix.ui.MainActivity;
import com.zennerix.ui.dialog.WebViewDialog;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnProfileListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class SignUpOAuthFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

  private EditText     nameInput;
  private Spinner      genderSpinner;
  private TextView     birthDateView;
  Spinner              countrySpinner;
  Spinner              citySpinner;
  private CheckBox     agreeCheckBox;
  private TextView     termsView;
  private TextView     policyView;
  private TextView     emailView;
  private Button       submitButton;
  /**
   * ISO date-time string set only by onDateSet; it is null until a date passes the age check and
   * is reset to null when one fails, and submit blocks while it is empty.
   */
  private String birthDate;
  /**
   * Refreshed in onResume so it is bound to the current activity.
   */
  private SimpleFacebook simpleFacebook;

  /**
   * Callers must pass a Bundle holding a "user" JSON string, because onViewCreated reads it
   * unconditionally.
   */
  public static Fragment newInstance(Bundle args) {
    SignUpOAuthFragment fragment = new SignUpOAuthFragment();
    if (args != null) {
      fragment.setArguments(args);
    }
    return fragment;
  }

  private final CompoundButton.OnCheckedChangeListener agreeChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Clears the error that submit validation puts on the checkbox, on any toggle.
      buttonView.setError(null);
    }
  };

  /**
   *  Like country and state relationship, make spinner_city raw data change according to spinner_country.
   *
   */
  private final AdapterView.OnItemSelectedListener countryItemListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      Country selectedCountry = (Country) parent.getAdapter().getItem(position);
      final String countryId = selectedCountry.getCountryId();

      // Emptying the city list first means a state from the previously chosen country can't be
      // submitted while the request is pending; with no states loaded, submit sends an empty
      // stateId.
      citySpinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, Collections.emptyList()));
      LocationController.getStates(getActivity(), new NetworkCallback() {
        // The flag lives on this callback instance, and the retry reuses the instance, so each
        // country selection gets at most one retry.
        private boolean retried;

        @Override
        public void onCompleted(Exception e, Object result) {
          // The response can arrive after the fragment is detached; views are left alone then.
          if (getActivity() == null) return;
          List<State> stateList = (List<State>) result;
          if (e != null) {
            ErrorUtil.showError(getActivity(), e);
            citySpinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, Collections.emptyList()));
            // On the first failure the same request is issued once more with this same callback,
            // after the error is shown.
            if (!retried) {
              retried = true;
              LocationController.getStates(getActivity(), this, countryId);
            }
          } else {
            ArrayAdapter<State> cityAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, stateList);
            cityAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            citySpinner.setAdapter(cityAdapter);
          }
        }
      }, countryId);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  };

  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Clicks are routed by comparing the view against the stored references.
      if (v == birthDateView) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialogFragment newFragment;
        // With no birth date the picker opens on today; otherwise the stored ISO string is parsed
        // back so the picker reopens on the chosen date.
        if (birthDate == null) {
          newFragment = DatePickerDialogFragment.newToday();
        } else {
          Date date = TimeUtil.parseDate(birthDate);
          calendar = (Calendar) calendar.clone();
          calendar.setTime(date);
          newFragment = DatePickerDialogFragment.newInstance(
              calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        }
        // Targeting this fragment, which implements OnDateSetListener, gives the dialog a way back
        // to onDateSet.
        newFragment.setTargetFragment(SignUpOAuthFragment.this, 0);
        newFragment.show(getActivity().getSupportFragmentManager(), "date_picker_dialog");

      } else if (v == policyView) {
        WebViewDialog dialog = WebViewDialog.newInstance(AgmoEnum.DialogType.POLICY);
        dialog.show(getActivity().getSupportFragmentManager(), "webview_dialog");

      } else if (v == termsView) {
        WebViewDialog dialog = WebViewDialog.newInstance(AgmoEnum.DialogType.TERMS);
        dialog.show(getActivity().getSupportFragmentManager(), "webview_dialog");

      } else if (v == submitButton) {
        // Every check below runs even after one fails, so all errors show at once; for example, an
        // empty name with an unchecked box sets both errors.
        String firstName = nameInput.getText().toString().trim();
        String email = emailView.getText().toString().trim();

        boolean inputValidated = true;
        // The email field is filled from the user's user name and must still match the email
        // pattern.
        if (TextUtils.isEmpty(email)) {
          emailView.setError("Field is empty");
          inputValidated = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
          emailView.setError("Invalid email address");
          inputValidated = false;
        }

        if (TextUtils.isEmpty(firstName)) {
          nameInput.setError("Field is empty");
          inputValidated = false;
        }
        // Checks the birthDate field, not the view text, because the view only shows the formatted
        // date.
        if (TextUtils.isEmpty(birthDate)) {
          birthDateView.setError("Birth date is required");
          inputValidated = false;
        }
        if (!agreeCheckBox.isChecked()) {
          agreeCheckBox.setError("You must agree to our Terms");
          inputValidated = false;
        }

        if (inputValidated) {
          String name = nameInput.getText().toString().trim();
          // Spinner positions are zero-based, so position 0 looks up gender code 1.
          int gender = AgmoEnum.Gender.fromCode(genderSpinner.getSelectedItemPosition() + 1).code;
          String countryId = ((Country) countrySpinner.getSelectedItem()).getCountryId();
          // With the city list empty (just cleared, loading or failed), no item is selected and an
          // empty stateId is sent.
          String stateId = citySpinner.getSelectedItem() != null ? ((State) citySpinner.getSelectedItem()).getStateId() : "";

          UserProfile profile = new UserProfile();
          profile.withName(name).withGender(gender).withBirthday(birthDate).withCountryId(countryId).withStateId(stateId);
          // Indeterminate and not cancelable, so the user can't dismiss it while the save is
          // running.
          final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "Signing up...", true, false);
          // The save request is authorized with the access token of the user parsed from the
          // arguments.
          AccountController.saveProfile(getActivity(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
              User user = (User) result;
              if (dialog != null) dialog.dismiss();
              if (e != null) {
                ErrorUtil.showError(getActivity(), e);
              } else {
                // The access token used for the save is copied onto the user before it is stored.
                user.setAccessToken(SignUpOAuthFragment.this.user.getAccessToken());
                AgmoUser.getInstance(getActivity()).setUser(user);
                MainActivity.startMainActivity(getActivity());
                getActivity().finish();
              }
            }
          }, SignUpOAuthFragment.this.user.getAccessToken(), profile);
        }
      }
    }
  };

  /**
   * Parsed from the "user" argument in onViewCreated; its token authorizes the save and is copied
   * onto the result.
   */
  User user;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Sign Up");

    // Views are bound here, so onViewCreated, which runs afterwards, can fill them.
    View fragView = inflater.inflate(R.layout.fragment_signup_oauth, container, false);

    emailView = (TextView) fragView.findViewById(R.id.email);
    nameInput = (EditText) fragView.findViewById(R.id.first_name);
    genderSpinner = (Spinner) fragView.findViewById(R.id.gender);
    birthDateView = (TextView) fragView.findViewById(R.id.dob);
    countrySpinner = (Spinner) fragView.findViewById(R.id.country);
    citySpinner = (Spinner) fragView.findViewById(R.id.city);

    agreeCheckBox = (CheckBox) fragView.findViewById(R.id.agree);
    termsView = (TextView) fragView.findViewById(R.id.terms);
    policyView = (TextView) fragView.findViewById(R.id.policy);
    submitButton = (Button) fragView.findViewById(R.id.submit);


    birthDateView.setOnClickListener(clickListener);
    policyView.setOnClickListener(clickListener);
    termsView.setOnClickListener(clickListener);
    submitButton.setOnClickListener(clickListener);
    agreeCheckBox.setOnCheckedChangeListener(agreeChangeListener);

    // Countries come from stored preferences. When the list is non-empty, the spinner reports its
    // initial selection, which starts the first state request.
    ArrayList<Country> countryArrayList = PrefUtil.getCountries(getActivity());
    ArrayAdapter<Country> adapter =
        new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countryArrayList);
    adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    countrySpinner.setAdapter(adapter);
    countrySpinner.setOnItemSelectedListener(countryItemListener);

    // Only the failure callbacks of this profile request do anything, and both go through
    // resetCountrySelection.
    simpleFacebook = SimpleFacebook.getInstance(getActivity());

    simpleFacebook.getProfile(new OnProfileListener() {
      @Override
      public void onComplete(Object response) {
      }

      @Override
      public void onThinking() {

      }

      @Override
      public void onException(Throwable throwable) {
        resetCountrySelection();
      }

      @Override
      public void onFail(String reason) {
        resetCountrySelection();
      }

      private void resetCountrySelection() {
        // No country code is available here, so the lookup below never runs.
        String countryCode = null;
        if (!TextUtils.isEmpty(countryCode)) {
          countryCode = countryCode.toUpperCase(Locale.US);
          ArrayAdapter<Country> adapter = (ArrayAdapter<Country>) countrySpinner.getAdapter();
          // Scans from the end and selects the first country whose upper-cased name equals the
          // code.
          for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (countryCode.equals(adapter.getItem(i).getName().toUpperCase(Locale.US))) {
              countrySpinner.setSelection(i, true);
              break;
            }
          }
        }
      }
    });

    return fragView;
  }

  /**
   * Routing a stored birthday through onDateSet applies the same age check, storage format and
   * display as a date picked by hand.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    String userString = getArguments().getString("user");
    user = User.fromJson(userString);
    UserProfile userProfile = user.getUserProfile();
    emailView.setText(user.getUserName());
    nameInput.setText(userProfile.getName());
    String birthDay = userProfile.getBirthday();
    if (!TextUtils.isEmpty(birthDay)) {
      Date date = TimeUtil.parseDate(birthDay);
      if (date != null) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar months are zero-based, as onDateSet expects; the null view is never read there.
        onDateSet(null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    simpleFacebook = SimpleFacebook.getInstance(getActivity());
  }

  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    // Example: if the selected year is 12 below the current year, the difference 12 is under 13,
    // so the date is rejected and any earlier choice is cleared.
    Calendar currentDate = Calendar.getInstance();

    int currentYear = currentDate.get(Calendar.YEAR);
    int selectedYear = year;

    if (currentYear - selectedYear < 13) {
      // Only the years are compared, so the age check is approximate.
      Crouton.makeText(getActivity(), "You must be at least 13 years old to sign up", Style.ALERT).show();
      birthDateView.setText("");
      birthDate = null;
    } else {
      // DatePicker months run 0 to 11 while Joda months run 1 to 12, hence the +1; the time is
      // midnight in the default zone.
      DateTime dateTime = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0, 0);
      if (dateTime.isBeforeNow()) {
        birthDateView.setError(null);
        // The full ISO date-time with offset is what submit sends and what the picker parses when
        // reopened.
        birthDate = ISODateTimeFormat.dateTime().print(dateTime);
        // Display form: two-digit day, abbreviated month name, four-digit year.
        DateTimeFormatter outputFormatter = DateTimeFormat.forPattern("dd MMM yyyy");
        birthDateView.setText(outputFormatter.print(dateTime));
      }
    }
  }

}
