/*
 * Renders a poll post as a card. It has a header, question text with mentions, tagged users and
 * web links, an optional photo or video thumbnail, a link preview, votable choice rows, an
 * optional row for suggesting a choice, and a footer. bindPost stores the post and fills every
 * part; the click listeners later read that stored post, so bindPost must run before any tap.
 * bindChoices rebuilds the choice rows from a pool on each bind and after each vote. A vote
 * updates the Choice in place, enqueues a LikePostOrChoiceJob, and rebinds either at once or after
 * a button animation.
 */
package com.norrolor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.AgmoEnum;
import com.norrolor.ChoiceSorter;
import com.norrolor.PrefUtil;
import com.norrolor.TimeUtil;
import com.norrolor.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.job.LikePostOrChoiceJob;
import com.zennerix.model.Choice;
import com.zennerix.model.Post;
import com.zennerix.ui.WatchVideoActivity;
import com.zennerix.ui.gallery.PhotoViewActivity;
import com.zennerix.ui.wall.HidePostListener;
import com.zennerix.util.PostUtil;

import java.util.LinkedList;
import java.util.List;

public class CardText extends FrameLayout {

    private CardHeader header;
    private CardFooter footer;

    private LinearLayoutCompat choicesList;

    /**
     * These listeners reach the footer only inside bindPost, so they must be set before binding to
     * take effect.
     */
    private CardFooter.BoostReportListener boostReportListener;
    private CardFooter.RetrieveLinkListener retrieveLinkListener;
    /**
     * Receives the post id when the dismiss button is tapped; it may be null.
     */
    private HidePostListener hidePostListener;

    /**
     * The suggestion footer row. It is non-null only from when bindChoices adds it until the next
     * teardown removes it.
     */
    private View suggestItem;
    private Post post;

    private TextView question, resultType;
    private ScaleImageView questionPic;
    private View imageLayout;
    private PreviewPostView previewUrl;
    private View playButton;
    private LinearLayout dismissButton;

    private boolean expanded;
    /**
     * Resolved at the end of bindPost and sent as card_type in the add-option broadcast.
     */
    private AgmoEnum.PostLayout postLayout;
    private Context context;
    /**
     * Reused for every bind that has tagged users. It is cleared before each use, and this same
     * instance is set as the question's text.
     */
    private final SpannableStringBuilder textBuilder = new SpannableStringBuilder();

