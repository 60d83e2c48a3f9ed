/*
 * Builds the footer bar of a post card, with like and comment counts, a like checkbox, and share,
 * comments and overflow controls. bindPost must run before any click, since every handler reads
 * the bound post. Toggling the checkbox updates the post's like state and count locally at once,
 * redraws the counts and queues a background like job. The end of the like animation is reported
 * through FooterCallback. The overflow button builds a popup menu from the post's owner, target,
 * status, expiry and privacy. Its item handler starts screens and services directly, or hands
 * report and retrieve-link actions to listeners the host sets.
 */
package com.norrolor.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.norrolor.AgmoEnum;
import com.norrolor.AgmoUser;
import com.norrolor.PrefUtil;
import com.norrolor.SocialUtil;
import com.norrolor.TimeUtil;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.job.LikePostOrChoiceJob;
import com.zennerix.model.Post;
import com.zennerix.services.DeleteService;
import com.zennerix.ui.dialog.ReportSpamDialog;
import com.zennerix.ui.post.EditPostDialog;
import com.zennerix.ui.post.PaidFeaturesActivity;
import com.zennerix.ui.wall.HappeningDetailActivity;

public class CardFooter extends LinearLayout {

    private Animation likeAnimation;
    private View shareIcon, commentsIcon, overflowIcon;
    private Button likeCountButton;
    private CheckBox favouriteCheckBox;
    private String userId;
    private Post post;
    private BoostReportListener boostReportListener;
    private RetrieveLinkListener retrieveLinkListener;
    private FooterCallback footerCallback;

    public CardFooter(Context context) {
        super(context);
        initViews(context);
    }

