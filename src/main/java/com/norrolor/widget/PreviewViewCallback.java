/*
 * Protects the preview view from stale network replies. The constructor records the view's
 * loadingUrl, and onCompleted acts only while the view is still loading that same link. A failed
 * or empty reply marks the link dismissed and hides the view. A success fills in a missing
 * address, stores the result and binds it.
 */
package com.norrolor.widget;

import android.text.TextUtils;
import android.view.View;

import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.ScrapedData;

/**
 * Receives the scraped preview for the link the PreviewView was loading when this callback was
 * made. A result for a link the view has since moved away from is dropped.
 */
public class PreviewViewCallback implements NetworkCallback<ScrapedData> {

    private final PreviewView view;
    private final String url;

    public PreviewViewCallback(PreviewView view) {
        this.view = view;
        // The callback must be created after loadingUrl is set; if that snapshot is null, every
        // reply is ignored.
        this.url = view.loadingUrl;
    }

    @Override
    public void onCompleted(Exception e, ScrapedData result) {
        if (url == null || !TextUtils.equals(url, view.loadingUrl)) {
            return;
        }
        if (e != null || result == null) {
            // Marked dismissed so the next keystroke does not ask for the same link again.
            view.dismissedUrl = url;
            view.hide();
            return;
        }
        if (TextUtils.isEmpty(result.getPostedUrl())) {
            // Filling in a missing address lets the card show it and lets a later dismiss record
            // the link.
            result.setPostedUrl(url);
        }
        view.previewResult = result;
        view.progressView.setVisibility(View.GONE);
        view.bind(result);
    }
}
