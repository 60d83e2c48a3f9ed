/*
 * Collects email, password, name, gender, birth date, country, state and terms consent for a new
 * account, checks them, and posts a Register request through a retained worker fragment.
 * onCreateView binds views and fills the country spinner from stored preferences. Choosing a
 * country starts an asynchronous state load into the city spinner. The date picker callback fills
 * birthDate, which submit() requires. submit() needs workerFragment, which onActivityCreated
 * attaches. onResult receives the server reply, dismisses the progress dialog, and on success
 * returns to the parent screen.
 */
package com.zennerix.ui.loginregister;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.AgmoEnum;
import com.norrolor.DatePickerDialogFragment;
import com.norrolor.ErrorUtil;
import com.norrolor.PrefUtil;
import com.norrolor.TimeUtil;
import com.norrolor.Utils;
import com.zennerix.R;
import com.zennerix.controller.LocationController;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.Country;
import com.zennerix.model.Register;
import com.zennerix.model.State;
import com.zennerix.model.UserProfile;
import com.zennerix.ui.dialog.WebViewDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class SignUpIndividualFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
		WorkerFragment.NetworkCallback {

	private AutoCompleteTextView emailInput;
	private EditText passwordInput;
	private EditText confirmPasswordInput;
	private EditText firstNameInput;
	private Spinner genderSpinner;
	private Button dobButton;
	private Spinner countrySpinner;
	Spinner citySpinner;
	private CheckBox agreeCheckBox;
	private TextView termsView;
	private TextView policyView;
	private Button submitButton;

	/**
	 * ISO date-time string set only by onDateSet. It stays null until a valid date is picked, and
	 * that null is what makes submit() reject the form.
	 */
	private String birthDate;

	private WorkerFragment workerFragment;
	private ProgressDialog progressDialog;
	private final String workerTag = "worker_signup_individual";

	/**
	 * Clears the "must agree" error that submit() puts on the checkbox as soon as the user toggles
	 * it.
	 */
	private final CompoundButton.OnCheckedChangeListener termsCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			buttonView.setError(null);
		}
	};

	private final AdapterView.OnItemSelectedListener countryListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Country c = (Country) parent.getAdapter().getItem(position);
			// Also runs for the selection the spinner reports once its adapter is set, so states
			// for the first country load without user action.
			loadCities(c.getCountryId());
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == dobButton) {
				DatePickerDialogFragment dp;
				Calendar now = Calendar.getInstance();
				// With no date chosen yet the picker opens on today. Otherwise it reopens on the
				// stored birth date, parsed back from the ISO string that onDateSet wrote.
				if (birthDate == null) {
					dp = DatePickerDialogFragment.newToday();
				} else {
					Date date = TimeUtil.parseDate(birthDate);
					Calendar calendar = (Calendar) now.clone();
					calendar.setTime(date);
					// Arguments go day, month, year, with the month taken zero-based straight from
					// Calendar.
					dp = DatePickerDialogFragment.newInstance(
							calendar.get(Calendar.DAY_OF_MONTH),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.YEAR)
					);
				}
				// The target fragment makes the dialog deliver its result to onDateSet here.
				dp.setTargetFragment(SignUpIndividualFragment.this, 0);
				dp.show(getActivity().getSupportFragmentManager(), "date_picker_dialog");

			} else if (v == policyView) {
				WebViewDialog.newInstance(AgmoEnum.DialogType.POLICY)
						.show(getActivity().getSupportFragmentManager(), "webview_dialog");

			} else if (v == termsView) {
				WebViewDialog.newInstance(AgmoEnum.DialogType.TERMS)
						.show(getActivity().getSupportFragmentManager(), "webview_dialog");

			} else if (v == submitButton) {
				submit();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getArguments() != null
				&& getArguments().getInt("role") == AgmoEnum.RoleType.BUSINESS.code ? "Business Account" : "Individual Account");

		View view = inflater.inflate(R.layout.fragment_signup_individual, container, false);
		emailInput = (AutoCompleteTextView) view.findViewById(R.id.email);
		passwordInput = (EditText) view.findViewById(R.id.password);
		confirmPasswordInput = (EditText) view.findViewById(R.id.confirm_password);
		firstNameInput = (EditText) view.findViewById(R.id.first_name);
		genderSpinner = (Spinner) view.findViewById(R.id.gender);
		dobButton = (Button) view.findViewById(R.id.dob);
		countrySpinner = (Spinner) view.findViewById(R.id.country);
		citySpinner = (Spinner) view.findViewById(R.id.city);
		agreeCheckBox = (CheckBox) view.findViewById(R.id.agree);
		termsView = (TextView) view.findViewById(R.id.terms);
		policyView = (TextView) view.findViewById(R.id.policy);
		submitButton = (Button) view.findViewById(R.id.submit);

		dobButton.setOnClickListener(clickListener);
		policyView.setOnClickListener(clickListener);
		termsView.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
		agreeCheckBox.setOnCheckedChangeListener(termsCheckListener);

		ArrayList<Country> countries = PrefUtil.getCountries(getActivity());
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(getActivity(),
				android.R.layout.simple_spinner_item, countries);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		countrySpinner.setAdapter(adapter);
		countrySpinner.setOnItemSelectedListener(countryListener);

		emailInput.setAdapter(Utils.createEmailAdapter(getActivity()));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = getFragmentManager();
		// A worker already added under workerTag, for example after a configuration change, is
		// reused so that a pending request still reports back. A new one is added only when none
		// is found.
		workerFragment = (WorkerFragment) fm.findFragmentByTag(workerTag);

		if (workerFragment == null) {
			workerFragment = WorkerFragment.newInstance();
			workerFragment.setTargetFragment(this, 0);
			fm.beginTransaction()
					.add(workerFragment, workerTag)
					.commit();
		}
	}

	private void loadCities(final String countryId) {
		// The city spinner is emptied first, so states from the previous country cannot be
		// submitted while the new list loads.
		ArrayAdapter adapter = new ArrayAdapter(
				getActivity(),
				android.R.layout.simple_spinner_item,
				Collections.emptyList());
		citySpinner.setAdapter(adapter);

		LocationController.getStates(getActivity(), new NetworkCallback() {
			// Belongs to this single callback instance, which passes itself to the retry, so each
			// loadCities call retries at most once. After a second failure the spinner stays
			// empty.
			private boolean retried;

			@Override
			public void onCompleted(Exception e, Object result) {
				// The reply can arrive after the fragment has left its activity; the views must
				// not be touched then.
				if (getActivity() == null) return;
				List<State> states = (List) result;
				if (e != null) {
					ErrorUtil.showError(getActivity(), e);
					// retry loading the states of the same country once
					if (!retried) {
						retried = true;
						LocationController.getStates(getActivity(), this, countryId);
					}
				} else {
					ArrayAdapter adapter = new ArrayAdapter(
							getActivity(),
							android.R.layout.simple_spinner_item,
							states);
					adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
					citySpinner.setAdapter(adapter);
				}
			}
		}, countryId);
	}

	private void submit() {
		// Every check runs even after one fails, so all invalid fields show errors at once. Focus
		// ends on the last failing field among email, password and confirmation.
		boolean verify = true;
		String name = firstNameInput.getText().toString().trim();
		String email = emailInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		String confirmPassword = confirmPasswordInput.getText().toString().trim();

		if (TextUtils.isEmpty(email)) {
			verify = false;
			emailInput.setError("Field is empty");
			emailInput.requestFocus();
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			verify = false;
			emailInput.setError("Invalid email address");
			emailInput.requestFocus();
		}

		// The password checks form a chain, so only the first problem is shown. For example, a
		// 5-character password reports the length and never compares it with the confirmation.
		if (TextUtils.isEmpty(password)) {
			verify = false;
			passwordInput.setError("Field is empty");
			passwordInput.requestFocus();
		} else if (password.length() < 8) {
			verify = false;
			passwordInput.setError("Password must be at least 8 characters long");
			passwordInput.requestFocus();
		} else if (TextUtils.isEmpty(confirmPassword)) {
			verify = false;
			confirmPasswordInput.setError("Field is empty");
			confirmPasswordInput.requestFocus();
		} else if (!password.equals(confirmPassword)) {
			verify = false;
			confirmPasswordInput.setError("Password do not match");
			confirmPasswordInput.requestFocus();
		}

		if (TextUtils.isEmpty(name)) {
			verify = false;
			firstNameInput.setError("Field is empty");
		}

		if (TextUtils.isEmpty(birthDate)) {
			verify = false;
			dobButton.setError("Birth date is required");
		}

		if (!agreeCheckBox.isChecked()) {
			verify = false;
			agreeCheckBox.setError("You must agree to our Terms");
		}

		if (verify) {
			progressDialog = ProgressDialog.show(getActivity(), "", "Please wait a moment...", true, false);

			name = firstNameInput.getText().toString().trim();
			email = emailInput.getText().toString().trim();
			password = passwordInput.getText().toString().trim();
			// Spinner position 0 maps to gender code 1, so the spinner entries must follow the
			// code order.
			int gender = AgmoEnum.Gender.fromCode(genderSpinner.getSelectedItemPosition() + 1).code;
			String cid = ((Country) countrySpinner.getSelectedItem()).getCountryId();
			// The state id is sent as "" when no state is selected, for example while states are
			// still loading or after loading failed.
			String sid = citySpinner.getSelectedItem() != null ? ((State) citySpinner.getSelectedItem()).getStateId() : "";

			UserProfile profile = new UserProfile();
			profile.withName(name)
					.withGender(gender)
					.withBirthday(birthDate)
					.withCountryId(cid)
					.withStateId(sid);

			Register register = new Register();
			// The role defaults to individual when there are no arguments or no "role" key.
			register.withRole(getArguments() != null ? getArguments().getInt("role", AgmoEnum.RoleType.INDIVIDUAL.code) : AgmoEnum.RoleType.INDIVIDUAL.code)
					.withEmail(email)
					.withPassword(password)
					.withUserProfile(profile);

			// onResult uses this request code to pick the success handling.
			workerFragment.postRegister(74631, register);
		}
	}

	public static Fragment newInstance() {
		return new SignUpIndividualFragment();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar now = Calendar.getInstance();
		int currentYear = now.get(Calendar.YEAR);

		// Only calendar years are compared. In 2025, for example, any date in 2012 gives 13 and
		// passes, whatever the month or day.
		boolean ageError = currentYear - year < 13;
		if (ageError) {
			Crouton.makeText(getActivity(), "You must be at least 13 years old to sign up", Style.ALERT).show();
			dobButton.setText("");
			// A date under the age limit also clears any earlier valid choice, so submit() will
			// demand a new one.
			birthDate = null;

		} else {
			DateTime selected = new DateTime(year, month + 1, day, 0, 0, 0, 0);
			boolean isPastDate = selected.isBeforeNow();

			// A date that is not before now leaves the button and birthDate unchanged.
			if (isPastDate) {
				dobButton.setError(null);
				// The full ISO form is kept for the request and for reopening the picker; the
				// button shows the short "dd MMM yyyy" form.
				birthDate = ISODateTimeFormat.dateTime().print(selected);
				DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy");
				dobButton.setText(fmt.print(selected));
			}
		}
	}

	@Override
	public final void onResult(int requestCode, Exception e, String result) {
		// The dialog is only created by a submit() that passed validation, so it may still be null
		// here.
		if (progressDialog != null) progressDialog.dismiss();

		if (e != null) {
			ErrorUtil.showError(getActivity(), e);

		} else {
			switch (requestCode) {
				case 74631:
					Toast.makeText(getActivity(), "Account created successfully. Check your email to activate " +
							"your account.", Toast.LENGTH_SHORT).show();
					// Success leaves the sign-up screen for the parent activity declared for this
					// one.
					NavUtils.navigateUpFromSameTask(getActivity());
					break;
			}
		}
	}
}