    /**
     * Field initializers run after the FrameLayout constructor, so getContext already returns the
     * context here.
     */
    private final Animation layoutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.layout_anim);

    /**
     * Pool of detached choice rows: bindChoices adds to it and getRow takes from its head.
     */
    private final List<View> recycledRows = new LinkedList<View>();
    /**
     * Starts the layout animation on the whole card whenever the footer reports an action.
     */
    private final CardFooter.FooterCallback footerCallback = new CardFooter.FooterCallback() {
        @Override
        public final void onFooterAction() {
            startAnimation(layoutAnimation);
        }
    };

    public CardText(Context context) {
        super(context);
        initView(context);
    }

    public CardText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Shared by both constructors. Inflates card_text into a padded vertical container with the
     * card background and blocked descendant focus, then caches the child views. Taps on the
     * picture and on the dismiss button both go to clickListener.
     */
    private void initView(Context context) {
        this.context = context;
        int padding = getResources().getDimensionPixelSize(R.dimen.list_card_padding_left);
        setPadding(padding, 0, padding, 0);
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundResource(R.drawable.card_bg);
        container.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.card_text, container, true);

        header = (CardHeader) container.findViewById(R.id.card_header);

        footer = (CardFooter) container.findViewById(R.id.card_footer);
        choicesList = (LinearLayoutCompat) container.findViewById(R.id.choices_text_list);
        choicesList.setOrientation(LinearLayoutCompat.VERTICAL);
        footer.setFooterCallback(footerCallback);

        question = (TextView) container.findViewById(R.id.question);
        resultType = (TextView) container.findViewById(R.id.result_type);

        questionPic = (ScaleImageView) container.findViewById(R.id.question_pic);
        questionPic.setOnClickListener(clickListener);

        imageLayout = container.findViewById(R.id.image_layout);

        playButton = container.findViewById(R.id.play);

        previewUrl = (PreviewPostView) container.findViewById(R.id.preview_url);

        dismissButton = (LinearLayout) container.findViewById(R.id.dismiss_btn);
        dismissButton.setOnClickListener(clickListener);

        addView(container);
    }

    /**
     * GONE removes the button's space from the layout, not just its drawing.
     */
    public void setDismissPollVisibility(boolean visible) {
        if (visible) {
            dismissButton.setVisibility(View.VISIBLE);
        } else {
            dismissButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the card from post and passes expand on to the header. Order matters: the link preview
     * depends on the image visibility set just before it, and postLayout is resolved only after
     * choices and footer are bound.
     */
    public final void bindPost(Post post, boolean expand) {
        this.post = post;
        this.expanded = expand;

        footer.setBoostReportListener(boostReportListener);
        footer.setOnRetrieveLink(retrieveLinkListener);
        header.bindPost(post, expanded);

        // title
        Spannable questionString = Utils.buildMentionSpans(question.getContext(), post.getQuestion());
        // Without tagged users, the mention spans are shown as they are, and link taps are enabled
        // only when at least one ClickableSpan exists. With tagged users, the text becomes the
        // question, a dash, then the names, and link movement is always on.
        if (post.getTagUsers().isEmpty()) {
            question.setText(questionString);
            if (questionString.getSpans(0, questionString.length(), ClickableSpan.class).length > 0) {
                question.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                question.setMovementMethod(null);
            }
        } else {
            textBuilder.clear();
            textBuilder.append(questionString).append(" - ");
            // Append tagged users
            Utils.appendUserNames(getContext(), post.getTagUsers(), textBuilder);
            question.setText(textBuilder);
            question.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // linking links
        Linkify.addLinks(question, Linkify.WEB_URLS);

        // image
        if (post.getPhotos().isEmpty()) {
            // Clearing the drawable keeps a previous bind's picture from staying in the view while
            // it is hidden.
            questionPic.setImageDrawable(null);
            imageLayout.setVisibility(View.GONE);
        } else {
            imageLayout.setVisibility(View.VISIBLE);
            // Only the first photo's thumbnail is shown.
            ImageLoader.getInstance().displayImage(post.getPhotos().get(0).getThumbnailUrl(), questionPic);
        }

        // play button
        if (!TextUtils.isEmpty(post.getVideoUrl())) {
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
        }

        // The link preview appears only when no image is shown; otherwise it is bound with null.
        if (imageLayout.getVisibility() != View.VISIBLE) {
            previewUrl.bind(post.getPostedUrlModel());
        } else {
            previewUrl.bind(null);
        }

        bindChoices(post);

        footer.bindPost(post);
        postLayout = Utils.resolvePostLayout(post);
    }

    /**
     * Rebuilds the choice rows. It first detaches every child, pooling real rows and dropping the
     * suggestion footer. It then adds one row per choice, in the order the list has after
     * ChoiceSorter.sortChoices. Finally it appends the footer again while suggestions are open.
     */
    private void bindChoices(Post post) {
        ChoiceSorter.sortChoices(post);
        List<Choice> choices = post.getChoices();
        while (choicesList.getChildCount() > 0) {
            View child = choicesList.getChildAt(0);
            // The footer is matched by id, removed without pooling and forgotten, so
            // getFooterCount returns 0 for the rows added next.
            if (suggestItem != null && suggestItem.getId() == child.getId()) {
                choicesList.removeView(child);
                suggestItem = null;
                continue;
            }

            choicesList.removeView(child);

            ViewHolder vh = (ViewHolder) child.getTag();
            // A child without a ViewHolder tag is removed but ends the teardown, leaving any later
            // children in place.
            if (vh == null) {
                break;
            }

            // Clearing the listener, the tag and any running animation keeps a pooled row from
            // acting on an old Choice.
            vh.likeChoice.setOnClickListener(null);
            vh.likeChoice.setTag(null);
            vh.likeChoice.clearAnimation();
            recycledRows.add(child);
        }

        for (int i = 0, size = choices.size(); i < size; i++) {
            View row = getRow();
            Choice choice = choices.get(i);

            ViewHolder vh = (ViewHolder) row.getTag();
            // Numbers count the rows already present. With no footer counted, the first row gets
            // 1, and after two rows are added the third gets 2 - 0 + 1 = 3.
            vh.numberView.setText(String.valueOf(choicesList.getChildCount() - getFooterCount() + 1));
            // A choice with tagged users shows the first tagged user's name in green. Otherwise,
            // text with a URL becomes one link span over the whole text, and plain text is black
            // with link movement off.
            if (choice.getTagUsers().isEmpty()) {
                if (!TextUtils.isEmpty(choice.getURL())) {
                    SpannableString choiceURL = new SpannableString(choice.getText());
                    choiceURL.setSpan(new URLSpan(choice.getURL()), 0, choiceURL.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    vh.optionsView.setText(choiceURL);
                    vh.optionsView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    vh.optionsView.setTextColor(Color.BLACK);
                    vh.optionsView.setText(choice.getText());
                    vh.optionsView.setMovementMethod(null);
                }
            } else {
                vh.optionsView.setText(choice.getTagUsers().get(0).getName());
                vh.optionsView.setTextColor(ContextCompat.getColor(vh.optionsView.getContext(), R.color.pollbook_green));
                vh.optionsView.setMovementMethod(null);
            }


            // The checked state, result text, listener and tag are set on every bind because
            // teardown cleared them. The enable checks below are tried in order and the first
            // match wins. Rows are recycled, so every branch sets enabled explicitly, and only the
            // last one enables the box. For example, a single-vote poll for which
            // PostUtil.containsLikedChoice reports true disables every row, including unliked
            // ones.
            vh.likeChoice.setChecked(choice.isIsLiked());
            vh.likeChoice.setText(PostUtil.formatResultCount(context, this.post, choice));
            vh.likeChoice.setOnClickListener(likeClickListener);
            vh.likeChoice.setTag(choice);

            // if post is expired
            if (TimeUtil.isPast(this.post.getExpiryDate())) {
                vh.likeChoice.setEnabled(false);
            }
            // else if its a sponsored post that user has already clicked
            else if (this.post.getPostTarget() == AgmoEnum.PostTarget.SPONSORED.code && choice.isIsLiked()) {
                vh.likeChoice.setEnabled(false);
            }
            // else if its a normal restrict voting poll
            else if (!this.post.isAllowMultipleLikes() && PostUtil.containsLikedChoice(this.post.getChoices())) {
                vh.likeChoice.setEnabled(false);
            }
            else if (PostUtil.isChoiceLiked(choice)) {
                vh.likeChoice.setEnabled(false);
            }
            // default
            else {
                vh.likeChoice.setEnabled(true);
            }

            // Pooled and new rows have no parent. They are inserted just above the footer
            // position, which equals the child count while no footer is counted.
            if (row.getParent() == null) {
                choicesList.addView(row, choicesList.getChildCount() - getFooterCount());
            }

            // The summary is rebuilt on every loop pass with the same result, so a post with no
            // choices leaves resultType unchanged. Example: a single-vote poll with private
            // results shows Single Vote and Private Result.
            String resultTypeString = "";
            String resultMode = "";
            if (this.post.isAllowMultipleLikes()) {
                resultTypeString = "Multiple Votes";
            }
            if (!this.post.isAllowMultipleLikes()) {
                resultTypeString = "Single Vote";
            }
            if (this.post.getPaidFeatures() != null && this.post.getPaidFeatures().isPrivateResult()) {
                resultMode = "Private Result";
            }

            if (!TextUtils.isEmpty(resultTypeString) && !TextUtils.isEmpty(resultMode)) {
                resultType.setText(resultTypeString + " and " + resultMode);
            } else if (!TextUtils.isEmpty(resultTypeString)) {
                resultType.setText(resultTypeString);
            } else if (!TextUtils.isEmpty(resultMode)) {
                resultType.setText(resultMode);
            }

        }

        // The suggestion row goes after all choices, and only when the post allows suggestions and
        // its expiry date has not passed.
        if (post.isAllowSuggest() && !TimeUtil.isPast(post.getExpiryDate())) {
            suggestItem = LayoutInflater.from(getContext()).inflate(R.layout.list_item_choices_footer, choicesList, false);
            suggestItem.setOnClickListener(clickListener);
            choicesList.addView(suggestItem);
        }

    }

    /**
     * Returns the oldest pooled row, or inflates a new one tagged with its ViewHolder. The
     * returned row has no parent.
     */
    private View getRow() {
        View vv;
        if (recycledRows.isEmpty()) {
            vv = LayoutInflater.from(getContext()).inflate(R.layout.list_item_card_text, choicesList, false);
            vv.setTag(ViewHolder.fromView(vv));
        } else {
            vv = recycledRows.remove(0);
        }
        return vv;
    }

    /**
     * Counts the suggestion footer only while it exists and isShown is true, so a detached or
     * hidden footer counts as 0.
     */
    private int getFooterCount() {
        return (suggestItem != null && suggestItem.isShown()) ? 1 : 0;
    }

    public void setReportListener(CardFooter.BoostReportListener listener) {
        boostReportListener = listener;
    }

    public void setRetrieveLinkListener(CardFooter.RetrieveLinkListener listener) {
        retrieveLinkListener = listener;
    }

    public void setHidePostListener(HidePostListener listener) {
        hidePostListener = listener;
    }

    /**
     * One listener serves three views, told apart by identity. The suggestion row sends a local
     * ADD_OPTION broadcast with postLayout, the post id and, for USER layouts, the post's string
     * form. The picture opens the photo viewer, or the video screen when the post has a video URL;
     * that path casts the card's context to Activity. Dismiss calls hidePostListener when one is
     * set.
     */
    private final View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == suggestItem) {
                Intent intent = new Intent("com.zennerix.action.ADD_OPTION");
                intent.putExtra("card_type", postLayout.code);
                intent.putExtra("post_id", post.getPostId());
                if (AgmoEnum.PostLayout.USER == Utils.resolvePostLayout(post)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("post selected = ").append(post.toString());
                    intent.putExtra("post", post.toString());
                }
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else if (v == questionPic) {

                if (TextUtils.isEmpty(post.getVideoUrl())) {
                    PhotoViewActivity.start(getContext(), post);
                } else {
                    WatchVideoActivity.launch((Activity) getContext(), v, post.getVideoUrl());
                }
            } else if (v == dismissButton) {
                if (hidePostListener != null) {
                    hidePostListener.onHidePost(post.getPostId());
                }
            }
        }
    };

    /**
     * Holds a row's number, text and vote checkbox. It is stored as the row's tag and travels with
     * the row through the pool.
     */
    private static class ViewHolder {

        public TextView numberView;
        public TextView optionsView;
        public CheckBox likeChoice;

        public static ViewHolder fromView(View view) {
            ViewHolder vh = new ViewHolder();
            vh.numberView = (TextView) view.findViewById(R.id.number);
            vh.optionsView = (TextView) view.findViewById(R.id.options);
            vh.likeChoice = (CheckBox) view.findViewById(R.id.like_choice);
            return vh;
        }
    }

    /**
     * After the like animation ends, the rebind is posted to the view's message queue rather than
     * run inside the callback. The animation finishes on the old row before the rows are torn down
     * and shown in their new order with new counts.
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
            CardText.this.post(new Runnable() {
                @Override
                public void run() {
                    post.getChoices();
                    bindChoices(post);
                }
            });
        }
    };

    /**
     * Handles a tap on a choice checkbox after it has toggled. Anonymous users cannot vote on
     * sponsored posts: the box is unchecked again, a warning is shown and nothing else happens.
     * Otherwise the Choice is updated in place and the post's choices go through ChoiceSorter. A
     * LikePostOrChoiceJob then carries the vote, post id, choice id and anonymous flag.
     */
    private final View.OnClickListener likeClickListener = new View.OnClickListener() {

        private Animation likeAnimation;

        @Override
        public void onClick(View v) {

            if (PrefUtil.isAnon(v.getContext())) {
                if (post.getPostTarget() == AgmoEnum.PostTarget.SPONSORED.code) {
                    ((CheckBox) v).setChecked(false);
                    Toast.makeText(v.getContext(), R.string.anonymous_warning, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            boolean liked = ((CheckBox) v).isChecked();

            // A sponsored vote locks its box at once, matching the disabled state bindChoices
            // gives a liked sponsored choice.
            if (post.getPostTarget() == AgmoEnum.PostTarget.SPONSORED.code && liked) {
                v.setEnabled(false);
            }

            Choice choice = (Choice) v.getTag();
            // The count moves by one from the stored value: 4 becomes 5 on a check and 3 on an
            // uncheck.
            int likesCount = choice.getLikesCount();
            if (liked) {
                likesCount++;
                Post tempPost = post;
                boolean choiceLiked = PostUtil.containsLikedChoice(tempPost.getChoices());

            } else {
                likesCount--;
            }
            choice.setIsLiked(liked);
            choice.setLikesCount(likesCount);
            hasChanged = true;
            post.getChoices();
            ChoiceSorter.sortChoices(post);

            MyApplication.enqueueJob(new LikePostOrChoiceJob(liked, post.getPostId(), choice.getChoiceId(),
                    PrefUtil.isAnon(v.getContext())));

            // A new like plays likeAnimation when it is set, else btn_anim, and rebinds when the
            // animation ends through animationListener. An unlike rebinds at once.
            if (liked) {
                Animation animation = likeAnimation;
                if (animation == null) {
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.btn_anim);
                }
                animation.setAnimationListener(animationListener);
                v.startAnimation(animation);
            } else {
                bindChoices(post);
            }
        }
    };

    /**
     * Set true by every vote that passes the anonymous check.
     */
    private boolean hasChanged;
}
