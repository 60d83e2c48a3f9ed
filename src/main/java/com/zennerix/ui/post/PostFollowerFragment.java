/*
 * Lets the user compose a poll for followers: a question card, one kind of choices (text, photos
 * or tagged users), voting options, an optional closing time and Facebook or Twitter sharing.
 * Choice buttons start activities or the photo picker, and their results come back through
 * onActivityResult and onPhotoPicked into the add*Choices methods, which show one choices list and
 * hide the type buttons. isReadyToPost, rechecked by a layout listener and a text watcher, gates
 * the post icon and share options. submitPost turns the fragment's state into a Post for
 * CreatePostService, with photoRequestCode, scheduledDate and postLayoutType carried between these
 * steps.
 */
package com.zennerix.ui.post;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.AgmoEnum;
import com.norrolor.BaseFbLogoutListener;
import com.norrolor.PhotoPickerHelper;
import com.norrolor.PrefUtil;
import com.norrolor.SocialUtil;
import com.norrolor.TimeUtil;
import com.norrolor.Utils;
import com.norrolor.widget.ImageChoicesLayout;
import com.norrolor.widget.QuestionCardLayout;
import com.norrolor.widget.TagChoicesLayout;
import com.norrolor.widget.TextChoicesLayout;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.Gson;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.controller.Twitter11;
import com.zennerix.event.AppEvent;
import com.zennerix.model.Post;
import com.zennerix.model.PurchaseFeature;
import com.zennerix.model.SimpleUser;
import com.zennerix.services.CreatePostService;
import com.zennerix.ui.MainActivity;
import com.zennerix.ui.gallery.GalleryAlbumActivity;
import com.zennerix.util.MentionHelper;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

/**
 * Fragment to choose options for posting Post
 */
