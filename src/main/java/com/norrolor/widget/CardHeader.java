/*
 * Draws the header row of a post card: the author's picture, name and tag line, plus a sponsored
 * label or a timer. bindPost fills these from the post and decides which labels are visible.
 * Tapping the name, tag line or picture opens the author's profile. For anonymous posts the user
 * field stays null, so those taps do nothing.
 */
package com.norrolor.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.AgmoEnum;
import com.norrolor.Utils;
import com.zennerix.R;
import com.zennerix.model.Post;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.profile.ProfileActivity;

public class CardHeader  extends RelativeLayout {

    private Context context;
    private CircularImageView profileImage;
    private TextView profileName, tagLine, timeElapsed;
    private View timerView;
    private Post post;
    private boolean ownPost;
    private SimpleUser user;
    private final View.OnClickListener nameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == profileName || v == tagLine) {
                if (user != null) {
                    ProfileActivity.start(getContext(), user);
                }
            }
        }
    };
    private final CircularImageView.onCircularClickListener imageClickListener = new CircularImageView.onCircularClickListener() {
        @Override
        public final void onCircularClick(View v) {
            if (user != null) {
                ProfileActivity.start(getContext(), user);
            }
        }
    };

    public CardHeader(Context context) {
        super(context);
        initViews(context);
    }

    public CardHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CardHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.card_header_view, this, true);
        profileImage = (CircularImageView) findViewById(R.id.profileImage);
        profileName = (TextView) findViewById(R.id.profileName);
        tagLine = (TextView) findViewById(R.id.profileTagLine);
        timeElapsed = (TextView) findViewById(R.id.time_elapsed);
        timerView = findViewById(R.id.timer);
        profileName.setOnClickListener(nameClickListener);
        tagLine.setOnClickListener(nameClickListener);
        profileImage.setOnCircularClickListener(imageClickListener);
    }

    public final void bindPost(Post post, boolean showDetailView) {
        this.post = post;
        // Anonymous posts clear user so both click listeners skip opening a profile. The name and
        // picture below still come from post.getUser().
        this.user = post.isIsAnonymous() ? null : post.getUser();
        this.ownPost = showDetailView;
        final SimpleUser user = post.getUser();
        // The anonymity flag is passed along with the photo URL to the picture loader.
        Utils.loadProfilePicture(profileImage, user.getPhotoUrl(),
                post.isIsAnonymous());
        profileName.setText(user.getName());
        final String tagLineText = user.getTagLine();
        // An empty or null tag line hides the view with GONE so the row collapses.
        if (TextUtils.isEmpty(tagLineText)) {
            tagLine.setVisibility(View.GONE);
        } else {
            tagLine.setText(tagLineText);
            tagLine.setVisibility(View.VISIBLE);
        }

        // ownPost is simply the showDetailView argument. When it is false, a campaign-over post
        // hides the label before the sponsored check is reached.
        if (!ownPost) {
            if (post.getPostStatus() == AgmoEnum.PostStatus.CAMPAIGNOVER.code) {
                timeElapsed.setVisibility(View.INVISIBLE);
            } else {
                if (AgmoEnum.PostTarget.SPONSORED.code == post.getPostTarget()) {
                    timeElapsed.setVisibility(View.VISIBLE);
                    // Text and icon are set only for sponsored posts. For other posts a recycled
                    // header keeps the old text, hidden with INVISIBLE.
                    timeElapsed.setText("Sponsored");
                    timeElapsed.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.gem_icon, 0);
                } else {
                    timeElapsed.setVisibility(View.INVISIBLE);
                    timerView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (AgmoEnum.PostTarget.SPONSORED.code == post.getPostTarget()) {
                timeElapsed.setVisibility(View.VISIBLE);
                timeElapsed.setText("Sponsored");
                timeElapsed.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.gem_icon, 0);
            } else {
                timeElapsed.setVisibility(View.INVISIBLE);
                timerView.setVisibility(View.INVISIBLE);
            }
        }

        // This overrides the timer visibility set in the branches above: the timer shows whenever
        // the post has an expiry date and is GONE otherwise.
        timerView.setVisibility(TextUtils.isEmpty(post.getExpiryDate()) ? GONE : VISIBLE);
    }
}
