/*
 * Shows a card holding a horizontally scrolling list of suggested users. Each row has a photo, a
 * name, a tagline, a follow checkbox and a Facebook marker. The FrameLayout builds a padded card
 * container once and wires an HListView to a SuggestionAdapter. It forwards the touch-scroll and
 * idle states to an optional OnSwipeListener. setData replaces the adapter contents, and the
 * adapter's follow listener updates the tapped SimpleUser in place and hands the change to
 * FollowUserService. Row views are recycled, so the current user travels in the follow checkbox's
 * tag rather than in the listener.
 */
package com.norrolor.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrolor.Utils;
import com.zennerix.R;
import com.zennerix.model.SimpleUser;
import com.zennerix.services.FollowUserService;
import com.zennerix.ui.profile.ProfileActivity;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CardSuggestion extends FrameLayout {

    /**
     * Callback pair driven by the gallery's scroll state: start fires when a touch scroll begins,
     * end fires when scrolling returns to idle.
     */
    public interface OnSwipeListener {

        void onSwipeStart();
        void onSwipeEnd();
    }

    private HListView gallery;
    private SuggestionAdapter adapter;
    private OnSwipeListener swipeListener;

    public CardSuggestion(Context context) {
        super(context);
        initView(context);
    }

    public CardSuggestion(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    /**
     * Builds the view tree for both constructors. The frame gets horizontal padding from
     * list_card_padding_left, and a vertical LinearLayout with the card background holds the
     * inflated card_suggestion layout. Descendant focus is blocked on that container so its
     * children do not take focus.
     */
    private void initView(Context context) {
        int padding = getResources().getDimensionPixelSize(R.dimen.list_card_padding_left);
        setPadding(padding, 0, padding, 0);
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundResource(R.drawable.card_bg);
        container.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.card_suggestion, container, true);

        gallery = (HListView) container.findViewById(R.id.gallery);
        final TextView empty = (TextView) container.findViewById(android.R.id.empty);
        // The list shows this TextView while the adapter has no items.
        gallery.setEmptyView(empty);
        // The adapter starts on an empty list; setData fills it later.
        adapter = new SuggestionAdapter(context, new ArrayList<SimpleUser>());
        gallery.setAdapter(adapter);

        // Waits for the first layout pass that gives the gallery a real height, then sizes the
        // empty view to match so the card keeps the same height with or without suggestions. It
        // then unregisters itself so this runs once.
        gallery.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes before measurement report zero height; returning early keeps the
                // listener registered until a usable height arrives.
                if (gallery.getHeight() == 0) {
                    return;
                }

                empty.setHeight(gallery.getHeight());
                // Below API 16 only removeGlobalOnLayoutListener exists; the renamed method is
                // used from Jelly Bean on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    gallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    gallery.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });


        gallery.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsHListView view, int scrollState) {
                // 1: touch scroll, 0: idle
                if (scrollState == 1) {
                    // Only touch scroll and idle are forwarded. Any other state, such as fling,
                    // calls nothing, and with no listener set nothing happens.
                    if (swipeListener != null) {
                        swipeListener.onSwipeStart();
                    }
                } else if (scrollState == 0) {
                    if (swipeListener != null) {
                        swipeListener.onSwipeEnd();
                    }
                }
            }

            @Override
            public final void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        addView(container);
    }

    /**
     * Replaces the whole list: clear first, then append. Passing an empty list leaves the empty
     * view showing.
     */
    public void setData(List<SimpleUser> suggestions) {
        adapter.clear();
        adapter.addAll(suggestions);
    }

    /**
     * Adapter over a list it shares with ArrayAdapter: the constructor hands the list to super and
     * also keeps it as users.
     */
    static class SuggestionAdapter extends ArrayAdapter<SimpleUser> {

        private LayoutInflater inflater;
        private List<SimpleUser> users;

        public SuggestionAdapter(Context context, List<SimpleUser> objects) {
            super(context, 0, objects);
            inflater = LayoutInflater.from(context);
            this.users = objects;
        }

        @Override
        public void addAll(@NonNull Collection<? extends SimpleUser> collection) {
            users.addAll(collection);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // New rows get a ViewHolder in their tag and the shared follow listener once. Recycled
            // rows reuse both, because the listener reads the user from the checkbox tag that is
            // set on every bind below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_card_suggestion, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
                holder.followBox.setOnClickListener(followClickListener);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final SimpleUser user = getItem(position);

            Utils.setImageWithPlaceholder(holder.image, user.getPhotoUrl(), R.drawable.profilepic_ph);
            holder.firstName.setText(user.getName());
            holder.tagline.setText(user.getTagLine());
            // The label follows the user's flags. Following and requesting shows Requested,
            // following alone shows Following, otherwise Follow.
            holder.followBox.setChecked(user.isIsFollowing());
            if (user.isIsFollowing()){
                if(user.isIsFollowRequesting()){
                    holder.followBox.setText("Requested");

                }else{
                    holder.followBox.setText("Following");
                }
            }
            else{
                holder.followBox.setText("Follow");
            }
            // Rebinding the tag is what points a recycled checkbox at this position's user.
            holder.followBox.setTag(user);

            // A new listener is created on each bind because it captures this position's user to
            // open the profile.
            holder.container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.start(getContext(), user);
                }
            });
            holder.facebookIcon.setVisibility(user.isIsFacebookFriend() ? View.VISIBLE : View.GONE);

            return convertView;
        }

        /**
         * Runs after the CheckBox has toggled, so isChecked is the new wanted state. It changes
         * the tagged SimpleUser in place, sets the label, then starts FollowUserService with that
         * state and the user's id. For a private user the requesting flag mirrors the new state:
         * checking gives Requested, and unchecking clears it and gives Follow. For a public user
         * the requesting flag is left as it was.
         */
        View.OnClickListener followClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox followButton = (CheckBox) v;
                boolean follow = followButton.isChecked();
                SimpleUser user = (SimpleUser) v.getTag();

                user.setIsFollowing(follow);
                if(user.isIsPrivate()){
                    user.setIsFollowRequesting(follow);
                }
                if(follow){
                    if(user.isIsFollowRequesting()){
                        followButton.setText("Requested");

                    }else{

                        followButton.setText("Following");
                    }

                }else{
                    followButton.setText("Follow");
                }

                FollowUserService.startFollowing(v.getContext(), follow, user.getUserId());
            }
        };

        /**
         * Removes the user held in the clicked view's tag from the adapter.
         */
        View.OnClickListener removeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleUser user = (SimpleUser) v.getTag();
                remove(user);
            }
        };

        /**
         * Caches a row's child views so getView looks them up only when a row is inflated.
         */
        private class ViewHolder {

            public LinearLayout container;
            public CircularImageView image;
            public TextView firstName;
            public TextView tagline;
            public CheckBox followBox;
            public ImageView facebookIcon;

            public ViewHolder(View view) {
                container = (LinearLayout) view.findViewById(R.id.container);
                image = (CircularImageView) view.findViewById(R.id.image);
                firstName = (TextView) view.findViewById(R.id.first_name);
                tagline = (TextView) view.findViewById(R.id.tagline);
                followBox = (CheckBox) view.findViewById(R.id.follow);
                facebookIcon = (ImageView) view.findViewById(R.id.fb_icon);
            }
        }
    }
}