    public CardFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CardFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.card_footer_view, this, true);
        setOrientation(LinearLayout.HORIZONTAL);
        // The footer itself matches none of the branches in clickListener, so this makes the bar
        // clickable but taps on it do nothing.
        setOnClickListener(clickListener);
        likeCountButton = (Button) findViewById(R.id.like_count);
        favouriteCheckBox = (CheckBox) findViewById(R.id.favourite);
        commentsIcon = findViewById(R.id.comments_icon);
        shareIcon = findViewById(R.id.share_icon);
        overflowIcon = findViewById(R.id.overflow);
        likeCountButton.setOnClickListener(clickListener);
        commentsIcon.setOnClickListener(clickListener);
        shareIcon.setOnClickListener(clickListener);
        overflowIcon.setOnClickListener(clickListener);
        // One animation instance is loaded here and reused for every like.
        likeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.btn_anim);
        likeAnimation.setAnimationListener(animationListener);
        // The current user id is read once here and later compared with the post author to decide
        // whether owner menu items appear.
        userId = AgmoUser.getInstance(getContext()).getUser().getUserId();
    }

    public final void bindPost(Post post) {
        this.post = post;
        updateCounts();
        // The listener is detached while the bound state is set. Rebinding a recycled footer
        // therefore does not count as a user toggle, change the like count or enqueue a like job.
        favouriteCheckBox.setOnCheckedChangeListener(null);
        favouriteCheckBox.setChecked(post.isIsLiked());
        favouriteCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    private void updateCounts() {
        // The plural form is chosen by the count itself, e.g. 1 versus 2 likes.
        final String likeCount = getResources().getQuantityString(R.plurals.like_count,
                post.getLikesCount(), post.getLikesCount());
        final String commentCount = getResources().getQuantityString(R.plurals.comment_count,
                post.getCommentsCount(), post.getCommentsCount());
        // Both counts share one button, separated by spaces.
        likeCountButton.setText(likeCount + "       " + commentCount);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The like count and the comments icon open the same detail screen and differ only in
            // the boolean flag passed.
            if (v == likeCountButton) {
                HappeningDetailActivity.start(getContext(), post.getPostId(), false);
            } else if (v == commentsIcon) {
                HappeningDetailActivity.start(getContext(), post.getPostId(), true);
            } else if (v == shareIcon) {
                SocialUtil.shareWebsiteLink(getContext(), post.getWebsiteLink());
            } else if (v == overflowIcon) {
                final PopupMenu popup = new PopupMenu(getContext(), v);
                popup.getMenuInflater().inflate(R.menu.popup_post_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(menuItemListener);
                if (!TextUtils.isEmpty(post.getExpiryDate())){
                    final String expiryDate = "Expiry: " + TimeUtil.formatDateTime(post.getExpiryDate());
                    // Added as a plain item with group 0, id 0 and order 1. Id 0 matches no case
                    // in menuItemListener, so tapping it does nothing.
                    popup.getMenu().add(0, 0, 1, expiryDate);
                }
                // Only the post's author gets the owner items. Sponsored posts get the report
                // items; all other posts get the boost items.
                if (userId.equals(post.getUser().getUserId())) {
                    popup.getMenuInflater().inflate(R.menu.popup_post_menu_self, popup.getMenu());
                    if (post.getPostTarget() == AgmoEnum.PostTarget.SPONSORED.code) {
                        popup.getMenuInflater().inflate(R.menu.popup_post_menu_self_report,
                                popup.getMenu());
                    } else {
                        popup.getMenuInflater().inflate(R.menu.popup_post_menu_self_boost,
                                popup.getMenu());
                    }
                    // Posts whose campaign is over also get the boost items, including sponsored
                    // ones that would otherwise have only the report items.
                    if (post.getPostStatus() == AgmoEnum.PostStatus.CAMPAIGNOVER.code) {
                        popup.getMenuInflater().inflate(R.menu.popup_post_menu_self_boost,
                                popup.getMenu());
                    }
                }
                // The retrieve-link item depends only on privacy, not on who owns the post.
                if (post.isPrivate()) {
                    popup.getMenuInflater().inflate(R.menu.popup_retrieve_link,
                            popup.getMenu());
                }
                popup.show();
            }
        }
    };

    /**
     * Returns true for each recognised id and false for any other, such as the expiry item.
     */
    final PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.boost:
                    PaidFeaturesActivity.start(getContext(), post.getPostId());
                    handled = true;
                    break;
                case R.id.delete:
                    DeleteService.deletePost(getContext(), post.getPostId());
                    handled = true;
                    break;
                case R.id.edit_post:
                    // start editor
                    EditPostDialog.buildDialog(getContext(), post).show();
                    handled = true;
                    break;
                case R.id.share:
                    SocialUtil.shareWebsiteLink(getContext(), post.getWebsiteLink());
                    handled = true;
                    break;
                case R.id.report_spam:
                    // The cast requires the footer's context to be an Activity; any other context
                    // throws ClassCastException.
                    new ReportSpamDialog((Activity) getContext(), post.getPostId()).show();
                    handled = true;
                    break;
                case R.id.report:
                    // Report and retrieve-link are delegated to the host. With no listener set
                    // they still count as handled, so the tap is consumed silently.
                    if (boostReportListener != null) {
                        boostReportListener.onBoostReport(post.getPostId());
                    }
                    handled = true;
                    break;
                case R.id.retrieve_link:
                    if (retrieveLinkListener != null) {
                        retrieveLinkListener.onRetrieveLink(post);
                    }
                    handled = true;
                    break;
            }
            return handled;
        }
    };

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // update like count right now
            int likeCount = post.getLikesCount();
            if (isChecked) {
                likeCount++;
                // Only liking plays the animation, and its end triggers footerCallback, so
                // unliking never fires the callback.
                buttonView.startAnimation(likeAnimation);
            } else {
                likeCount--;
            }
            post.setIsLiked(isChecked);
            post.setLikesCount(likeCount);
            updateCounts();
            MyApplication.enqueueJob(
                    new LikePostOrChoiceJob(isChecked, post.getPostId(), PrefUtil.isAnon(getContext())));
        }
    };

    public void setFooterCallback(FooterCallback footerCallback) {
        this.footerCallback = footerCallback;
    }

    public void setBoostReportListener(BoostReportListener reportListener) {
        boostReportListener = reportListener;
    }

    public void setOnRetrieveLink(RetrieveLinkListener linkListener) {
        retrieveLinkListener = linkListener;
    }

    public interface FooterCallback {
        void onFooterAction();
    }

    public interface BoostReportListener {
        void onBoostReport(String postId);
    }

    public interface RetrieveLinkListener {
        void onRetrieveLink(Post post);
    }

    /**
     * Only the end of the animation is acted on; start and repeat are ignored.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (footerCallback != null) {
                footerCallback.onFooterAction();
            }
        }
    };
}
