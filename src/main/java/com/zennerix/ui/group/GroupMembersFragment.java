/*
 * Shows one group's info screen (photo, name, member count and member list) and lets any member
 * quit, while only admins can rename the group, change its photo or add members. onCreateView
 * builds the Group from the "group" JSON argument, swaps in the GroupHolder cached instance when
 * one matches, wires listeners according to isIsAdmin and starts loadMembers. Each network call
 * goes through a GroupController callback or an Ion multipart upload behind a ProgressDialog that
 * its callback dismisses. The Group's members count is the shared state: loadMembers,
 * onActivityResult and onUserRemoved each change or read it and then refresh the label through
 * updateMemberCount.
 */
package com.zennerix.ui.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrolor.AgmoUser;
import com.norrolor.ErrorUtil;
import com.norrolor.ImageUtil;
import com.norrolor.PhotoPickerHelper;
import com.norrolor.URLConst;
import com.norrolor.Utils;
import com.norrolor.widget.CircularImageView;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.controller.GroupController;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.AgmoError;
import com.zennerix.model.Group;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.gallery.GalleryAlbumActivity;
import com.zennerix.ui.post.ChoicesTagActivity;
import com.zennerix.ui.profile.ProfileActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupMembersFragment extends Fragment implements PhotoPickerHelper.onPhotoSelected,
        GroupMemberAdapter.onUserRemoveListener {

    /**
     * The returned fragment needs args holding a non-empty "group" JSON string, because
     * onCreateView calls methods on the parsed group without a null check.
     */
    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new GroupMembersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private LinearLayout photoCard;
    private CircularImageView groupPhoto;
    TextView groupName;
    private TextView groupCount;
    private ImageButton overflowButton;
    private LinearLayoutCompat memberList;
    private ListView memberListView;
    private View quitButton;
    private View progressBar;
    /**
     * Bound to this fragment; onResume fetches it again so the picker reports to the current
     * instance.
     */
    private PhotoPickerHelper photoPicker;
    private Uri photoUri;

    private GroupMemberAdapter memberAdapter;

    /**
     * Package-private and replaced after a successful rename, so every later call reads the
     * returned Group.
     */
    Group group;

    private PopupMenu popupMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Group Info");
        View view = inflater.inflate(R.layout.fragment_group_members, container, false);
        photoCard = (LinearLayout) view.findViewById(R.id.group_photo_card);
        groupPhoto = (CircularImageView) (view.findViewById(R.id.image));
        groupName = (TextView) view.findViewById(R.id.group_name);
        groupCount = (TextView) (view.findViewById(R.id.group_count));
        overflowButton = (ImageButton) (view.findViewById(R.id.overflow));
        memberList = (LinearLayoutCompat) view.findViewById(R.id.member_list);
        memberListView = (ListView) view.findViewById(R.id.listView);
        quitButton = view.findViewById(R.id.quit_group);
        progressBar = view.findViewById(R.id.progressbar);
        quitButton.setOnClickListener(clickListener);
        photoPicker = PhotoPickerHelper.getInstance(this);

        Bundle args = getArguments();
        if (args != null) {
            String groupJson = args.getString("group");
            if (!TextUtils.isEmpty(groupJson)) {
                group = Group.fromJson(groupJson);
                // When GroupHolder finds a matching cached Group, that instance is used instead of
                // the freshly parsed copy, so count changes made here land on the object the
                // holder keeps.
                Group cache = GroupHolder.find(group);
                if (cache != null) {
                    group = cache;
                }
            }
        }

        // The add button sits inside memberList; for non-admins it is removed from the layout and
        // the overflow hidden, so rename, photo change and adding members can't be reached.
        View addMemberButton = memberList.findViewById(R.id.add_options);
        if (group.isIsAdmin()) {
            addMemberButton.setOnClickListener(clickListener);
            overflowButton.setOnClickListener(clickListener);
            photoCard.setOnClickListener(clickListener);
            groupPhoto.setOnCircularClickListener(photoClickListener);
        } else {
            memberList.removeView(addMemberButton);
            overflowButton.setVisibility(View.GONE);
        }
        // Starts empty with the expected count as capacity; loadMembers fills it page by page.
        List<SimpleUser> members = new ArrayList<>(group.getMembersCount());
        memberAdapter = new GroupMemberAdapter(getActivity(), members, group);
        // The adapter calls back through onUserRemoved after removing a user, which only refreshes
        // the count label.
        memberAdapter.removeListener = this;
        memberListView.setAdapter(memberAdapter);
        memberListView.setOnItemClickListener(memberClickListener);
        if (!TextUtils.isEmpty(group.getPhotoThumbnailUrl())) {
            ImageLoader.getInstance().displayImage(group.getPhotoThumbnailUrl(), groupPhoto);
        }
        groupName.setText(group.getGroupName());
        updateMemberCount();

        // Built for every user, but only admins can open it, since the overflow click is wired
        // only in the admin branch.
        popupMenu = new PopupMenu(getActivity(), overflowButton);
        popupMenu.getMenuInflater().inflate(R.menu.popup_members_group, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuClickListener);
        loadMembers();
        return view;
    }

    /**
     * Opens ProfileActivity for the SimpleUser at the tapped row.
     */
    private final AdapterView.OnItemClickListener memberClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SimpleUser user = (SimpleUser) parent.getItemAtPosition(position);
            ProfileActivity.start(getActivity(), user);
        }
    };

    /**
     * Launches the same single-photo gallery pick as the photo card branch of clickListener; the
     * result returns through onActivityResult to onPhotoPicked.
     */
    private final CircularImageView.onCircularClickListener photoClickListener
            = new CircularImageView.onCircularClickListener() {
        @Override
        public void onCircularClick(View v) {
            Bundle args = new Bundle(1);
            args.putBoolean("single", true);
            photoPicker.startPicker(GroupMembersFragment.this, GalleryAlbumActivity.class, args);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        photoPicker = PhotoPickerHelper.getInstance(this);
    }

    private final PopupMenu.OnMenuItemClickListener menuClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.edit:
                    // Converts 16dp to pixels for the dialog padding, e.g. 32 px on a screen with
                    // density 2.0.
                    final int dp16 = (int) TypedValue.applyDimension(TypedValue
                            .COMPLEX_UNIT_DIP, 16,getResources().getDisplayMetrics());
                    LinearLayout layout = new LinearLayout(getActivity());
                    layout.setPadding(dp16, dp16, dp16, dp16);
                    final EditText text = new EditText(getActivity());
                    text.setHint("Group name");
                    text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    text.setSingleLine(true);
                    text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    layout.addView(text);

                    new AlertDialog.Builder(getActivity())
                            .setView(layout)
                            .setTitle("Edit Group Name")
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Input is trimmed, so whitespace-only text counts as empty
                                    // and shows an alert without sending any request.
                                    final String newName = text.getText().toString().trim();
                                    if (TextUtils.isEmpty(newName)) {
                                        Crouton.makeText(getActivity(), "Field is empty", Style.ALERT).show();
                                    } else {
                                        final ProgressDialog dialog1 = ProgressDialog.show(getActivity(), "", "", true);
                                        GroupController.updateGroup(getActivity(), new NetworkCallback() {
                                            @Override
                                            public void onCompleted(Exception e, Object result) {
                                                // The cast runs before the error check, but the
                                                // result is used only in the success branch.
                                                Group group = (Group) result;
                                                if (dialog1 != null) {
                                                    dialog1.dismiss();
                                                }
                                                if (e != null) {
                                                    ErrorUtil.showError(getActivity(), e);
                                                } else {
                                                    // After this the fragment's group is the server's
                                                    // returned object, so a later quit or photo upload
                                                    // uses its id.
                                                    GroupMembersFragment.this.group = group;
                                                    groupName.setText(group.getGroupName());
                                                }
                                            }
                                        }, group.getGroupId(), newName);
                                    }
                                }
                            })
                            .show();
                    return true;

            }
            return false;
        }
    };


    /**
     * add_options is matched by id, the other views by identity against the fields set in
     * onCreateView.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.add_options) {
                Intent intent = new Intent(getActivity(), ChoicesTagActivity.class);
                // Passes an empty JSON list as "ori_list", so the chooser opens with nothing
                // preselected; its pick comes back under "extras" with ADD_CHOICE_TAG_REQUEST.
                intent.putExtra("ori_list",
                        Utils.getGson().toJson(Collections.emptyList()));
                startActivityForResult(intent, ADD_CHOICE_TAG_REQUEST);
            } else if (v == photoCard || v == groupPhoto) {
                Bundle args = new Bundle(1);
                args.putBoolean("single", true);
                photoPicker.startPicker(GroupMembersFragment.this, GalleryAlbumActivity.class, args);
            } else if (v == overflowButton) {
                popupMenu.show();
            } else if (v == quitButton) {
                // On a successful quit the host activity gets RESULT_OK and finishes; on failure
                // the error is shown and the screen stays.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Quit Group")
                        .setMessage("Are you sure you want to quit " + group.getGroupName() + "?")
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final ProgressDialog dialog1 = ProgressDialog.show(getActivity(), "", "", true);
                                GroupController.deleteGroup(getActivity(), new NetworkCallback() {
                                    @Override
                                    public void onCompleted(Exception e, Object result) {
                                        if (dialog1 != null) {
                                            dialog1.dismiss();
                                        }
                                        if (e != null) {
                                            ErrorUtil.showError(getActivity(), e);
                                        } else {
                                            getActivity().setResult(Activity.RESULT_OK);
                                            getActivity().finish();
                                        }
                                    }
                                }, group.getGroupId());
                                // The confirmation closes at once while the request runs behind
                                // the progress dialog.
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    };

    private static final int ADD_CHOICE_TAG_REQUEST = 57978;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the picker helper first so photo picks reach onPhotoPicked;
        // the switch then handles only the member chooser.
        PhotoPickerHelper.getInstance(this).onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ADD_CHOICE_TAG_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    String json = data.getStringExtra("extras");
                    List<SimpleUser> added = Utils.getGson().fromJson(json, new TypeToken<List<SimpleUser>>() {
                    }.getType());
                    if (!added.isEmpty()) {
                        List<SimpleUser> uniqueMembers = new ArrayList<>();
                        // Drops users already in the loaded list using SimpleUser.contains/equals:
                        // with members [A, B] and a pick of [B, C], only C is sent.
                        List<SimpleUser> existing = memberAdapter.members;
                        for (SimpleUser user : added) {
                            if (!existing.contains(user)) {
                                uniqueMembers.add(user);
                            }
                        }
                        addMembers(group.getGroupId(), uniqueMembers);
                        // The count rises by the new users before the request completes, e.g. 10 +
                        // 1 = 11; when every pick was a duplicate it rises by 0 and addMembers
                        // sends nothing.
                        int newCount = group.getMembersCount() + uniqueMembers.size();
                        group.setMembersCount(newCount);
                        updateMemberCount();
                    }
                }
        }
    }

    /**
     * getQuantityString picks the plural form by the count and formats that same count into the
     * text.
     */
    private void updateMemberCount() {
        groupCount.setText(getResources().getQuantityString(R.plurals.member_count,
                group.getMembersCount(), group.getMembersCount()));
    }

    @Override
    public final void onPhotoPicked(Intent data) {
        // A cancelled or empty pick leaves the photo unchanged.
        if (data == null || data.getData() == null) {
            return;
        }
        photoUri = data.getData();
        // The picked image is shown at once, before the upload finishes.
        ImageLoader.getInstance().displayImage(data.getDataString(), groupPhoto);

        // The URI is resolved to a file path, and the compressed copy of that file is what gets
        // uploaded.
        String photo = Utils.getRealPathFromUri(getActivity(), photoUri);
        final String groupId = group.getGroupId();
        // upload the group photo
        final ProgressDialog dialog1 = ProgressDialog.show(getActivity(), "", "Uploading...", true, false);
        String endpoint = URLConst.getGroupPhotoUrl(AgmoUser.getInstance(getActivity()).getAccessToken(), groupId);
        File file = new File(photo);
        file = ImageUtil.compressImage(getActivity(), file);
        // Uploads the file as one multipart part named after the file and reads the reply as a
        // string with its response headers.
        Ion.with(getActivity())
                .load(endpoint)
                .setMultipartFile(file.getName(), file)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (dialog1 != null) {
                            dialog1.dismiss();
                        }
                        // A non-200 status counts as failure even without an exception; the
                        // response body is wrapped in an AgmoError so ErrorUtil can show it.
                        // Success needs no further step because the preview is already shown.
                        if (e != null || stringResponse.getHeaders().code() != 200) {
                            if (e == null) {
                                e = new AgmoError(stringResponse.getResult());
                            }
                            ErrorUtil.showError(getActivity(), e);
                        }


                    }
                });
    }

    @Override
    public final void onPhotoCancelled() {
    }

    /**
     * The adapter does the removal itself; this only redraws the label from the group's count.
     */
    @Override
    public final void onUserRemoved() {
        updateMemberCount();
    }

    /**
     * Pages through members: offset is the adapter's current count and limit is the group's count
     * plus 5, recomputed on each call. Example: count 10 gives limit 15 at offset 0; if 15 come
     * back, the count becomes 15 and the next call asks for 20 at offset 15. Paging stops once a
     * page returns fewer than limit.
     */
    private void loadMembers() {
        String accessToken = AgmoUser.getInstance(getActivity()).getAccessToken();
        final int limit = group.getMembersCount() + 5;
        GroupController.getGroupMembers(getActivity(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                // The cast runs before the error check; the list is only used on success.
                List<SimpleUser> members = (List<SimpleUser>) result;
                // The spinner is hidden on both success and failure.
                progressBar.setVisibility(View.GONE);
                if (e != null) {
                    ErrorUtil.showError(getActivity(), e);
                } else {
                    memberAdapter.addAll(members);
                    // The count becomes the number of members loaded so far.
                    group.setMembersCount(memberAdapter.getCount());
                    updateMemberCount();
                    // A full page may mean more members remain, so it fetches the next page,
                    // appending to the same adapter.
                    if (members.size() >= limit) {
                        loadMembers();
                    }
                }
            }
        }, accessToken, group.getGroupId(), limit, memberAdapter.getCount());
    }


    /**
     * Sends the chosen user ids in one request; on success the list is cleared and reloaded from
     * offset 0, which also resets the count to the number actually loaded.
     */
    private void addMembers(String groupId, List<SimpleUser> members) {
        if (!members.isEmpty()) {
            List<String> ids = new ArrayList<>(members.size());
            for (SimpleUser user : members) {
                ids.add(user.getUserId());
            }
            // The confirmation message reports how many ids were sent, not a count returned by the
            // server.
            final int count = members.size();
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "", true);
            GroupController.addGroupMembers(getActivity(), new NetworkCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (e != null) {
                        ErrorUtil.showError(getActivity(), e);
                    } else {
                        memberAdapter.clear();
                        loadMembers();
                        String msg = "Added " + getResources().getQuantityString(R.plurals.member_count, count, count);
                        Crouton.makeText(getActivity(), msg, Style.INFO).show();
                    }
                }
            }, groupId, ids);
        }
    }
}
