/*
 * A post-composer card: question text with a live link preview, at most one photo or one video
 * attachment, a list of tagged users, a private-poll switch and a paid-features button. Clicks on
 * the photo, video and tag controls go through a PostFollowerFragment that is registered with
 * setTargetFragment. That fragment starts the pickers, and results return through
 * handleActivityResult and onPhotoPicked. A photo and a video exclude each other: showing one
 * clears the other and hides the link preview. The text watcher looks for a link only while no
 * attachment is shown. Video, photo URL and tags survive view recreation as strings in SavedState.
 */
package com.norrolor.widget;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.AgmoUser;
import com.norrolor.PhotoPickerHelper;
import com.norrolor.PrefUtil;
import com.norrolor.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.controller.PostController;
import com.zennerix.event.AppEvent;
import com.zennerix.model.Photo;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.WatchVideoActivity;
import com.zennerix.ui.gallery.GalleryAlbumActivity;
import com.zennerix.ui.post.ChoicesTagActivity;
import com.zennerix.ui.post.PostFollowerFragment;
import com.zennerix.util.MentionHelper;
import com.zennerix.util.PostUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class QuestionCardLayout extends RelativeLayout implements PhotoPickerHelper.onPhotoSelected {
    /**
     * Holds zero or one photo: showPhotoUrl clears it before adding, and a video attachment or a
     * deletion empties it.
     */
    public final List<Photo> photos = new ArrayList<>(1);
    /**
     * Replaced as a whole by showTaggedUsers; it is serialised to JSON for the tag picker and for
     * saved state.
     */
    public final List<SimpleUser> taggedUsers = new ArrayList<>();
    public EditText questionInput;
    public PreviewView previewView;
    public MentionHelper mentionHelper;
    /**
     * Non-null only while a video is attached; choosing a photo, deleting the attachment or an
     * invalid pick resets it to null.
     */
    public Uri videoUri;
    /**
     * Held weakly, so get() can return null once the fragment is gone; the click handlers then
     * return without doing anything.
     */
    WeakReference<PostFollowerFragment> fragmentRef;
    private CircularImageView profileImage;
    private TextView taggedPeopleText;
    private FrameLayout photoSection;
    private ImageButton deletePhotoButton;
    private ImageView questionPic;
    private ImageButton addTagButton;
    private ImageButton addPhotoButton;
    private ImageButton addVideoButton;
    private Button paidFeaturesButton;
    private Context context;
    private SwitchCompat keepPrivateSwitch;
    private ImageButton keepPrivateInfoButton;
    private KeepPollPrivateListener privateListener;
    private View playView;
    private final OnClickListener clickListener = new OnClickListener() {
        public void onClick(View view) {
            // Removes both kinds of attachment, then reruns the text watcher so that a link
            // already typed can show its preview now that the photo section is gone.
            if (view == deletePhotoButton) {
                questionPic.setImageDrawable(null);
                photoSection.setVisibility(View.GONE);
                photos.clear();
                videoUri = null;
                questionWatcher.afterTextChanged(questionInput.getText());
            } else if (view == addPhotoButton) {
                if (fragmentRef == null) {
                    // Thrown when setTargetFragment was never called; a fragment that has been
                    // collected is tolerated instead.
                    throw new RuntimeException("call QuestionCardLayout.setTargetFragment()");
                }

                // No attachment can be picked while a link preview is visible, which keeps the
                // preview and an attachment from showing together.
                if (fragmentRef.get() == null || isPreviewShowing()) {
                    return;
                }

                PostFollowerFragment fragment = fragmentRef.get();
                fragment.photoRequestCode = 0x5fb;
                Bundle data = new Bundle(1);
                // Asks the picker, through the "single" flag, for one image; the picked photo
                // comes back through onPhotoPicked.
                data.putBoolean("single", true);
                fragment.photoPicker.startPicker(fragment, GalleryAlbumActivity.class, data);
            } else if (view == addVideoButton) {
                if (fragmentRef == null) {
                    throw new RuntimeException("call QuestionCardLayout.setTargetFragment()");
                }

                if (fragmentRef.get() == null || isPreviewShowing()) {
                    return;
                }

                final QuestionCardLayout layout = QuestionCardLayout.this;
                String[] items = {"Take Video", "Choose from Gallery"};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(layout.getContext(), android.R.layout.select_dialog_item, items);
                new AlertDialog.Builder(layout.getContext())
                    .setTitle("Select 15 secs video from...")
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 is "Take Video"; any other item opens the gallery picker.
                            if (which == 0) {
                                PackageManager manager = layout.getContext().getPackageManager();
                                if (!manager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                                    Toast.makeText(layout.getContext(), "No camera on device", Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                    // Camera capture is capped at 15 seconds, and quality 0 asks
                                    // MediaStore for low quality.
                                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
                                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                                    // Starts the capture only if the fragment still exists and
                                    // some app resolves the intent; otherwise the choice silently
                                    // does nothing. The result is handled by handleActivityResult
                                    // under the same code.
                                    if (fragmentRef != null && fragmentRef.get() != null && intent.resolveActivity(fragmentRef.get().getActivity().getPackageManager()) != null) {
                                        fragmentRef.get().startActivityForResult(intent, 0x23c);
                                    }
                                }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("video/*");
                                if (fragmentRef != null && fragmentRef.get() != null && intent.resolveActivity(fragmentRef.get().getActivity().getPackageManager()) != null) {
                                    fragmentRef.get().startActivityForResult(intent, 0x23b);
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            } else if (view == photoSection) {
                // Only a video attachment plays on tap; a tapped photo does nothing. getContext()
                // must be an Activity for this cast.
                if (videoUri != null) {
                    WatchVideoActivity.launch((Activity) getContext(), view, videoUri.toString());
                }
            } else if (view == taggedPeopleText || view == addTagButton) {
                if (fragmentRef == null) {
                    throw new RuntimeException("call QuestionCardLayout.setTargetFragment()");
                }

                if (fragmentRef.get() == null) {
                    return;
                }

                PostFollowerFragment fragment = fragmentRef.get();
                List<SimpleUser> users = taggedUsers;
                fragment.questionCard.setTargetFragment(fragment);
                Intent intent = new Intent(fragment.getActivity(), ChoicesTagActivity.class);
                // The current tags go to the tag screen as JSON under "ori_list"; the edited list
                // returns as JSON in "extras" under request code 0x6898.
                intent.putExtra("ori_list", Utils.getGson().toJson(users));
                fragment.startActivityForResult(intent, 0x6898);
            } else if (view == paidFeaturesButton) {
                EventBus.getDefault().post(new AppEvent.OnCreatePaidFeaturePost());
            } else if (view == keepPrivateInfoButton) {
                Utils.showTooltip(view, "Private poll will not be public. It will only be accessible by you and people you share the link with.");
            }
        }
    };
    private final CompoundButton.OnCheckedChangeListener privateSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (privateListener != null) {
                // Forwards every change of the private switch, and is ignored while no listener is
                // registered.
                privateListener.onPrivatePollChanged(isChecked);
            }
        }
    };
    /**
     * Besides typing, this watcher is called directly after an attachment is removed or rejected,
     * so that the link preview can be re-evaluated.
     */
    TextWatcher questionWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Shows the keyboard when the text is empty or has non-blank characters; text made
            // only of whitespace, such as "  ", trims to length 0 while not being empty, so it
            // skips the call.
            if (s.toString().trim().length() != 0 || s.toString().isEmpty()) {
                Utils.showKeyboard(context, questionInput);
            }

            // Runs only with no photo section shown, non-empty text and the preview hidden; once
            // the preview is visible, further edits do not update it here.
            if (photoSection.getVisibility() != VISIBLE
                    && s.length() > 0 && previewView.getVisibility() != VISIBLE) {
                PreviewView view = previewView;
                String url = PostUtil.extractUrl(s);
                // With no link in the text, all preview state is reset, so the same link can be
                // previewed again later.
                if (url == null) {
                    view.loadingUrl = null;
                    view.dismissedUrl = null;
                    view.previewResult = null;
                    view.setVisibility(GONE);
                } else if (TextUtils.equals(url, view.dismissedUrl)) {
                    // the user already closed the preview of this link
                    view.loadingUrl = null;
                    view.previewResult = null;
                    view.setVisibility(GONE);
                } else if (TextUtils.equals(view.loadingUrl, url)) {
                    // The same link is already loading, so the preview is shown again without
                    // starting another request.
                    view.setVisibility(VISIBLE);
                } else {
                    // A new link clears the old preview content, shows progress and starts
                    // loading; PreviewViewCallback receives the result.
                    view.loadingUrl = url;
                    view.thumbnail.setImageDrawable(null);
                    view.titleText.setText(null);
                    view.urlText.setText(url);
                    view.descriptionText.setText(null);
                    view.progressView.setVisibility(VISIBLE);
                    view.setVisibility(VISIBLE);
                    PostController.loadUrlPreview(view.getContext(), url, new PreviewViewCallback(view));
                }
            }
        }
    };

    public QuestionCardLayout(Context context) {
        super(context);
        initView(context);
    }

    public QuestionCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public QuestionCardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Each piece is stored as a string, or null when absent; tags are kept as JSON, and an
        // empty list is stored as null.
        ss.videoUri = videoUri == null ? null : videoUri.toString();
        ss.photoUrl = photos.isEmpty() ? null : photos.get(0).getImageUrl();
        ss.taggedUsers = taggedUsers == null || taggedUsers.isEmpty() ? null : Utils.getGson().toJson(taggedUsers);

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // The video is restored before the photo, and showPhotoUrl clears videoUri, so if both
        // were present the photo would be kept.
        if (ss.videoUri != null) {
            videoUri = Uri.parse(ss.videoUri);
            showVideoPreview();
        }

        String url = ss.photoUrl;
        if (!TextUtils.isEmpty(url)) {
            showPhotoUrl(url);
        }

        if (ss.taggedUsers != null) {
            showTaggedUsers(SimpleUser.asList(ss.taggedUsers));
        }
    }

    /**
     * True only when the text has at least one non-whitespace character.
     */
    public final boolean hasQuestionText() {
        return questionInput != null
                && questionInput.getText() != null
                && !TextUtils.isEmpty(questionInput.getText().toString().trim());
    }

    public final boolean isPreviewShowing() {
        return previewView.getVisibility() == VISIBLE;
    }

    public void setOnQuestionTextChangedListener(TextWatcher listener) {
        // Adds another watcher alongside questionWatcher rather than replacing it; in edit mode
        // questionInput is null and the call is ignored.
        if (questionInput != null) {
            questionInput.addTextChangedListener(listener);
        }
    }

    private void initView(Context context) {
        this.context = context;
        // In the layout editor nothing is inflated, so every view field stays null.
        if (isInEditMode()) {
            return;
        }
        View view = inflate(context, R.layout.card_question, this);
        profileImage = (CircularImageView) view.findViewById(R.id.profileImage);
        questionInput = (EditText) view.findViewById(R.id.question);
        taggedPeopleText = (TextView) view.findViewById(R.id.tagged_people);
        photoSection = (FrameLayout) view.findViewById(R.id.photo_section);
        deletePhotoButton = (ImageButton) view.findViewById(R.id.delete_photo);
        questionPic = (ImageView) view.findViewById(R.id.question_pic);
        previewView = (PreviewView) view.findViewById(R.id.preview_url);
        addTagButton = (ImageButton) view.findViewById(R.id.add_tag);
        addPhotoButton = (ImageButton) view.findViewById(R.id.add_photo);
        addVideoButton = (ImageButton) view.findViewById(R.id.add_video);
        playView = view.findViewById(R.id.play);
        paidFeaturesButton = (Button) view.findViewById(R.id.paid_features);
        keepPrivateInfoButton = (ImageButton) view.findViewById(R.id.keep_private_info);
        keepPrivateSwitch = (SwitchCompat) view.findViewById(R.id.keep_private);

        taggedPeopleText.setOnClickListener(clickListener);
        deletePhotoButton.setOnClickListener(clickListener);
        addTagButton.setOnClickListener(clickListener);
        addPhotoButton.setOnClickListener(clickListener);
        addVideoButton.setOnClickListener(clickListener);
        photoSection.setOnClickListener(clickListener);
        paidFeaturesButton.setOnClickListener(clickListener);
        keepPrivateInfoButton.setOnClickListener(clickListener);

        questionInput.addTextChangedListener(questionWatcher);
        keepPrivateSwitch.setOnCheckedChangeListener(privateSwitchListener);

        // The tag line stays hidden until showTaggedUsers receives at least one user.
        taggedPeopleText.setVisibility(GONE);
        mentionHelper = new MentionHelper(questionInput);

        String photoUrl = AgmoUser.getInstance(getContext()).getUser().getUserProfile().getPhotoUrl();
        // The anonymous setting takes precedence over the user's photo; with neither, the image
        // keeps its layout default.
        if (PrefUtil.isAnon(getContext())) {
            profileImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.anonymous_ph));
        } else if (!TextUtils.isEmpty(photoUrl)) {
            ImageLoader.getInstance().displayImage(photoUrl, profileImage);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A LayoutTransition animates the children's visibility changes, such as the photo
            // section and the link preview appearing.
            LayoutTransition transition = new LayoutTransition();
            setLayoutTransition(transition);
        }
    }

    public void setTargetFragment(PostFollowerFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    /*
     * Activity
     */
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isValidVideo = false;

        switch (requestCode) {
            case 0x23b:
            case 0x23c:
                if (resultCode == Activity.RESULT_OK) {
                    // A video result without data is reported and leaves videoUri null; the break
                    // exits the switch before any validation.
                    videoUri = data.getData();

                    if (videoUri == null) {
                        Toast.makeText(getContext(), "Unable to fetch video", Toast.LENGTH_LONG).show();
                        break;
                    }

                    isValidVideo = true;
                    // Only gallery picks are checked for length; camera captures rely on the
                    // duration limit set on the intent.
                    if (0x23b == requestCode) {
                        String[] columns = new String[]{"duration"};
                        Cursor cursor = MediaStore.Video.query(getContext().getContentResolver(), videoUri, columns);
                        // If the cursor has no row, the video's metadata can't be read, so the
                        // pick counts as invalid.
                        isValidVideo = cursor.moveToFirst();
                        if (!isValidVideo) {
                            Toast.makeText(getContext(), "Unable to fetch video data", Toast.LENGTH_LONG).show();
                        } else {
                            // The duration is in milliseconds and anything above 16000 is
                            // rejected; for example, 15400 passes and 16500 is refused.
                            if (cursor.getLong(0) > 16000) {
                                Toast.makeText(getContext(), "Maximum video length is 15 seconds.", Toast.LENGTH_LONG).show();
                                isValidVideo = false;
                            }
                        }
                    }

                    if (isValidVideo) {
                        showVideoPreview();
                    } else {
                        // A rejected video clears the whole attachment and reruns the watcher, as
                        // deleting an attachment does.
                        videoUri = null;
                        photoSection.setVisibility(GONE);
                        questionPic.setImageBitmap(null);
                        photos.clear();
                        questionWatcher.afterTextChanged(questionInput.getText());
                    }
                }
                break;

            case 0x6898:
                if (resultCode == Activity.RESULT_OK) {
                    // The tag screen's result replaces the current tag list.
                    showTaggedUsers(SimpleUser.asList(data.getStringExtra("extras")));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public final void onPhotoPicked(Intent data) {
        // The picked item's URI string serves both as the image source and as the stored photo
        // URL.
        String dataString = data.getDataString();
        showPhotoUrl(dataString);
    }

    @Override
    public final void onPhotoCancelled() {
        // no-op
    }

    private void showPhotoUrl(String dataString) {
        // An empty or null string is ignored, leaving any current attachment in place.
        if (!TextUtils.isEmpty(dataString)) {
            photoSection.setVisibility(VISIBLE);
            playView.setVisibility(GONE);
            ImageLoader.getInstance().displayImage(dataString, questionPic);
            photos.clear();
            // Replaces any earlier photo and clears the video, so the card keeps at most one
            // attachment.
            photos.add(new Photo().withImageUrl(dataString));
            videoUri = null;
            previewView.hide();
        }
    }

    private void showTaggedUsers(List<SimpleUser> users) {
        taggedUsers.clear();
        taggedUsers.addAll(users);
        StringBuilder taggedPeopleTextBuffer = new StringBuilder();
        int usersSize = users.size();
        for (int i = 0; i < usersSize; i++) {
            // Appends ", " after every name, and the trailing pair is removed below; for example,
            // names Ann and Bo give "Ann, Bo, ", which becomes "Ann, Bo".
            taggedPeopleTextBuffer.append(users.get(i).getName()).append(", ");
        }

        if (users.isEmpty()) {
            // An empty list hides the line and leaves its text empty; the two-character trim runs
            // only when there was at least one name.
            taggedPeopleText.setVisibility(GONE);
        } else {
            taggedPeopleTextBuffer.delete(taggedPeopleTextBuffer.length() - 2, taggedPeopleTextBuffer.length());
            taggedPeopleText.setVisibility(VISIBLE);
        }
        taggedPeopleText.setText(taggedPeopleTextBuffer.toString());
    }

    private void showVideoPreview() {
        if (videoUri != null) {
            // Reuses the photo area with the play overlay visible, and loads the video URI into
            // questionPic through ImageLoader.
            photoSection.setVisibility(VISIBLE);
            playView.setVisibility(VISIBLE);
            ImageLoader.getInstance().displayImage(videoUri.toString(), questionPic);
            // A video replaces any photo, which keeps the two attachments exclusive.
            photos.clear();
            previewView.hide();
        }
    }

    public void setHasPurchaseData(boolean hasPurchaseData) {
        // When purchase data exists, the button gets the inactive style and stops responding to
        // clicks; otherwise its style and the shared click listener are restored.
        if (hasPurchaseData) {
            paidFeaturesButton.setBackgroundResource(R.drawable.vote2_btn_inactive);
            paidFeaturesButton.setTextColor(Color.WHITE);
            paidFeaturesButton.setOnClickListener(null);
        } else {
            paidFeaturesButton.setBackgroundResource(R.drawable.white_green_btn);
            paidFeaturesButton.setTextColor(ContextCompat.getColor(getContext(), R.drawable.textcolor_white_green_press));
            paidFeaturesButton.setOnClickListener(clickListener);
        }
    }

    public void setOnPrivatePollListener(KeepPollPrivateListener keepPollPrivateListener) {
        this.privateListener = keepPollPrivateListener;
    }

    public interface KeepPollPrivateListener {
        void onPrivatePollChanged(boolean checked);
    }

    /**
     * The strings must be read from the Parcel in the same order writeToParcel writes them: video,
     * photo, tags.
     */
    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        String videoUri;
        String photoUrl;
        String taggedUsers;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            videoUri = in.readString();
            photoUrl = in.readString();
            taggedUsers = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(videoUri);
            out.writeString(photoUrl);
            out.writeString(taggedUsers);
        }
    }
}
