/*
 * Builds a link card in code: a fixed-size thumbnail beside a vertical stack of title, address and
 * description, all inside a FrameLayout so subclasses can lay views over it. bind stores the
 * ScrapedData, fills the views and collapses the parts that have no content. The click listener
 * reads that stored data later, at tap time, to open the address in a browser.
 */
package com.norrolor.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.model.ScrapedData;

/**
 * Link card for a post: thumbnail, page title, address and description of a scraped link.
 * Tapping the card opens the link. Binding null hides the card.
 */
public class PreviewPostView extends FrameLayout {

    public ImageView thumbnail;
    public TextView titleText;
    public TextView urlText;
    public TextView descriptionText;
    /**
     * Holds the thumbnail and the texts, so subclasses can add views beside it.
     */
    protected LinearLayout contentLayout;
    /**
     * The data last passed to bind, read by openLink when tapped; null when nothing is shown.
     */
    private ScrapedData boundData;

    public PreviewPostView(Context context) {
        super(context);
        init(context);
    }

    public PreviewPostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreviewPostView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Converts density-independent pixels to pixels for this display; at density 2.0, dp(8) is 16.
     */
    protected final int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void init(Context context) {
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setPadding(dp(8), dp(8), dp(8), dp(8));
        addView(contentLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A fixed 72dp square; CENTER_CROP fills it and trims any part of the image that
        // overflows.
        LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        thumbParams.rightMargin = dp(8);
        contentLayout.addView(thumbnail, thumbParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 gives the texts all the width left after the thumbnail and its
        // margin.
        contentLayout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        titleText = new TextView(context);
        // The title wraps to at most two lines before the ellipsis, the address stays on one line,
        // and the description takes up to three.
        titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleText);

        urlText = new TextView(context);
        urlText.setSingleLine(true);
        urlText.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(urlText);

        descriptionText = new TextView(context);
        descriptionText.setMaxLines(3);
        descriptionText.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(descriptionText);

        // Every constructor runs init before any subclass constructor body, so a subclass can
        // clear or replace this listener afterwards.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink();
            }
        });
    }

    /**
     * Fills the card from data and shows it; null hides it.
     */
    public void bind(ScrapedData data) {
        boundData = data;
        if (data == null) {
            // GONE rather than INVISIBLE, so the hidden card takes no space in its parent.
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        titleText.setText(data.getPageTitle());
        urlText.setText(data.getPostedUrl());
        descriptionText.setText(data.getDescription());
        // An empty description collapses, so the title and address stay vertically centered in the
        // text stack.
        descriptionText.setVisibility(TextUtils.isEmpty(data.getDescription()) ? GONE : VISIBLE);
        if (TextUtils.isEmpty(data.getImageUrl())) {
            // Drops any image left from an earlier bind and removes the thumbnail's space from the
            // row.
            thumbnail.setImageDrawable(null);
            thumbnail.setVisibility(GONE);
        } else {
            thumbnail.setVisibility(VISIBLE);
            // Universal Image Loader loads the image in the background and sets it on the view
            // when it is ready.
            ImageLoader.getInstance().displayImage(data.getImageUrl(), thumbnail);
        }
    }

    private void openLink() {
        // There is nothing to open before the first bind, after binding null, or when the scrape
        // returned no address.
        if (boundData == null || TextUtils.isEmpty(boundData.getPostedUrl())) {
            return;
        }
        String url = boundData.getPostedUrl();
        // A link typed without a scheme would not resolve to a browser.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can open the address, the error is only logged.
            e.printStackTrace();
        }
    }
}
