/*
 * Shows a bundled HTML page, either the privacy policy or the terms, in a WebView inside an alert
 * dialog with an OK button. The type is kept as an int code in the fragment arguments and rebuilt
 * from them in onCreateDialog. Links load in the same WebView, except mailto links, which open a
 * mail app when one exists.
 */
package com.zennerix.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrolor.AgmoEnum;

public class WebViewDialog extends DialogFragment {

    public static WebViewDialog newInstance(AgmoEnum.DialogType type) {
        final WebViewDialog instance = new WebViewDialog();
        Bundle args = new Bundle();
        args.putInt("int_type", type.code);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(webViewClient);

        AgmoEnum.DialogType type = AgmoEnum.DialogType.fromCode(getArguments().getInt("int_type"));

        String file = null;
        switch (type) {
            case POLICY:
                file = "file:///android_asset/privacypolicy.htm";
                break;
            case TERMS:
                file = "file:///android_asset/terms.htm";
                break;
        }
        webView.loadUrl(file);

        return new AlertDialog.Builder(getActivity())
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:")) {
                // Element 1 is the text after "mailto:" up to any further colon, used as the
                // recipient.
                String[] split = url.split(":");
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{split[1]});
                intent.setType("message/rfc822");
                // The intent is started only when some app can handle it, which avoids
                // ActivityNotFoundException.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else {
                view.loadUrl(url);
            }
            // Returning true stops the WebView's own loading, so other links load only through the
            // explicit loadUrl above.
            return true;
        }
    };

}
