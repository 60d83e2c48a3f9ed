/*
 * Keeps one row per picked image, each with a number, an image shown by Universal Image Loader, a
 * text field and an overflow button that opens a remove menu. imageUris holds the URIs in row
 * order, and footerView, when set, is treated as the last child, so row i pairs with
 * imageUris.get(i) and add and remove update both together. Typed texts are saved to the static
 * choiceTexts map and restored when the same URI is added again. applyChoices turns the rows into
 * Choice objects on a Post, and emptying the rows sends a local "onEmpty" broadcast.
 */
package com.norrolor.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.PhotoPickerHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennerix.R;
import com.zennerix.model.Choice;
import com.zennerix.model.Photo;
import com.zennerix.model.Post;
import com.zennerix.ui.post.PostFollowerFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageChoicesLayout extends LinearLayoutCompat implements PhotoPickerHelper.onPhotoSelected {

    // choice text entered for each image uri
    public static final Map<String, String> choiceTexts = new HashMap<String, String>();

    private final DisplayImageOptions displayOptions;
    /**
     * Entry i belongs to child view i; the footer, if any, comes after all of them.
     */
    private final ArrayList<String> imageUris;


    public ImageChoicesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheOnDisk(true);
        builder.resetViewBeforeLoading(true);
        builder.showImageForEmptyUri(R.drawable.image_ph);
        builder.showImageOnFail(R.drawable.image_ph);
        builder.showImageOnLoading(R.drawable.profilepic_ph);
        // RGB_565 takes two bytes per pixel and IN_SAMPLE_INT downsamples by whole factors, which
        // keeps image memory low.
        DisplayImageOptions.Builder configured = builder.bitmapConfig(Bitmap.Config.RGB_565);
        configured.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        configured.considerExifParams(true);
        displayOptions = configured.build();

        imageUris = new ArrayList<String>();
    }



    public ArrayList<String> getImageUriList() {
        // update static choiceTexts
        for(int i=0, x= getChildCount() - getFooterCount(); i<x; i++) {
            EditText et = (EditText)getChildAt(i).findViewById(R.id.options);
            String s_et = et.getText().toString().trim();
            choiceTexts.put(imageUris.get(i), s_et);
        }


        return imageUris;
    }

    public final void addImage(String uri) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_image_choice, this, false);
        ImageView imageView = (ImageView)view.findViewById(R.id.image);
        ImageLoader.getInstance().displayImage(uri, imageView, displayOptions);

        // set value
        TextView tv = (TextView)view.findViewById(R.id.number);
        // The number is the row's 1-based position: with two rows and a footer, 3 minus 1 plus 1
        // gives 3.
        tv.setText(String.valueOf(getChildCount()-getFooterCount() + 1));


        // if uri already has a text...reapply previous text
        EditText et = (EditText)view.findViewById(R.id.options);
        if(choiceTexts.containsKey(uri)) {
            et.setText(choiceTexts.get(uri));
        }

        // popup menu
        View overflow = view.findViewById(R.id.overflow);
        overflow.setTag(uri);
        overflow.setOnClickListener(clickListener);


        // The URI is appended and the view is inserted just before the footer, which keeps the
        // list and rows aligned.
        imageUris.add(uri);
        addView(view, getChildCount()-getFooterCount());
    }

    @Override
    public final void onPhotoPicked(Intent intent) {
        addImage(intent.getData().toString());
    }

    @Override
    public final void onPhotoCancelled() {}

    private int getFooterCount() {
        // This checks only whether footerView is set, so a non-null footerView must be present as
        // the last child.
        return footerView == null ? 0 : 1;
    }


    /**
     * Builds one Choice per row from its trimmed text and a single Photo for that row's URI, then
     * replaces the post's choices.
     */
    public final void applyChoices(Post post) {
        int count = getChildCount() - getFooterCount();
        ArrayList<Choice> choices = new ArrayList<Choice>(count);


        for(int i=0; i<count; i++) {
            View v = getChildAt(i);
            EditText textChoices = (EditText) v.findViewById(R.id.options);
            String s = textChoices.getText().toString().trim();


            Photo photo = new Photo().withImageUrl(imageUris.get(i));
            List<Photo> photos = new ArrayList<Photo>(1);
            photos.add(photo);

            Choice choice = new Choice().withText(s).withPhotos(photos);
            choices.add(choice);
        }

        post.setChoices(choices);
    }

    /**
     * Assigned from outside; clickListener compares clicks against it, and removeAllViews resets
     * it to null.
     */
    public View footerView;


    /**
     * Held weakly, so the layout does not keep the fragment alive; once the reference is cleared,
     * footer clicks do nothing.
     */
    private WeakReference<PostFollowerFragment> targetFragment;
    public void setTargetFragment(PostFollowerFragment fragment) {
        targetFragment = new WeakReference<>(fragment);
    }

    private final PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick (MenuItem item){

            switch (item.getItemId()) {
                case R.id.remove_choice:


                    // selectedUri was stored when the overflow popup opened.
                    int index = imageUris.indexOf(selectedUri);

                    String removedUri = imageUris.remove(index);
                    choiceTexts.remove(removedUri);
                    removeViewAt(index);

                    // further view just updates their numbers
                    for(int i=index, l=getChildCount()-getFooterCount(); i<l ;i++) {
                        View v = getChildAt(i);
                        TextView num = (TextView)v.findViewById(R.id.number);
                        num.setText(String.valueOf(i + 1));
                    }

                    // When the last image goes, the footer goes too and the empty broadcast is
                    // sent, giving the same end state as remove-all.
                    if (getChildCount() - getFooterCount() == 0) {
                        removeAllViews();
                        choiceTexts.clear();
                        broadcastEmpty();
                    }
                    return true;
                case R.id.remove_all_choice:
                    removeAllViews();
                    choiceTexts.clear();
                    broadcastEmpty();
                    return true;
            }

            return false;
        }
    };

    @Override
    public void removeAllViews() {
        // Every full clear also drops the footer reference and the URIs, so getFooterCount and
        // imageUris match a layout with no children.
        super.removeAllViews();
        footerView = null;
        imageUris.clear();
    }

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == footerView) {
                // Footer clicks need setTargetFragment to have been called first; without it they
                // throw.
                if (targetFragment == null) {
                    throw new RuntimeException("call ImageChoicesLayout.setTargetFragment()");
                }
                if (targetFragment.get() != null) {
                    PostFollowerFragment f = targetFragment.get();
                    f.photoButton.performClick();
                }
            }
            else if(v.getId() == R.id.overflow) {
                PopupMenu popup = new PopupMenu(getContext(), v);
                popup.getMenuInflater().inflate(R.menu.popup_choices, popup.getMenu());
                popup.setOnMenuItemClickListener(menuItemClickListener);
                popup.show();


                // target imageUri if user selected any action in popup
                Object obj = v.getTag();
                // The tag is the URI set in addImage; it is kept for the menu handler, which runs
                // later when an item is picked.
                selectedUri = (String)obj;
            }
        }
    };

    public final void broadcastEmpty() {
        // Receivers registered with LocalBroadcastManager in the same app learn that no choices
        // remain.
        Intent intent = new Intent("onEmpty");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * The URI of the row whose overflow button was tapped last.
     */
    private String selectedUri;
}
