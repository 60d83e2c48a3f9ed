/*
 * Shows a post's website link in an untitled dialog. Done closes it, Share sends the link text
 * through a share chooser, and tapping the link copies it to the clipboard. Only the link text is
 * saved across recreation. After recreation the post field is null, so the text is restored from
 * the saved Bundle.
 */
package com.zennerix.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zennerix.R;
import com.zennerix.model.Post;

public class FragementDialogPrivatePoll extends DialogFragment {

    /**
     * Package-private; FavouriteFragment sets post before showing the dialog.
     */
    TextView urlView;
    private TextView instructionView;
    private Button shareButton;
    private Button doneButton;
    Post post;
    private static final String KEY_URL = "url";
    /**
     * One listener serves both buttons and tells them apart by view identity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == doneButton) {
                dismiss();
            } else if (v == shareButton) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Opens the chooser's target as its own document in recents.
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"Title Of The Post");
                // Shares the text shown in the view, not the post, so it still works after
                // recreation when post is null.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, urlView.getText().toString());
                startActivity(Intent.createChooser(sharingIntent, "Share to"));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_private_post_link, container, false);
        urlView = (TextView) v.findViewById(R.id.url);
        // After recreation post is null, since the field is not saved, and the link comes from
        // KEY_URL.
        if (post == null && savedInstanceState != null) {
            urlView.setText(savedInstanceState.getString(KEY_URL));
        } else {
            urlView.setText(post.getWebsiteLink());
        }


        instructionView = (TextView) v.findViewById(R.id.instruction);
        // Lets long instruction text scroll inside its TextView.
        instructionView.setMovementMethod(new ScrollingMovementMethod());

        doneButton = (Button) v.findViewById(R.id.btn_done);
        shareButton = (Button) v.findViewById(R.id.btn_share);

        doneButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        urlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int sdk = android.os.Build.VERSION.SDK_INT;
                // Below Honeycomb only the older text ClipboardManager exists; newer versions
                // store a plain-text ClipData.
                if (sdk < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    clipboard.setText(urlView.getText().toString());
                } else {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("text", urlView.getText().toString());
                    clipboard.setPrimaryClip(clip);
                }
                Toast toast = Toast.makeText(view.getContext(), "Copied URL", Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view may not exist yet if the dialog is saved before onCreateView ran.
        if (urlView != null) {
            outState.putString(KEY_URL, urlView.getText().toString());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested on the dialog before its content is set, which removes the title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