public class PostFollowerFragment extends Fragment
        implements PhotoPickerHelper.onPhotoSelected,
        com.fourmob.datetimepicker.date.DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener
{


    //post view, compose view
    private TextView postText;
    /**
     * Opens the tag-choice activity; public so other classes that hold this fragment can reach it.
     */
    public Button tagButton;
    public Button photoButton;
    private Button writeButton;

    /**
     * Row of tag, photo and write buttons; setChoicesVisible hides it once a choices list is
     * filled and shows it again when the lists are cleared.
     */
    private View choicesTypeView;
    /**
     * The three choice lists. Whichever one is visible sets the post layout in submitPost, and any
     * of them being shown counts toward isReadyToPost.
     */
    TextChoicesLayout textChoices;
    ImageChoicesLayout imageChoices;
    TagChoicesLayout tagChoices;


    //checkboxes which refer to options
    CheckBox hideResultCheck;
    CheckBox allowSuggestCheck;
    CheckBox allowMultipleLikeCheck;
    private CheckBox keepPollPrivateCheck;
    /**
     * These views, together with the *Text views below, are only tooltip anchors handled in
     * clickListener.
     */
    private View moreInfoView;
    private View hideResultText;
    private View allowSuggestText;
    private View allowMultipleLikeText;
    private View keepPollPrivateText;


    /**
     * Toggling this box shows or hides timerLayout and always discards any scheduledDate chosen
     * before.
     */
    CheckBox timerCheck;
    private View timerLayout;
    private Button setTimeButton;
    Button setDateButton;
    /**
     * Share label and boxes are visible only while isReadyToPost holds; hiding them also unticks
     * both share boxes.
     */
    private View shareTextView;
    private View shareOptionsView;
    CheckBox fbShareCheck;
    CheckBox twitterShareCheck;

    //Social network managers
    SimpleFacebook facebook;
    /**
     * Created in onCreateView and replaced with the shared Twitter11 instance in onResume.
     */
    private Twitter11 twitter;

    //poll closing date and time
    MutableDateTime scheduledDate;

    //Purchaseable features
    PurchaseFeature purchaseFeature;
    /**
     * Changed only by privatePollListener from the question card; submitPost copies it into the
     * Post.
     */
    boolean isPrivate = false;

    //Photo picker helper class
    public PhotoPickerHelper photoPicker;
    /**
     * Same view as postText, since both are looked up by actionbar_post: this reference is used to
     * enable or disable it, postText to set its icon.
     */
    private View postButton;
    private ScrollView scrollView;
    public QuestionCardLayout questionCard;
    /**
     * Any outcome other than a granted PUBLISH_ACTION unticks fbShareCheck, so submitPost never
     * asks for a Facebook share without publish rights.
     */
    private final OnNewPermissionsListener fbPermissionListener = new OnNewPermissionsListener() {
        @Override
        public void onException(Throwable throwable) {
            if(fbShareCheck.isChecked())fbShareCheck.setChecked(false);
            throwable.printStackTrace();
        }

        @Override
        public void onFail(String reason) {
            if(fbShareCheck.isChecked())fbShareCheck.setChecked(false);

            Crouton.makeText(getActivity(),reason, Style.INFO).show();

        }

        @Override
        public void onSuccess(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
            // The request can succeed while the user declines publishing; the user is told and the
            // share box is unticked.
            if (!acceptedPermissions.contains(Permission.PUBLISH_ACTION)) {

                String info = String.format("You did not accept %s permission", Permission.PUBLISH_ACTION.getValue());
                Crouton.makeText(getActivity(), info, Style.ALERT).show();
            if(fbShareCheck.isChecked())fbShareCheck.setChecked(false);      }
        }

        @Override
        public void onCancel() {
            if(fbShareCheck.isChecked())fbShareCheck.setChecked(false);
        }

    };
    /**
     * The question card reports its private-poll switch here; the value is kept until submitPost
     * reads it.
     */
    private QuestionCardLayout.KeepPollPrivateListener privatePollListener = new QuestionCardLayout.KeepPollPrivateListener() {
        @Override
        public void onPrivatePollChanged(boolean isPrivate1) {
            isPrivate = isPrivate1;
        }
    };
    /**
     * Only failure is handled. checkedChangeListener attaches this to twitter before starting the
     * login task, so a failed login unticks the Twitter box.
     */
    private final Twitter11.onLoginListener twitterLoginListener = new Twitter11.onLoginListener() {
        @Override
        public void onLoginFailed(String message) {
            Crouton.makeText(getActivity(), "Twitter: " + message, Style.ALERT).show();
            if (twitterShareCheck.isChecked())
                twitterShareCheck.setChecked(false);
        }
    };
    /**
     * Facebook Login listener
     */
    private final OnLoginListener facebookLoginListener = new OnLoginListener() {

        // Falls back to a fixed message when the throwable carries no text, so the alert is never
        // blank.
        @Override
        public void onException(Throwable throwable) {
            String value = throwable.getMessage();

            if (TextUtils.isEmpty(value)) {
                value = "Unexpected Facebook Error";
            }

            Crouton.makeText(getActivity(), value, Style.ALERT).show();
            if (fbShareCheck.isChecked())
                fbShareCheck.setChecked(false);
        }

        @Override
        public void onFail(String reason) {
            if (fbShareCheck.isChecked())
                fbShareCheck.setChecked(false);

            Crouton.makeText(getActivity(), reason, Style.INFO).show();
        }

        // Logging in alone does not grant publishing; when PUBLISH_ACTION is missing a second
        // request for it follows, answered in fbPermissionListener.
        @Override
        public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
            if (!acceptedPermissions.contains(Permission.PUBLISH_ACTION)) {
                requestPublishPermission();
            }
        }

        // Cancelling the login also logs out of Facebook before unticking the box.
        @Override
        public void onCancel() {
            facebook.logout(new BaseFbLogoutListener());
            if (fbShareCheck.isChecked())
                fbShareCheck.setChecked(false);
        }
    };
    /**
     * Request code of the pending photo pick
     */
    public int photoRequestCode = 0;
    /**
     * Dispatches by view identity; each branch matches one of the views wired in onCreateView.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == tagButton) {
                // The current tag selection is passed in so the activity opens with it; the result
                // returns under 57978 in onActivityResult, where it replaces the list.
                List<SimpleUser> userList = tagChoices.getSelectedList();
                Intent intent = ChoicesTagActivity.createOriginalListIntent(getActivity(), userList);
                startActivityForResult(intent, 57978);
            } else if (view == photoButton) {
                // At 10 or more images only a toast is shown; below that the picker opens with the
                // current URIs preselected.
                if (imageChoices.getImageUriList().size() >= 10) {
                    Toast.makeText(getActivity(), "You can only select 10 pictures at one go on mobile", Toast.LENGTH_SHORT).show();
                } else {
                    // Marks the pending pick so onPhotoPicked treats the result as this fragment's
                    // image choice list rather than the question card's photo.
                    photoRequestCode = 43512;
                    ArrayList<String> imageUriList = imageChoices.getImageUriList();
                    // The extras carry "preselected" only when images are already chosen; an empty
                    // bundle is passed otherwise.
                    Bundle extras = new Bundle(1);
                    if (imageUriList != null && !imageUriList.isEmpty()) {
                        extras.putStringArrayList("preselected", imageUriList);
                    }
                    photoPicker.startPicker(PostFollowerFragment.this, GalleryAlbumActivity.class, extras);
                }
            } else if (view == writeButton) {
                // Texts written there return under 38732 in onActivityResult and are appended by
                // addTextChoices.
                Intent intent = new Intent(getActivity(), ChoicesWriteActivity.class);
                startActivityForResult(intent, 38732);
            } else if (view == setTimeButton) {
                // The time dialog starts at the current hour and minute; the choice arrives in
                // onTimeSet.
                Calendar now = Calendar.getInstance();
                TimePickerDialog
                        .newInstance(PostFollowerFragment.this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false)
                        .show(getChildFragmentManager(), null);
            } else if (view == setDateButton) {
                // The date dialog starts on today; the choice arrives in onDateSet.
                Calendar now = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog
                        .newInstance(PostFollowerFragment.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                int startYear = now.get(Calendar.YEAR);
                int endYear = Math.max(2031, startYear + 1);

                // limit the selectable years of the picker. startYear is the current year, and endYear
                // always stays above it so setYearRange accepts the range.
                dpd.setYearRange(startYear, endYear);
                // Closing on a single tap makes onDateSet run at once, which then opens the time
                // dialog when no time is set yet.
                dpd.setCloseOnSingleTapDay(true);

                dpd.show(getChildFragmentManager(), null);
            } else if (view == moreInfoView) {
                // Each remaining branch only shows a tooltip next to the tapped view.
                Utils.showTooltip(view, "Set a closing time for your poll");
            } else if (view == hideResultText) {
                Utils.showTooltip(view, "Allow hiding of poll results before user voting");
            } else if (view == allowSuggestText) {
                Utils.showTooltip(view, "Allow Voters to suggest choices to you");
            } else if (view == allowMultipleLikeText) {
                Utils.showTooltip(view, "Allow Voters to vote for more than one choice");
            } else if (view == keepPollPrivateText) {
                Utils.showTooltip(view, "Private poll will not be public. It will only be accessible by you and people you share the link with.");
            }
        }
    };
    /**
     * -1 means no layout is chosen. submitPost sets it from the visible list or from the
     * suggestion-type dialog, and setChoicesVisible(false) puts it back to -1.
     */
    int postLayoutType = -1;
    /**
     * Resets the choices when the choices list reports that it is empty
     */
    private final BroadcastReceiver photoResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears every visible choices list, not only the one that became empty, and shows the
            // type buttons again.
            setChoicesVisible(false);
        }
    };
    /**
     * Check box listener for sharing and timer options
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Only the Facebook, Twitter and timer boxes act here; the other registered boxes have
            // empty branches or none, and submitPost reads their state when building the Post.
            if (compoundButton == allowSuggestCheck) {
            } else if (compoundButton == fbShareCheck) {
                // Only ticking acts. A logged-out user goes through login first, and onLogin then
                // asks for publish rights; a logged-in user lacking them is asked directly.
                // Unticking does nothing.
                if (b) {
                    if (!facebook.isLogin()) {
                        facebook.login(facebookLoginListener);

                    } else if (!SocialUtil.hasPermission(facebook, Permission.PUBLISH_ACTION.getValue())) {
                        requestPublishPermission();
                    }
                }
            } else if (compoundButton == twitterShareCheck) {

                if (b) {
                    // Twitter counts as logged in only when both token and secret are stored in
                    // twitter.prefs; otherwise the login task starts, with the failure listener
                    // set first.
                    String token = twitter.prefs.getString("oauth_token", null);
                    String tokenSecret = twitter.prefs.getString("oauth_token_secret", null);

                    if (token == null || tokenSecret == null)
                    {
                        twitter.loginListener = twitterLoginListener;
                        twitter.new TwitterLoginTask().execute();
                    }
                }
            } else if (compoundButton == timerCheck) {
                // Labels go back to their defaults because onDateSet checks setTimeButton's text
                // against R.string.set_time to decide whether to open the time dialog. Ticking
                // opens the date dialog straight away.
                timerLayout.setVisibility(b ? View.VISIBLE : View.GONE);
                scheduledDate = null;
                setTimeButton.setText(R.string.set_time);
                setDateButton.setText(R.string.set_date);
                if (b) setDateButton.performClick();
            } else if (compoundButton == keepPollPrivateCheck) {

            }
        }
    };
    /**
     * Tracking global layout to enable post view
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Null at first, so the first layout pass always applies the state; later passes return
        // early until readiness flips.
        private Boolean readyShown;

        @Override
        @SuppressWarnings("deprecation")
        public void onGlobalLayout() {
            boolean isReadyToPost = isReadyToPost();
            // Setting the drawable asks for another layout pass, so the views change only with the state.
            if (Boolean.valueOf(isReadyToPost).equals(readyShown)) return;
            readyShown = isReadyToPost;
            // The post icon is a relative compound drawable, set only on API 17 and up; older
            // versions keep whatever icon the layout gave.
            if (!isReadyToPost()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    postText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, com.zennerix.R.drawable.post_icon_disable, 0);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    postText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, com.zennerix.R.drawable.post_icon, 0);
            }
            // When readiness is lost, both share boxes are unticked as well as hidden, so sharing
            // has to be chosen again once the post is ready.
            if (isReadyToPost) {
                shareTextView.setVisibility(View.VISIBLE);
                shareOptionsView.setVisibility(View.VISIBLE);
            } else {
                shareTextView.setVisibility(View.GONE);
                shareOptionsView.setVisibility(View.GONE);

                fbShareCheck.setChecked(false);
                twitterShareCheck.setChecked(false);
            }
        }
    };
    /**
     * This text watcher listen when to enable Post field on text change
     */
    private final TextWatcher questionTextWatcher = new TextWatcher() {
        // The post button's enabled state follows only the question text (blank or whitespace
        // disables it), while the icon and share views follow full readiness. So the button can be
        // enabled with no choices; its click handler then shows a toast instead of posting.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().isEmpty()) {
                postButton.setEnabled(false);
            } else {
                postButton.setEnabled(true);
            }

            boolean isReadyToPost = isReadyToPost();
            if (!isReadyToPost()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    postText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, com.zennerix.R.drawable.post_icon_disable, 0);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    postText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, com.zennerix.R.drawable.post_icon, 0);
            }
            if (isReadyToPost) {
                shareTextView.setVisibility(View.VISIBLE);
                shareOptionsView.setVisibility(View.VISIBLE);
            } else {
                shareTextView.setVisibility(View.GONE);
                shareOptionsView.setVisibility(View.GONE);

                fbShareCheck.setChecked(false);
                twitterShareCheck.setChecked(false);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * The extras become the fragment arguments. submitPost reads "group_id" from them and uses
     * CreatePostService.enqueue when arguments exist, start when they do not.
     */
    public static Fragment newInstance(Bundle extras) {
        Fragment fragment = new PostFollowerFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * View creation
     *
     * @param inflater           Layout inflater
     * @param container          Container
     * @param savedInstanceState Saved instance state
     * @return Fragment layout view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_post_follower, container, false);
        questionCard = (QuestionCardLayout) rootView.findViewById(R.id.question_card);

        // Results meant for the card reach it through handleActivityResult in onActivityResult
        // and, for photo code 1531, through onPhotoPicked.
        questionCard.setOnQuestionTextChangedListener(questionTextWatcher);
        questionCard.setTargetFragment(this);
        questionCard.setOnPrivatePollListener(privatePollListener);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        tagButton = (Button) rootView.findViewById(R.id.choice_tag);
        photoButton = (Button) rootView.findViewById(R.id.choice_photo);
        writeButton = (Button) rootView.findViewById(R.id.choice_write);

        hideResultCheck = (CheckBox) rootView.findViewById(R.id.hide_result);

        choicesTypeView = rootView.findViewById(R.id.choices_type);

        textChoices = (TextChoicesLayout) rootView.findViewById(R.id.choices_text_list);
        textChoices.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        imageChoices = (ImageChoicesLayout) rootView.findViewById(R.id.choices_image_list);
        textChoices.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        imageChoices.setTargetFragment(this);

        tagChoices = (TagChoicesLayout) rootView.findViewById(R.id.choices_tag_list);
        tagChoices.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        tagChoices.setTargetFragment(this);

        allowSuggestCheck = (CheckBox) rootView.findViewById(R.id.allow_suggest);
        allowMultipleLikeCheck = (CheckBox) rootView.findViewById(R.id.allow_multiple_like);
        timerCheck = (CheckBox) rootView.findViewById(R.id.timer);
        timerLayout = rootView.findViewById(R.id.timer_layout);
        moreInfoView = rootView.findViewById(R.id.more_info);

        setTimeButton = (Button) rootView.findViewById(R.id.set_time);
        setDateButton = (Button) rootView.findViewById(R.id.set_date);

        shareTextView = rootView.findViewById(R.id.share_text);
        shareOptionsView = rootView.findViewById(R.id.share_options);
        fbShareCheck = (CheckBox) rootView.findViewById(R.id.fb_share);
        twitterShareCheck = (CheckBox) rootView.findViewById(R.id.tw_share);

        hideResultText = rootView.findViewById(R.id.hide_result_text);
        allowSuggestText = rootView.findViewById(R.id.allow_suggest_text);
        allowMultipleLikeText = rootView.findViewById(R.id.allow_multiple_like_text);
        keepPollPrivateCheck = (CheckBox) rootView.findViewById(R.id.keep_poll_private);
        keepPollPrivateText = rootView.findViewById(R.id.keep_poll_private_text);
        // Registered for the local "onEmpty" action and paired with the unregister in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(photoResultReceiver, new IntentFilter("onEmpty"));

        // Both are set up here and fetched again from their shared instances in onResume.
        twitter = new Twitter11(getActivity());
        SimpleFacebook.initialize(getActivity());

        //set up action bar post and cancel button
        ActionBar actionBar = getPostActionBar();
        // The custom post/cancel view is inflated with the action bar's themed context so it takes
        // the bar's styling.
        LayoutInflater inflater1 = (LayoutInflater) actionBar
                .getThemedContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater1.inflate(R.layout.actionbar_custom_view_post_cancel, null);
        postButton = v.findViewById(R.id.actionbar_post);
        postText = (TextView) v.findViewById(R.id.actionbar_post);

        // Sets the starting state before any typing; after a restore the card may already hold
        // text.
        if (questionCard.hasQuestionText()) {
            postButton.setEnabled(true);
        } else {
            postButton.setEnabled(false);
        }

        // Sets the starting icon, since the layout listener and text watcher only react to later
        // changes.
        if (!isReadyToPost()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                postText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, com.zennerix.R.drawable.post_icon_disable, 0);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                postText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, com.zennerix.R.drawable.post_icon, 0);
        }

        // Posting needs a network and a ready fragment; readiness is checked again after
        // submitPost, so the toast shows only when the fragment is not ready.
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isNetworkAvailable(getActivity())) {
                    if (isReadyToPost()) {
                        submitPost(PostFollowerFragment.this);
                    }

                    if (!isReadyToPost()) {
                        Toast.makeText(getActivity(), "You have to offer choices to proceed", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Crouton.makeText(getActivity(), "No Internet connection. Please try again later.", Style.ALERT, 0).show();
                }
            }
        });

        v.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        // The mask includes title and home, and only the custom view is switched on, so the bar
        // shows just the post/cancel view.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setBackgroundDrawable(getResources().getDrawable(com.zennerix.R.drawable.ab_solid_pollbook_grey));
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Keys mirror those written in onSaveInstanceState; a missing key leaves that part at its
        // default.
        if (savedInstanceState != null) {
            photoRequestCode = savedInstanceState.getInt("photo_code", 0);
            // No saved date reads as -1, and any value that is not positive leaves the timer off.
            long scheduledDateMillis = savedInstanceState.getLong("calendar", -1);
            if (scheduledDateMillis > 0) {
                scheduledDate = new MutableDateTime(scheduledDateMillis);
                setDateButton.setText(TimeUtil.formatDate(scheduledDate.toDate()));
                setTimeButton.setText(TimeUtil.formatTime(scheduledDate.toDate()));
                // The checkbox listeners are attached only further down, so ticking here neither
                // clears scheduledDate nor opens the date dialog; for the same reason timerLayout
                // has to be shown by hand.
                timerCheck.setChecked(true);
                timerLayout.setVisibility(View.VISIBLE);
            }

            ArrayList<String> imageList = savedInstanceState.getStringArrayList("imageList");
            if (imageList != null && !imageList.isEmpty()) {
                // Each add call shows its own list and hides the type buttons, just as a fresh
                // result would.
                addImageChoices(imageList);
            }
            ArrayList<String> textList = savedInstanceState.getStringArrayList("textList");
            if (textList != null && !textList.isEmpty()) {
                addTextChoices(textList);
            }
            // Users were saved as Gson JSON and are parsed back with SimpleUser.asList; the add
            // call replaces any existing tag rows.
            String userList = savedInstanceState.getString("userList");
            if (!TextUtils.isEmpty(userList)) {
                addTagChoices(SimpleUser.asList(userList));
            }
            String purchase = savedInstanceState.getString("pur");
            if (!TextUtils.isEmpty(purchase)) {
                // Restoring the purchase keeps the post sponsored, since submitPost picks the
                // SPONSORED target whenever purchaseFeature is set.
                purchaseFeature = Utils.getGson().fromJson(purchase, PurchaseFeature.class);
            }
        }

        // Fetched here so picker results that come back before onResume still find a helper;
        // onResume fetches it again.
        photoPicker = PhotoPickerHelper.getInstance(PostFollowerFragment.this);

        // Listeners are wired after the restore block, so the restored check states do not trigger
        // them.
        hideResultText.setOnClickListener(clickListener);
        allowSuggestText.setOnClickListener(clickListener);
        allowMultipleLikeText.setOnClickListener(clickListener);
        moreInfoView.setOnClickListener(clickListener);
        keepPollPrivateText.setOnClickListener(clickListener);
        setDateButton.setOnClickListener(clickListener);
        setTimeButton.setOnClickListener(clickListener);

        tagButton.setOnClickListener(clickListener);
        photoButton.setOnClickListener(clickListener);
        writeButton.setOnClickListener(clickListener);

        hideResultCheck.setOnCheckedChangeListener(checkedChangeListener);
        allowSuggestCheck.setOnCheckedChangeListener(checkedChangeListener);
        timerCheck.setOnCheckedChangeListener(checkedChangeListener);
        keepPollPrivateCheck.setOnCheckedChangeListener(checkedChangeListener);
        fbShareCheck.setOnCheckedChangeListener(checkedChangeListener);
        twitterShareCheck.setOnCheckedChangeListener(checkedChangeListener);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so OnCreatePaidFeaturePost events reach
        // onHandle only while the fragment is started.
        EventBus.getDefault().register(PostFollowerFragment.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the shared instances again; onDestroyView clears Twitter11.instance when the
        // activity finishes.
        facebook = SimpleFacebook.getInstance(getActivity());
        twitter = Twitter11.getInstance(getActivity());
        photoPicker = PhotoPickerHelper.getInstance(PostFollowerFragment.this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // photo_code survives recreation so a pick still pending when the activity was killed is
        // routed correctly in onPhotoPicked.
        outState.putInt("photo_code", photoRequestCode);
        if (scheduledDate != null) {
            outState.putLong("calendar", scheduledDate.toDate().getTime());
        }

        ArrayList<String> imageUriList = imageChoices.getImageUriList();
        if (imageUriList != null && !imageUriList.isEmpty()) {
            outState.putStringArrayList("imageList", imageUriList);
        }

        // Only non-empty lists are saved, matching the isEmpty checks in the restore block.
        ArrayList<String> textList = textChoices.getChoiceTexts();
        if (!textList.isEmpty()) {
            outState.putStringArrayList("textList", textList);
        }

        List<SimpleUser> userList = tagChoices.getSelectedList();
        if (userList != null && !userList.isEmpty()) {
            outState.putString("userList", new Gson().toJson(userList));
        }

        if (purchaseFeature != null) {
            outState.putString("pur", purchaseFeature.toJson());
            // Also marks the card as holding purchase data, the same call made when the purchase
            // result arrives.
            questionCard.setHasPurchaseData(true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(PostFollowerFragment.this);
    }


    @Override
    public void onDestroyView() {
        // The activity context is still available here, so the receiver registered in onCreateView
        // is removed with the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(photoResultReceiver);
        // Only when the activity is finishing are Twitter11's activity, listener and shared
        // instance dropped and Facebook cleaned, so a config change keeps the logins alive.
        if (getActivity().isFinishing()) {
            twitter.activity = null;
            twitter.loginListener = null;
            Twitter11.instance = null;
            facebook.clean();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result first goes to the photo picker helper and the question card; the switch
        // then handles the three request codes this fragment starts itself. Results that are not
        // RESULT_OK are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        PhotoPickerHelper.getInstance(this).onActivityResult(requestCode, resultCode, data);

        questionCard.handleActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 12111:
                if (resultCode == Activity.RESULT_OK) {
                    // The purchase arrives as JSON and is parsed with the shared Gson; submitPost
                    // then marks the post sponsored and attaches it as paid features.
                    String purchase = data.getStringExtra("purchase_info");
                    purchaseFeature = Utils.getGson().fromJson(purchase, PurchaseFeature.class);
                    questionCard.setHasPurchaseData(true);
                }
                break;
            case 57978:
                if (resultCode == Activity.RESULT_OK) {
                    String users = data.getStringExtra("extras");
                    // The returned list replaces the current tag rows, because addTagChoices
                    // clears the layout first.
                    addTagChoices(SimpleUser.asList(users));
                }
                break;
            case 38732:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> texts = data.getStringArrayListExtra("users_choices");
                    // Written texts are appended after any text choices already present.
                    addTextChoices(texts);
                }
                break;
        }
    }


    /**
     * Listening on Event of showing Purchaseable Post View
     *
     * @param onCreatePaidFeaturePost
     */
    @Subscribe
    public void onHandle(AppEvent.OnCreatePaidFeaturePost onCreatePaidFeaturePost) {
        // The paid-features screen answers under 12111, handled in onActivityResult.
        Intent intent = PaidFeaturesActivity.newIntent(getActivity());
        startActivityForResult(intent, 12111);
    }


    /**
     * Used both for the write activity's result and for restoring saved texts; the footer is added
     * before the texts, then the list is shown and the type buttons hidden.
     */
    private void addTextChoices(List<String> texts) {
        textChoices.addFooter();

        for (String text : texts) {
            textChoices.addChoice(text, false);
        }
        textChoices.setVisibility(View.VISIBLE);
        setChoicesVisible(true);
    }

    private void addTagChoices(List<SimpleUser> userList) {
        TagChoicesLayout layout = tagChoices;
        // Old rows are cleared first, so the new list replaces the selection rather than adding to
        // it. The list passed in becomes layout.selectedUsers.
        layout.removeAllViews();
        if (layout.footerView == null) {
            layout.footerView = LayoutInflater.from(layout.getContext())
                    .inflate(R.layout.list_item_choices_footer, layout, false);
            layout.footerView.setOnClickListener(layout.clickListener);
            layout.addView(layout.footerView);
        }
        layout.selectedUsers = userList;
        for (SimpleUser user : userList) {
            View itemView = LayoutInflater.from(layout.getContext())
                    .inflate(R.layout.list_item_tag_choice, layout, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
            // Users with no photo URL get the placeholder picture; others are loaded by
            // ImageLoader with the layout's display options.
            if (TextUtils.isEmpty(user.getPhotoUrl())) {
                imageView.setImageDrawable(layout.getResources().getDrawable(R.drawable.profilepic_ph));
            } else {
                ImageLoader.getInstance().displayImage(user.getPhotoUrl(), imageView, layout.displayOptions);
            }
            TextView numberText = (TextView) itemView.findViewById(R.id.number);
            TextView optionText = (TextView) itemView.findViewById(R.id.options);
            // Numbers count the rows already present: when only the footer exists and
            // getFooterCount is 1, the first user gets 1 - 1 + 1 = 1 and the next gets 2.
            numberText.setText(String.valueOf(layout.getChildCount() - layout.getFooterCount() + 1));
            optionText.setText(user.getName());
            View overflowView = itemView.findViewById(R.id.overflow);
            // The user object rides on the overflow view's tag so the layout's click listener can
            // tell which row was tapped.
            overflowView.setTag(user);
            overflowView.setOnClickListener(layout.clickListener);
            // insert before the footer
            layout.addView(itemView, layout.getChildCount() - layout.getFooterCount());
        }
        tagChoices.setVisibility(View.VISIBLE);
        setChoicesVisible(true);
    }

    /**
     * Adds each URI after making sure a footer exists, then trims the static choiceTexts map to
     * the images still shown.
     */
    private void addImageChoices(List<String> imageUriList) {
        ImageChoicesLayout layout = imageChoices;
        if (layout.footerView == null) {
            layout.footerView = LayoutInflater.from(layout.getContext())
                    .inflate(R.layout.list_item_choices_footer, layout, false);
            layout.footerView.setOnClickListener(layout.clickListener);
            layout.addView(layout.footerView);
        }
        for (String imageUri : imageUriList) {
            layout.addImage(imageUri);
        }
        // drop entries of images that are no longer selected
        List<String> shownUriList = layout.getImageUriList();
        // choiceTexts is static and keyed by image URI. Example: if it holds entries for a and b
        // and the list now shows a and c, the entry for b is removed. It is cleared completely
        // after a post is handed to CreatePostService.
        Iterator<Map.Entry<String, String>> iterator = ImageChoicesLayout.choiceTexts.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!shownUriList.contains(iterator.next().getKey())) {
                iterator.remove();
            }
        }
        imageChoices.setVisibility(View.VISIBLE);
        setChoicesVisible(true);
    }


    /**
     * Photo picker listener
     *
     * @param data Intent data
     */
    @Override
    public final void onPhotoPicked(Intent data) {

        // photoRequestCode, set before the picker started, chooses the target: 1531 the question
        // card, 26547 the image list's own picker, 43512 this fragment's photo button.
        if (photoRequestCode == 1531) {
            questionCard.onPhotoPicked(data);
        } else if (photoRequestCode == 26547) {
            imageChoices.onPhotoPicked(data);
        } else if (photoRequestCode == 43512) {
            // Without a single data URI the result is a multi-selection in "extras", which
            // replaces the current images; an empty selection shows a message and has the image
            // list report itself empty.
            if (data.getData() == null) {
                List<String> imageUriList = data.getStringArrayListExtra("extras");
                imageChoices.removeAllViews();
                if (imageUriList != null && !imageUriList.isEmpty()) {
                    addImageChoices(imageUriList);
                } else {
                    Crouton.makeText(getActivity(), "Unable to obtain selected photos", Style.INFO).show();
                    imageChoices.broadcastEmpty();
                    return;
                }
            } else {
                // A single picked image is added to the images already shown.
                List<String> imageUriList = new ArrayList<>(1);
                imageUriList.add(data.getDataString());
                addImageChoices(imageUriList);
            }
        }
        // Cleared so a later pick is not routed by a stale code.
        photoRequestCode = 0;
    }

    /**
     * Hook on User pressed Cancel Photo picker
     */
    @Override
    public final void onPhotoCancelled() {
        // Cancelling clears the pending code, just as a completed pick does.
        photoRequestCode = 0;
    }

    /**
     * Shown for sponsored posts with an expiry. Only OK queues the post, clears the static image
     * captions and finishes the activity; Cancel leaves the form untouched so the user can post
     * again.
     */
    private void showSponsoredExpiryDialog(final Post post, final String topicId) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage("A poll timer is set. Your sponsored post might expire before fulfillment. Do you want to proceed?");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                CreatePostService.enqueue(getActivity(), post, topicId);
                ImageChoicesLayout.choiceTexts.clear();
                getActivity().finish();
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Check state of whether Post object is ready to be posted
     *
     * @return Return true if the question has text and choices are added, else return false
     */
    final boolean isReadyToPost() {
        // isShown is true only when a list and all its ancestors are visible and attached, so a
        // hidden choices section counts as no choices.
        boolean isChoicesAdded = textChoices.isShown() || tagChoices.isShown() || imageChoices.isShown();
        return questionCard.hasQuestionText() && isChoicesAdded;
    }

    @Override
    public final void onDateSet(com.fourmob.datetimepicker.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // date is today at midnight. A new scheduledDate starts there; an existing one keeps the
        // time of day picked before and only changes its date.
        DateTime date = new DateTime().withTimeAtStartOfDay();
        if (scheduledDate == null) {
            scheduledDate = new MutableDateTime(date);
        }
        // in calendarDialog, month is indexed from 0
        scheduledDate.setDate(year, monthOfYear + 1, dayOfMonth);
        setDateButton.setText(TimeUtil.formatDate(scheduledDate.toDate()));

        // Comparing with midnight lets today through. Example: choosing yesterday resets both
        // labels and reopens the date dialog.
        if (scheduledDate.isBefore(date)) {
            Toast.makeText(getActivity(), "Pick a future date", Toast.LENGTH_SHORT).show();
            setDateButton.setText(R.string.set_date);
            setTimeButton.setText(R.string.set_time);
            setDateButton.performClick(); // sends them to calendar dialog
        } else {
            // next step: choosing a time
            if ((setTimeButton.getText()).toString().equals(getString(R.string.set_time))) {
                setTimeButton.performClick();
            } else if (scheduledDate.isBeforeNow()) {
                // opened up the dialogs again to choose a new date despite previously choosing a time
                Toast.makeText(getActivity(), "Pick a future date", Toast.LENGTH_SHORT).show();
                setDateButton.setText(R.string.set_date);
                setTimeButton.setText(R.string.set_time);
                setDateButton.performClick(); // sends them to calendar dialog
            }
        }
    }

    @Override
    public final void onTimeSet(com.sleepbot.datetimepicker.time.RadialPickerLayout view, int hourOfDay, int minute) {
        // If the time is picked before any date, scheduledDate starts as today at midnight and
        // only the hour and minute are set.
        if (scheduledDate == null) {
            DateTime date = new DateTime().withTimeAtStartOfDay();
            scheduledDate = new MutableDateTime(date);
        }
        scheduledDate.setHourOfDay(hourOfDay);
        scheduledDate.setMinuteOfHour(minute);
        setTimeButton.setText(TimeUtil.formatTime(scheduledDate.toDate()));

        // Example: picking 09:00 for today at 10:00 is in the past, so the date is discarded and
        // the date dialog opens again.
        if (scheduledDate.isBeforeNow()) {
            // opened up the dialogs again to choose a new date AND new time
            Toast.makeText(getActivity(), "Pick a future date and time", Toast.LENGTH_SHORT).show();
            setDateButton.setText(R.string.set_date);
            setTimeButton.setText(R.string.set_time);
            scheduledDate = null;
            setDateButton.performClick(); // sends them to calendar dialog
        }
    }

    /**
     * true only hides the type buttons. false resets postLayoutType, shows the buttons again and
     * empties and hides whichever lists are visible.
     */
    private void setChoicesVisible(boolean visible) {
        if (visible) {
            choicesTypeView.setVisibility(View.GONE);
        } else {
            postLayoutType = -1;
            choicesTypeView.setVisibility(View.VISIBLE);

            if (textChoices.getVisibility() == View.VISIBLE) {
                textChoices.removeAllViews();
                textChoices.setVisibility(View.GONE);
            }

            if (imageChoices.getVisibility() == View.VISIBLE) {
                imageChoices.removeAllViews();
                imageChoices.setVisibility(View.GONE);
            }

            if (tagChoices.getVisibility() == View.VISIBLE) {
                tagChoices.removeAllViews();
                tagChoices.setVisibility(View.GONE);
            }
        }
    }

    private ActionBar getPostActionBar() {
        // Casts the host activity to PostFollowerActivity; any other host throws
        // ClassCastException.
        return ((PostFollowerActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Asks Facebook only for PUBLISH_ACTION; fbPermissionListener handles the answer and unticks
     * the share box on any refusal.
     */
    final void requestPublishPermission() {
        Permission[] permissions = new Permission[]{
                Permission.PUBLISH_ACTION
        };

        facebook.requestNewPermissions(permissions, fbPermissionListener);
    }

    /**
     * Validate post object before start CreatePostService
     */
    private static void submitPost(final PostFollowerFragment fragment) {
        Post postToSubmit = null;
        if (fragment.fbShareCheck.isChecked() && !SocialUtil.hasPermission(fragment.facebook, Permission.PUBLISH_ACTION.getValue())) {
            fragment.requestPublishPermission();
        } else if (!Utils.isNetworkAvailable(fragment.getActivity())) {

            new AlertDialog.Builder(fragment.getActivity())
                    .setTitle("No Internet Connection")
                    .setMessage("Please ensure that you have internet connection.")
                    .setNeutralButton(android.R.string.ok, null).show();
        } else {
            final Post post = new Post();
            QuestionCardLayout card = fragment.questionCard;
            // Mentions in the question are turned into their serialized text form, then
            // surrounding whitespace is trimmed.
            String question = MentionHelper.serializeMentions(card.questionInput.getText()).trim();
            // users mentioned in the question text
            List<SimpleUser> mentionedUsers = new ArrayList<>();
            // Each mention span carries a JSON user, parsed back into a SimpleUser.
            for (MentionSpan span : card.mentionHelper.getMentionSpans()) {
                mentionedUsers.add(SimpleUser.fromJson(span.getMention().toString()));
            }
            // Mentioned users are merged into the card's own tag list, skipping any already there
            // by SimpleUser equality; this changes card.taggedUsers in place. With mentions only, the
            // mention list is used. Otherwise the card's list is used as it is, possibly empty.
            if (mentionedUsers.size() != 0 && card.taggedUsers.size() != 0) {
                for (SimpleUser user : mentionedUsers) {
                    if (!card.taggedUsers.contains(user)) {
                        card.taggedUsers.add(user);
                    }
                }
                post.withQuestion(question)
                        .withTagUsers(card.taggedUsers)
                        .withPhotos(card.photos)
                        .withVideoUrl(card.videoUri == null ? null : card.videoUri.toString())
                        .withPostedUrlModel(card.previewView.getScrapedData());
            } else if (mentionedUsers.size() != 0 && card.taggedUsers.size() == 0) {
                post.withQuestion(question)
                        .withTagUsers(mentionedUsers)
                        .withPhotos(card.photos)
                        .withVideoUrl(card.videoUri == null ? null : card.videoUri.toString())
                        .withPostedUrlModel(card.previewView.getScrapedData());
            } else {
                post.withQuestion(question)
                        .withTagUsers(card.taggedUsers)
                        .withPhotos(card.photos)
                        .withVideoUrl(card.videoUri == null ? null : card.videoUri.toString())
                        .withPostedUrlModel(card.previewView.getScrapedData());
            }

            postToSubmit = post;

            // Lists are checked in the order text, image, tag; the first visible one copies its
            // choices into the Post and fixes the layout code.
            if (fragment.textChoices.getVisibility() == View.VISIBLE) {
                fragment.textChoices.applyChoices(post);
                fragment.postLayoutType = AgmoEnum.PostLayout.TEXT.code;
            } else if (fragment.imageChoices.getVisibility() == View.VISIBLE) {
                fragment.imageChoices.applyChoices(post);
                fragment.postLayoutType = AgmoEnum.PostLayout.PHOTO.code;
            } else if (fragment.tagChoices.getVisibility() == View.VISIBLE) {
                fragment.tagChoices.applyChoices(post);
                fragment.postLayoutType = AgmoEnum.PostLayout.USER.code;
            } else {
                // With no visible list, no layout yet and suggestions allowed, the user picks a
                // kind. which + 1 becomes postLayoutType (Text 1, Tag Users 2, Photo 3), and
                // submitPost runs again from the start, passing this check now that the layout is
                // set.
                if (fragment.postLayoutType == -1 && fragment.allowSuggestCheck.isChecked()) {
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(fragment.getActivity(), android.R.layout.select_dialog_singlechoice);
                    arrayAdapter.add("Text");
                    arrayAdapter.add("Tag Users");
                    arrayAdapter.add("Photo");
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                    builder.setTitle("Select Suggestions Type");
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.postLayoutType = which + 1;
                            submitPost(fragment);
                        }
                    });

                    builder.show();
                    return;
                }
            }

            // A ticked timer with a missing or past date reopens the date dialog and stops; the
            // user has to press post again.
            if (fragment.timerCheck.isChecked()) {
                if (fragment.scheduledDate == null || fragment.scheduledDate.isBeforeNow()) {
                    fragment.setDateButton.performClick();
                    return;
                }
            }

            // The target is sponsored whenever a purchase exists and followers otherwise;
            // anonymity comes from saved preferences, not from this screen.
            post.withAllowSuggest(fragment.allowSuggestCheck.isChecked())
                    .withAllowMultipleLikes(fragment.allowMultipleLikeCheck.isChecked())
                    .withIsHideResult(fragment.hideResultCheck.isChecked())
                    .withPostTarget(fragment.purchaseFeature != null ? AgmoEnum.PostTarget.SPONSORED.code : AgmoEnum.PostTarget.FOLLOWERS.code)
                    .withPostLayout(fragment.postLayoutType)
                    .withShareToFacebook(fragment.fbShareCheck.isChecked())
                    .withShareToTwitter(fragment.twitterShareCheck.isChecked())
                    .withIsPrivate(fragment.isPrivate)
                    .withIsAnonymous(PrefUtil.isAnon(fragment.getActivity()));

            post.setPaidFeatures(fragment.purchaseFeature);
            // scheduledDate is known to be set and in the future here because of the timer check
            // above.
            if (fragment.timerCheck.isChecked()) post.setExpiryDate(TimeUtil.formatIso(fragment.scheduledDate.toDate()));
        }


        // postToSubmit stays null when the permission request or the no-network dialog branch ran,
        // so nothing is sent then.
        if (postToSubmit != null) {
            if (fragment.getArguments() != null) {
                // group_id may be missing from the arguments, giving a null topic id. A sponsored
                // post with an expiry goes through the confirmation dialog instead of being queued
                // here.
                final String topicId = fragment.getArguments().getString("group_id");
                if (postToSubmit.getPaidFeatures() != null && !TextUtils.isEmpty(postToSubmit.getExpiryDate()))
                    fragment.showSponsoredExpiryDialog(postToSubmit, topicId);
                else {
                    CreatePostService.enqueue(fragment.getActivity(), postToSubmit, topicId);
                    ImageChoicesLayout.choiceTexts.clear();
                    // A private post opens MainActivity with fav set to 2 before this screen
                    // finishes.
                    if (postToSubmit.isPrivate()) {
                        Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
                        intent.putExtra("fav", 2);
                        fragment.startActivity(intent);
                    }
                    fragment.getActivity().finish();
                }
            } else {
                // Without arguments the post is started directly, with no topic; otherwise the
                // steps match the branch above.
                if (postToSubmit.getPaidFeatures() != null && !TextUtils.isEmpty(postToSubmit.getExpiryDate()))
                    fragment.showSponsoredExpiryDialog(postToSubmit, null);
                else {
                    CreatePostService.start(fragment.getActivity(), postToSubmit);
                    ImageChoicesLayout.choiceTexts.clear();
                    if (postToSubmit.isPrivate()) {
                        Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
                        intent.putExtra("fav", 2);
                        fragment.startActivity(intent);
                    }
                    fragment.getActivity().finish();
                }
            }
        }
    }
}
