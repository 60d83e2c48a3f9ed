/*
 * Edit form for the signed-in user's profile, with Done and Cancel buttons placed in the action
 * bar. onViewCreated fills the fields from the cached user and shows either the individual rows
 * (name, gender, birth date) or the business rows (company name, registration number, contact),
 * hiding the sign-in block unless the user logged in with a password. Picking a country runs
 * loadStates, which fetches that country's states and reselects the saved one. Done runs
 * isFormValid and then submitProfile, which starts a photo upload if a new photo was picked, sends
 * the profile, stores the returned user and finishes the activity. The birthday string is shared
 * by the date picker, validation and submission.
 */
package com.zennerix.ui.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.AgmoEnum;
import com.norrolor.AgmoUser;
import com.norrolor.DatePickerDialogFragment;
import com.norrolor.ErrorUtil;
import com.norrolor.PhotoPickerHelper;
import com.norrolor.PrefUtil;
import com.norrolor.TimeUtil;
import com.norrolor.Utils;
import com.norrolor.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.controller.AccountController;
import com.zennerix.controller.LocationController;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.Country;
import com.zennerix.model.State;
import com.zennerix.model.User;
import com.zennerix.model.UserProfile;
import com.zennerix.services.UploadProfilePicService;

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

/**
 * Also receives picked dates from the picker dialog, as its target fragment, and photo results
 * from PhotoPickerHelper through the two implemented interfaces.
 */
