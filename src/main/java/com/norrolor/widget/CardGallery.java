/*
 * Builds a post card frame that inflates the gallery layout into a padded, card-backgrounded
 * vertical container. It exposes the child views as public fields for binding code to fill. Only
 * the add-option footer, the question picture and the dismiss button get behaviour here. Adding an
 * option sends a local broadcast, the picture opens a photo viewer or a video player, and dismiss
 * goes to the hide listener. post must be assigned before any of these clicks, since each one
 * reads it.
 */
package com.norrolor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrolor.AgmoEnum;
import com.zennerix.R;
import com.zennerix.model.Post;
import com.zennerix.ui.WatchVideoActivity;
import com.zennerix.ui.gallery.PhotoViewActivity;
import com.zennerix.ui.post.CardGalleryAdapter;
import com.zennerix.ui.wall.HidePostListener;

import it.sephiroth.android.library.widget.HListView;

public class CardGallery  extends FrameLayout {

    private HidePostListener hidePostListener;
    public Post post;
    public CardHeader header;
    public CardFooter footer;
    public TextView question;
    public HListView gallery;
    public CardGalleryAdapter adapter;
    public View addOptionView;
    public ScaleImageView questionPic;
    public View playButton;
    public PreviewPostView previewUrl;
    private LinearLayout dismissButton;
    public boolean highlighted;
    public CardFooter.BoostReportListener reportListener;
    public boolean showAuthor;
    public CardFooter.RetrieveLinkListener retrieveLinkListener;
    public TextView resultType;
    public View imageLayout;
    public final SpannableStringBuilder textBuffer = new SpannableStringBuilder();

    public CardGallery(Context context) {
        super(context);
        initLayout(context);
    }

    public CardGallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    private void initLayout(Context context) {
        // Only horizontal padding is applied, and list_card_padding_left is used for both sides.
        final int padding = getResources().getDimensionPixelSize(R.dimen.list_card_padding_left);
        setPadding(padding, 0, padding, 0);
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.card_bg);
        // Children never receive focus, which leaves focus with the container, e.g. when the card
        // sits in a list row.
        layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LayoutInflater.from(context).inflate(R.layout.card_gallery, layout, true);
        header = (CardHeader) layout.findViewById(R.id.card_header);
        footer = (CardFooter) layout.findViewById(R.id.card_footer);
        question = (TextView) layout.findViewById(R.id.question);
        resultType = (TextView) layout.findViewById(R.id.result_type);
        questionPic = (ScaleImageView) layout.findViewById(R.id.question_pic);
        gallery = (HListView) layout.findViewById(R.id.gallery);
        imageLayout = layout.findViewById(R.id.image_layout);
        playButton = layout.findViewById(R.id.play);
        previewUrl = (PreviewPostView) layout.findViewById(R.id.preview_url);
        dismissButton = (LinearLayout) layout.findViewById(R.id.dismiss_btn);
        // The footer is inflated with gallery as parent only for layout params, not attached;
        // addFooterView then places it after the adapter's items.
        addOptionView = LayoutInflater.from(getContext()).
                inflate(R.layout.list_item_gallery_h_footer, gallery, false);
        gallery.addFooterView(addOptionView);
        imageLayout.setOnClickListener(clickListener);
        questionPic.setOnClickListener(clickListener);
        addOptionView.setOnClickListener(clickListener);
        dismissButton.setOnClickListener(clickListener);
        addView(layout);
    }

    /**
     * GONE removes the button from layout entirely instead of leaving an empty gap.
     */
    public void setDismissPollVisibility(boolean visible) {
        if (visible) {
            dismissButton.setVisibility(View.VISIBLE);
        } else {
            dismissButton.setVisibility(View.GONE);
        }
    }

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == addOptionView) {
                // The intent carries the PHOTO card type and the post id. It is sent through
                // LocalBroadcastManager, so only receivers registered with it in this process get
                // it.
                Intent intent = new Intent("com.zennerix.action.ADD_OPTION");
                intent.putExtra("card_type", AgmoEnum.PostLayout.PHOTO.code);
                intent.putExtra("post_id", post.getPostId());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else if (v == questionPic) {
                // Posts without a video URL open the photo viewer. Posts with one play the video,
                // which requires the context to be an Activity for the cast.
                if (TextUtils.isEmpty(post.getVideoUrl())) {
                    PhotoViewActivity.start(getContext(), post);
                } else {
                    WatchVideoActivity.launch((Activity) getContext(), v, post.getVideoUrl());
                }
            } else if (v == dismissButton) {
                // Without a hide listener, dismiss does nothing.
                if (hidePostListener != null){
                    hidePostListener.onHidePost(post.getPostId());
                }
            }
        }
    };

    public void setReportListener(CardFooter.BoostReportListener reportListener) {
        this.reportListener = reportListener;
    }

    public void setRetrieveLinkListener(CardFooter.RetrieveLinkListener retrieveLinkListener) {
        this.retrieveLinkListener = retrieveLinkListener;
    }

    public void setHidePostListener(HidePostListener hidePostListener) {
        this.hidePostListener = hidePostListener;
    }
}
