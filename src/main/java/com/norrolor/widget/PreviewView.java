/*
 * Adds a loading spinner centered over the link card and a close button in its top-right corner,
 * and turns off tap-to-open. Other classes drive its public fields directly. hide clears
 * loadingUrl and previewResult and collapses the view, and getScrapedData returns a result only
 * while the view is visible.
 */
package com.norrolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.zennerix.model.ScrapedData;

/**
 * Link preview inside the post editor. QuestionCardLayout sets loadingUrl before it asks for a
 * preview; PreviewViewCallback fills the card and sets previewResult. The close button dismisses
 * the preview for that link (dismissedUrl), so typing on does not bring it back.
 */
public class PreviewView extends PreviewPostView {

    public String loadingUrl;
    public String dismissedUrl;
    public ScrapedData previewResult;
    public View progressView;

    public PreviewView(Context context) {
        super(context);
        // This calls this class's private init, which runs after PreviewPostView has built the
        // content row through its own init.
        init(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // In the editor the card does not open the link.
        setOnClickListener(null);
        // Comes after the listener is removed, because setOnClickListener marks the view clickable
        // even for null.
        setClickable(false);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        progressView = progressBar;
        // Both views are added after the content row, so the FrameLayout draws them on top of it.
        addView(progressBar, new LayoutParams(dp(32), dp(32), Gravity.CENTER));

        ImageButton dismissButton = new ImageButton(context);
        dismissButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // A null background removes the button's frame and leaves only the icon.
        dismissButton.setBackgroundDrawable(null);
        dismissButton.setContentDescription("Remove preview");
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addView(dismissButton, new LayoutParams(dp(32), dp(32), Gravity.TOP | Gravity.RIGHT));
    }

    private void dismiss() {
        String url = loadingUrl;
        // Falls back to the loaded result's address when no load is pending.
        if (url == null && previewResult != null) {
            url = previewResult.getPostedUrl();
        }
        dismissedUrl = url;
        hide();
    }

    /**
     * Hides the preview and forgets the pending link and its result, so no preview is posted.
     */
    public void hide() {
        loadingUrl = null;
        previewResult = null;
        progressView.setVisibility(GONE);
        setVisibility(GONE);
    }

    /**
     * The loaded preview while it is shown, else null.
     */
    public ScrapedData getScrapedData() {
        // Returns null while the view is hidden, so callers only get a preview the user can see.
        return getVisibility() == VISIBLE ? previewResult : null;
    }
}