public class EditProfileFragment extends Fragment implements
        DatePickerDialog.OnDateSetListener, PhotoPickerHelper.onPhotoSelected {
    private CircularImageView avatarView;

    EditText tagLineField;
    private View signInText;
    private View signInSeparator;
    private View signInTable;
    private TextView emailText;
    private ImageButton editButton;
    private TextView personalText;
    private View nameRow;
    EditText firstNameField;
    private View genderRow;
    Spinner genderSpinner;
    private View dobRow;
    Button dobButton;
    private View businessNameRow;
    EditText businessNameField;
    private View regNoRow;
    EditText businessRegNoField;
    Spinner countrySpinner;
    /**
     * Filled by loadStates; submitProfile reads its selected State and sends an empty id when
     * nothing is selected.
     */
    Spinner citySpinner;    // It's State

    private TextView empText;
    private View empSeparator;
    private TableLayout empTable;
    EditText empNameField;
    EditText empEmailField;

    private final int requestCode = 13;
    /**
     * Set only by onPhotoPicked; when non-null, submitProfile uploads the image it points to
     * alongside the profile save.
     */
    Uri photoUri;
    private PhotoPickerHelper photoPicker;

    /**
     * ISO date-time text of the chosen birth date: seeded from the profile in onViewCreated,
     * replaced by onDateSet, parsed by the date button click and by isFormValid, and sent
     * unchanged by submitProfile.
     */
    String birthday;
    /**
     * Held on the fragment so that the change-password callback can dismiss the dialog it opened.
     */
    ProgressDialog progressDialog;

    public static Fragment newInstance() {
        return new EditProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // ActionBar view
        android.support.v7.app.ActionBar bar = getActionBarCompat();
        // Inflated with the action bar's themed context so the Done/Cancel view takes the bar's
        // theme; no parent is given because setCustomView supplies the layout params below.
        View customActionBar = ((LayoutInflater) bar.getThemedContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.actionbar_custom_view_done_cancel, null);
        // "Done" button
        View doneBtn = customActionBar.findViewById(R.id.actionbar_done);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation marks every bad field, and only a fully valid form is submitted;
                // submitProfile closes the activity itself when the save succeeds.
                if (isFormValid(EditProfileFragment.this)) {
                    submitProfile(EditProfileFragment.this);
                }
            }
        });
        // "Cancel" button
        View cancelBtn = customActionBar.findViewById(R.id.actionbar_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving, so nothing typed here reaches the cached user.
                getActivity().finish();
            }
        });
        // Set to ActionBar
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_TITLE);
        bar.setCustomView(customActionBar, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        bar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.ab_solid_pollbook_grey));
        // The mask passed to setDisplayOptions above turns the custom view on and the title off,
        // so the bar shows only Done and Cancel.
        bar.setDisplayHomeAsUpEnabled(false);

        // Content views
        View rootView = inflater.inflate(R.layout.fragment_edit_profile,
                container, false);
        // contentLayout is declared further down, beside clickListener; taps on this outer layout
        // open the photo picker just as taps on the avatar do.
        contentLayout = rootView.findViewById(R.id.LinearLayout1);
        avatarView = (CircularImageView) rootView.findViewById(R.id.image);
        tagLineField = (EditText) rootView.findViewById(R.id.tagline);
        signInText = rootView.findViewById(R.id.sign_in_text);
        signInSeparator = rootView.findViewById(R.id.sign_in_separator);
        signInTable = rootView.findViewById(R.id.sign_in_table);
        emailText = (TextView) rootView.findViewById(R.id.email);
        editButton = (ImageButton) rootView.findViewById(R.id.edit);
        personalText = (TextView) rootView.findViewById(R.id.personal_text);
        nameRow = rootView.findViewById(R.id.name_row);
        firstNameField = (EditText) rootView.findViewById(R.id.first_name);
        genderRow = rootView.findViewById(R.id.gender_row);
        genderSpinner = (Spinner) rootView.findViewById(R.id.gender);
        dobRow = rootView.findViewById(R.id.dob_row);
        dobButton = (Button) rootView.findViewById(R.id.dob);
        businessNameRow = rootView.findViewById(R.id.business_name_row);
        businessNameField = (EditText) rootView
                .findViewById(R.id.business_name);
        regNoRow = rootView.findViewById(R.id.regNo_row);
        businessRegNoField = (EditText) rootView
                .findViewById(R.id.business_reg_no);
        countrySpinner = (Spinner) rootView.findViewById(R.id.country);
        citySpinner = (Spinner) rootView.findViewById(R.id.city);
        empText = (TextView) rootView.findViewById(R.id.emp_text);
        empSeparator = rootView.findViewById(R.id.emp_separator);
        empTable = (TableLayout) rootView.findViewById(R.id.emp_table);
        empNameField = (EditText) rootView.findViewById(R.id.emp_name);
        empEmailField = (EditText) rootView.findViewById(R.id.emp_email);

        // The helper is fetched again in onResume, and onActivityResult asks getInstance afresh
        // instead of using this field.
        photoPicker = PhotoPickerHelper.getInstance(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // "Picture" field
        User user = AgmoUser.getInstance(getActivity()).getUser();
        UserProfile profile = user.getUserProfile();
        // With no stored photo URL, the avatar keeps its layout default.
        if (!TextUtils.isEmpty(profile.getPhotoUrl())) {
            ImageLoader.getInstance().displayImage(profile.getPhotoUrl(), avatarView);
        }
        contentLayout.setOnClickListener(clickListener);
        avatarView.setOnCircularClickListener(avatarClickListener);
        // "Tagline" field
        tagLineField.setText(profile.getTagLine());
        // "Email" field
        if (PrefUtil.isPasswdLogin(getActivity())) {
            emailText.setText(user.getUserName());
            editButton.setOnClickListener(clickListener);
        } else {
            signInText.setVisibility(View.GONE);
            signInSeparator.setVisibility(View.GONE);
            signInTable.setVisibility(View.GONE);
        }
        // "Name" field, "Gender" field
        if (user.getRole() == AgmoEnum.RoleType.BUSINESS.code) {
            personalText.setText("COMPANY INFO");
            businessRegNoField.setText(profile.getRegistrationNumber());
            businessNameField.setText(profile.getName());
            empNameField.setText(profile.getContactName());
            empEmailField.setText(profile.getContactEmail());
            nameRow.setVisibility(View.GONE);
            genderRow.setVisibility(View.GONE);
            dobRow.setVisibility(View.GONE);
        } else {
            firstNameField.setText(profile.getName());
            // Stored gender codes start at 1 while spinner positions start at 0, hence the minus
            // one; submitProfile adds it back, so code 2 shows as position 1 and is saved as 2
            // again.
            genderSpinner.setSelection(user.getUserProfile().getGender() - 1,
                    true);
            birthday = profile.getBirthday();
            Date dob = TimeUtil.parseDate(birthday);
            DateTimeFormatter formatter = DateTimeFormat
                    .forPattern("dd MMM yyyy");
            // The button shows the day, the short month name and the four-digit year, while the
            // birthday field keeps the ISO text.
            dobButton.setText(formatter.print(dob.getTime()));
            dobButton.setOnClickListener(clickListener);
            // When no birthday was stored, the field takes the ISO text of the date
            // TimeUtil.parseDate returned, so isFormValid and submitProfile then see a non-empty
            // value.
            if (TextUtils.isEmpty(birthday)) {
                birthday = ISODateTimeFormat.dateTime().print(dob.getTime());
            }
            businessNameRow.setVisibility(View.GONE);
            regNoRow.setVisibility(View.GONE);
            empText.setVisibility(View.GONE);
            empSeparator.setVisibility(View.GONE);
            empTable.setVisibility(View.GONE);
        }
        // "Country" field
        ArrayList<Country> countries = PrefUtil.getCountries(getActivity());
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(getActivity(),
                android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        countrySpinner.setAdapter(adapter);
        // Attaching the listener before selectCountry lets the resulting selection load the states
        // for the saved country.
        countrySpinner.setOnItemSelectedListener(countrySelectedListener);
        // If the stored country id is empty or not in the list, the spinner keeps its default
        // position.
        selectCountry(profile.getCountryId());

    }

    private View contentLayout;
    /**
     * One listener serves the content layout, the date button and the edit button, told apart by
     * view identity; any other view does nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == contentLayout) {
                photoPicker.showSelectionDialog();
            } else if (v == dobButton) {
                // The picker opens on the current birthday; Calendar's zero-based month is passed
                // on unchanged.
                Date dob = TimeUtil.parseDate(birthday);
                Calendar cal = Calendar.getInstance();
                cal.setTime(dob);

                DatePickerDialogFragment dialog = DatePickerDialogFragment
                        .newInstance(cal.get(Calendar.DAY_OF_MONTH),
                                cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                // Setting this fragment as the target lets the chosen date come back through
                // onDateSet.
                dialog.setTargetFragment(EditProfileFragment.this, 0);
                dialog.show(getActivity().getSupportFragmentManager(),
                        "date_picker_dialog");
            } else if (v == editButton) {

                showChangePasswordDialog(EditProfileFragment.this);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the helper reference each time the fragment returns to the foreground.
        photoPicker = PhotoPickerHelper.getInstance(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, is handed to the photo helper before the
        // superclass sees it.
        PhotoPickerHelper.getInstance(this)
                .onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private final CircularImageView.onCircularClickListener avatarClickListener = new CircularImageView.onCircularClickListener() {
        @Override
        public final void onCircularClick(View v) {
            photoPicker.showSelectionDialog();
        }
    };

    private ActionBar getActionBarCompat() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Each new country selection reloads the state list for that country's id.
     */
    private final AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            Country country = (Country) parent.getAdapter().getItem(position);
            loadStates(EditProfileFragment.this, country.getCountryId());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    @Override
    public final void onPhotoPicked(Intent data) {
        // Only the URI is kept and previewed here; the upload waits until submitProfile.
        photoUri = data.getData();
        ImageLoader.getInstance().displayImage(photoUri.toString(), avatarView);
    }

    @Override
    public final void onPhotoCancelled() {
        // do nothing
    }

    /**
     * Scans from the last item down and stops at the first match, so with duplicate ids the later
     * entry wins; an empty id leaves the selection alone.
     */
    private void selectCountry(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) countrySpinner
                .getAdapter();
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            Country country = (Country) adapter.getItem(i);
            if (id.equals(country.getCountryId())) {
                // Passing false turns off the selection animation.
                countrySpinner.setSelection(i, false);
                break;
            }
        }
    }

    /**
     * The state spinner is cleared before the request, so a previous country's states are neither
     * shown nor submitted while the new list loads; meanwhile submitProfile sends an empty state
     * id.
     */
    static void loadStates(final EditProfileFragment fragment, final String countryId) {
        fragment.citySpinner.setAdapter(new ArrayAdapter<String>(fragment.getActivity(),
                android.R.layout.simple_spinner_item, Collections.<String> emptyList()));
        LocationController.getStates(fragment.getActivity(), new NetworkCallback() {
            private boolean retried;

            @Override
            public void onCompleted(Exception e, Object results) {
                // The response may arrive after the fragment has left its activity, and without an
                // activity there is nothing to update.
                if (fragment.getActivity() == null) {
                    return;
                }
                @SuppressWarnings("unchecked")
                List<State> states = (List<State>) results;
                // A failed load shows an error, and the same request is issued once more with
                // this same callback.
                if (e != null) {
                    ErrorUtil.showError(fragment.getActivity(), e);
                    // retried belongs to this one callback instance, so each loadStates call makes
                    // at most two requests, and a second failure only shows the error.
                    if (!retried) {
                        retried = true;
                        LocationController.getStates(fragment.getActivity(), this, countryId);
                    }
                } else {
                    ArrayAdapter<State> adapter = new ArrayAdapter<State>(fragment.getActivity(),
                            android.R.layout.simple_spinner_item, states);
                    adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                    fragment.citySpinner.setAdapter(adapter);
                    UserProfile profile = AgmoUser.getInstance(fragment.getActivity()).getUser()
                            .getUserProfile();
                    // The saved state is reselected after every load, including loads for a
                    // country the user just picked; if its id is not in the new list, the
                    // selection is left as it is.
                    selectState(fragment, profile.getStateId());
                }
            }
        }, countryId);
    }

    /**
     * Same backward scan as selectCountry, run over the loaded State items.
     */
    static void selectState(EditProfileFragment fragment, String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) fragment.citySpinner.getAdapter();
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            State state = (State) adapter.getItem(i);
            if (id.equals(state.getStateId())) {
                fragment.citySpinner.setSelection(i, false);
                break;
            }
        }
    }

    /**
     * Collects the old, new and confirmed passwords in a dialog that can't be dismissed by
     * cancelling, and checks them locally before any network call.
     */
    static void showChangePasswordDialog(final EditProfileFragment fragment) {
        final View view = LayoutInflater.from(fragment.getActivity()).inflate(
                R.layout.dialog_change_pw, null, false);
        new AlertDialog.Builder(fragment.getActivity())
                .setView(view)
                .setCancelable(false)
                .setTitle("Change Password")
                .setNegativeButton("", null)
                .setPositiveButton("Change",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                EditText oldPwdField = (EditText) view
                                        .findViewById(R.id.oldPw);
                                EditText newPwdField = (EditText) view
                                        .findViewById(R.id.password);
                                EditText conf_password = (EditText) view
                                        .findViewById(R.id.confirm_password);
                                // All three values are trimmed, so surrounding spaces are neither
                                // compared nor sent.
                                String oldPwd = oldPwdField.getText().toString().trim();
                                String newPwd = newPwdField.getText().toString().trim();
                                String conf_pass = conf_password.getText().toString().trim();
                                // The checks run in order: any empty field first, then a mismatch
                                // between the new password and its confirmation; only when both
                                // pass is the request sent.
                                if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(conf_pass)) {
                                    Toast.makeText(fragment
                                            .getActivity(), "Field is empty", Toast.LENGTH_SHORT).show();
                                } else if (!newPwd.equals(conf_pass)) {
                                    Toast.makeText(fragment
                                            .getActivity(), "Password does not match", Toast.LENGTH_SHORT).show();
                                } else {
                                    fragment.progressDialog = ProgressDialog
                                            .show(fragment.getActivity(), "",
                                                    "Please wait a moment...",
                                                    true, false);
                                    NetworkCallback callback = new NetworkCallback() {
                                        @Override
                                        public void onCompleted(Exception e,
                                                                Object results) {
                                            // results is read as a Boolean, and the success
                                            // message appears only when there is no error and the
                                            // value is true.
                                            Boolean success = (Boolean) results;
                                            // The progress dialog is closed before either outcome
                                            // is reported.
                                            if (fragment.progressDialog != null) {
                                                fragment.progressDialog
                                                        .dismiss();
                                            }
                                            if (e != null) {
                                                ErrorUtil.showError(
                                                        fragment.getActivity(),
                                                        e);
                                            } else {
                                                if (success) {
                                                    Crouton.makeText(
                                                            fragment.getActivity(),
                                                            "Password changed",
                                                            Style.INFO).show();
                                                }
                                            }
                                        }
                                    };
                                    AccountController.changePassword(
                                            fragment.getActivity(),
                                            callback, oldPwd, newPwd);
                                }
                            }
                        }).show();
    }

    /**
     * Checks every required field without stopping at the first failure, so all errors show at
     * once; roles other than the two listed pass unchecked.
     */
    static boolean isFormValid(final EditProfileFragment fragment) {
        boolean isValid = true;
        User user = AgmoUser.getInstance(fragment.getActivity()).getUser();
        switch (AgmoEnum.RoleType.fromCode(user.getRole())) {
            case INDIVIDUAL:
                String first_name = fragment.firstNameField.getText().toString()
                        .trim();
                if (TextUtils.isEmpty(first_name)) {
                    fragment.firstNameField.setError("Field is empty");
                    isValid = false;
                }
                if (TextUtils.isEmpty(fragment.birthday)) {
                    fragment.dobButton.setError("Birth date is required");
                    isValid = false;
                } else {
                    Date dob = TimeUtil.parseDate(fragment.birthday);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dob);
                    // Age here is the difference in calendar years only; for example, someone born
                    // in December of the year thirteen years back counts as 13 in January and
                    // passes.
                    int age = Calendar.getInstance().get(Calendar.YEAR) - cal.get(Calendar.YEAR);

                    if (age < 13) {
                        fragment.dobButton.setError("You must be at least 13 years old");
                        isValid = false;
                    }
                }
                break;
            // Each business field is checked only for being non-empty after trimming.
            case BUSINESS:
                String business_name = fragment.businessNameField.getText()
                        .toString().trim();
                if (TextUtils.isEmpty(business_name)) {
                    fragment.businessNameField.setError("Field is empty");
                    isValid = false;
                }
                String RegNo = fragment.businessRegNoField.getText().toString()
                        .trim();
                if (TextUtils.isEmpty(RegNo)) {
                    fragment.businessRegNoField.setError("Field is empty");
                    isValid = false;
                }
                String emp_name = fragment.empNameField.getText().toString()
                        .trim();
                if (TextUtils.isEmpty(emp_name)) {
                    fragment.empNameField.setError("Field is empty");
                    isValid = false;
                }
                String emp_email = fragment.empEmailField.getText().toString()
                        .trim();
                if (TextUtils.isEmpty(emp_email)) {
                    fragment.empEmailField.setError("Field is empty");
                    isValid = false;
                }
                break;
            default:
                break;
        }
        return isValid;
    }

    /**
     * Builds a new profile holding only the current role's fields plus tagline, country and state,
     * then saves it with the stored access token.
     */
    static void submitProfile(final EditProfileFragment fragment) {
        User user = AgmoUser.getInstance(fragment.getActivity()).getUser();
        UserProfile profile = new UserProfile();
        switch (AgmoEnum.RoleType.fromCode(user.getRole())) {
            case INDIVIDUAL:
                String first_name = fragment.firstNameField.getText().toString()
                        .trim();
                AgmoEnum.Gender gender = AgmoEnum.Gender.fromCode(fragment.genderSpinner
                        .getSelectedItemPosition() + 1);
                profile.withName(first_name).withGender(gender.code)
                        .withBirthday(fragment.birthday);
                break;
            case BUSINESS:
                String business_name = fragment.businessNameField.getText()
                        .toString().trim();
                String RegNo = fragment.businessRegNoField.getText().toString()
                        .trim();
                String emp_name = fragment.empNameField.getText().toString()
                        .trim();
                String emp_email = fragment.empEmailField.getText().toString()
                        .trim();
                profile.withName(business_name).withRegistrationNumber(RegNo)
                        .withContactName(emp_name).withContactEmail(emp_email);
                break;
            default:
                break;
        }
        String tagLine = fragment.tagLineField.getText().toString().trim();
        Country country = (Country) fragment.countrySpinner.getSelectedItem();
        String countryId = country.getCountryId();
        String cityId;
        // With no selected state, for example while loadStates is still waiting or after its load
        // failed, an empty state id is sent.
        if (fragment.citySpinner.getSelectedItem() != null) {
            State state = (State) fragment.citySpinner.getSelectedItem();
            cityId = state.getStateId();
        } else {
            cityId = "";
        }
        profile.withTagLine(tagLine).withCountryId(countryId)
                .withStateId(cityId);
        // The photo upload is started here, before and apart from the save request below.
        if (fragment.photoUri != null && !TextUtils.isEmpty(fragment.photoUri.toString())) {
            String path = Utils.getRealPathFromUri(fragment.getActivity(),
                    fragment.photoUri);
            UploadProfilePicService.uploadProfilePic(fragment.getActivity(), path);
        }

        final ProgressDialog dialog = ProgressDialog.show(fragment.getActivity(), "",
                "Updating...", true);
        String accessToken = AgmoUser.getInstance(fragment.getActivity()).getAccessToken();
        NetworkCallback callback = new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object results) {
                // On success the returned user replaces the cached one, so later reads see the
                // saved values, and the activity is closed.
                User updateUser = (User) results;
                dialog.dismiss();
                if (e != null) {
                    ErrorUtil.showError(fragment.getActivity(), e);
                } else {
                    AgmoUser agmo = AgmoUser.getInstance(fragment.getActivity());
                    agmo.setUser(updateUser);
                    fragment.getActivity().finish();
                }
            }
        };
        AccountController.saveProfile(fragment.getActivity(), callback,
                accessToken, profile);
    }

    /**
     * Age is checked by year difference alone, as in isFormValid; a choice that is too young only
     * shows an alert and leaves the stored birthday unchanged.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        int age = cal.get(Calendar.YEAR) - year;

        if (age < 13) {
            Crouton.makeText(getActivity(), "You must be at least 13 years old",
                    Style.ALERT).show();
        } else {
            // DatePicker months start at 0 and Joda months at 1, so January arrives as 0 and
            // becomes 1; the time is set to midnight in the default zone.
            DateTime d = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0, 0);
            // A date later than now is ignored without a message, keeping the previous birthday.
            if (d.isBeforeNow()) {
                // Clears any error that isFormValid left on the button.
                dobButton.setError(null);
                birthday = ISODateTimeFormat.dateTime().print(d);
                DateTimeFormatter format = DateTimeFormat.forPattern("dd MMM yyyy");
                dobButton.setText(format.print(d));
            }
        }
    }
}
