/*
 * Shows one-time app tutorials and records each one as shown in private shared preferences. Some
 * tutorials are dialogs with a transparent background and one button. Others are ShowcaseView
 * overlays that highlight an anchor view and place an explanatory layout beside it. Overlay
 * methods create the showcase first, then post the placement to the anchor, so its screen bounds
 * and height are read on a later UI-thread turn. Each tutorial is stored under its own key through
 * markShown, and isShown reads the same preference file, so callers can skip tutorials already
 * seen.
 */
package com.norrolor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norrolor.showcaseview.OnShowcaseEventListener;
import com.norrolor.showcaseview.ShowcaseView;
import com.norrolor.showcaseview.targets.Target;
import com.norrolor.showcaseview.targets.TargetView;
import com.zennerix.R;

public class TutorialHelper {

    /**
     * The transparent window background lets the layout's own shape show instead of the dialog
     * frame; the button dismisses the dialog, which fires the caller's dismiss listener.
     */
    public static void showWelcome(Activity activity, final DialogInterface.OnDismissListener listener) {

        View layout = LayoutInflater.from(activity).inflate(R.layout.tut_welcome, null);

        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout)
                .setOnDismissListener(listener).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        layout.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dialog.dismiss();
            }
        });

        // Marked as soon as the dialog appears, not when it is dismissed.
        markShown(activity, "welcome");
    }

    /**
     * Like showWelcome, but the button calls the optional listener first and then dismisses; no
     * dismiss listener is attached, so closing the dialog any other way calls nothing.
     */
    public static void showHappening(Activity activity, final View.OnClickListener listener) {

        View layout = LayoutInflater.from(activity).inflate(R.layout.tut_happening, null);

        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout)
                .setOnDismissListener(null).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        layout.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if (listener != null) {
                    // A null listener is allowed; the dialog closes either way.
                    listener.onClick(view);
                }
                dialog.dismiss();
            }
        });

        markShown(activity, "happening");
    }

    public static void showAnonymous(Activity activity, final View anchor) {
        TargetView.ShowcaseType type = TargetView.ShowcaseType.CIRCLE;
        // Circle highlight around the anchor; explore, write and redeem use RECTANGLE instead.
        Target target = new TargetView(anchor, type);
        target.resetPadding();
        // The overlay returned by show() is captured so the posted task can add the explanation
        // layout to it.
        final ShowcaseView showcase = new ShowcaseView.Builder(activity, "anonymous").setTarget(target).show();

        // Deferring to the anchor's queue runs the placement later on the UI thread, after this
        // method has returned.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                View layout = LayoutInflater.from(anchor.getContext()).inflate(R.layout.tut_anonymous, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Rect offsetViewBounds = new Rect();
                anchor.getGlobalVisibleRect(offsetViewBounds);
                // Puts the layout's top at the anchor's vertical middle in screen coordinates: a
                // visible top of 500 and a height of 60 give 530, and the layout hugs the right
                // edge.
                params.topMargin = offsetViewBounds.top + (anchor.getHeight() / 2);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                showcase.addView(layout, params);

                // Recorded inside the posted task, so the key is written only once the layout has
                // been added.
                markShown(anchor.getContext(), "anonymous");
            }
        });
    }

    /**
     * Same placement as showAnonymous, but with a rectangular highlight and the explore layout.
     */
    public static void showExplore(Activity activity, final View anchor) {
        TargetView.ShowcaseType type = TargetView.ShowcaseType.RECTANGLE;
        Target target = new TargetView(anchor, type);
        target.resetPadding();
        final ShowcaseView showcase = new ShowcaseView.Builder(activity, "explore").setTarget(target).show();

        anchor.post(new Runnable() {
            @Override
            public void run() {
                View layout = LayoutInflater.from(anchor.getContext()).inflate(R.layout.tut_explore, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Rect offsetViewBounds = new Rect();
                anchor.getGlobalVisibleRect(offsetViewBounds);
                params.topMargin = offsetViewBounds.top + (anchor.getHeight() / 2);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                showcase.addView(layout, params);

                markShown(anchor.getContext(), "explore");
            }
        });
    }

    /**
     * Dialog variant like showHappening, stored under the key "detail".
     */
    public static void showExploreDetail(Activity activity, final View.OnClickListener listener) {

        View layout = LayoutInflater.from(activity).inflate(R.layout.tut_explore_detail, null);

        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout)
                .setOnDismissListener(null).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        layout.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if (listener != null) {
                    listener.onClick(view);
                }
                dialog.dismiss();
            }
        });

        markShown(activity, "detail");
    }

    /**
     * Same vertical placement as showExplore, but the layout hugs the left edge.
     */
    public static void showWrite(Activity activity, final View anchor) {
        TargetView.ShowcaseType type = TargetView.ShowcaseType.RECTANGLE;
        Target target = new TargetView(anchor, type);
        target.resetPadding();
        final ShowcaseView showcase = new ShowcaseView.Builder(activity, "write").setTarget(target).show();

        anchor.post(new Runnable() {
            @Override
            public void run() {
                View layout = LayoutInflater.from(anchor.getContext()).inflate(R.layout.tut_write, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Rect offsetViewBounds = new Rect();
                anchor.getGlobalVisibleRect(offsetViewBounds);
                params.topMargin = offsetViewBounds.top + (anchor.getHeight() / 2);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                showcase.addView(layout, params);

                markShown(anchor.getContext(), "write");
            }
        });
    }

    public static void showDrawer(Activity activity, final View anchor) {
        TargetView.ShowcaseType type = TargetView.ShowcaseType.CIRCLE;
        Target target = new TargetView(anchor, type);
        target.resetPadding();
        final ShowcaseView showcase = new ShowcaseView.Builder(activity, "drawer").setTarget(target).show();

        anchor.post(new Runnable() {
            @Override
            public void run() {
                View layout = LayoutInflater.from(anchor.getContext()).inflate(R.layout.tut_drawer, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The margin is only the anchor's height and ignores where the anchor sits on
                // screen, so the layout starts one anchor-height below the top of the showcase.
                params.topMargin = anchor.getHeight();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                showcase.addView(layout, params);

                markShown(anchor.getContext(), "drawer");
            }
        });
    }

    public static void showRewards(Activity activity, final View anchor) {
        TargetView.ShowcaseType type = TargetView.ShowcaseType.CIRCLE;
        Target target = new TargetView(anchor, type);
        target.resetPadding();
        final ShowcaseView showcase = new ShowcaseView.Builder(activity, "rewards").setTarget(target).show();

        anchor.post(new Runnable() {
            @Override
            public void run() {
                View layout = LayoutInflater.from(anchor.getContext()).inflate(R.layout.tut_rewards, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Rect offsetViewBounds = new Rect();
                anchor.getGlobalVisibleRect(offsetViewBounds);
                params.topMargin = offsetViewBounds.top + (anchor.getHeight() / 2);
                // ALIGN_PARENT_END exists from API 17 on. Older devices get no horizontal rule.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // ALIGN_PARENT_END follows layout direction, so in right-to-left locales the
                    // layout sits on the left side.
                    params.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                showcase.addView(layout, params);

                markShown(anchor.getContext(), "rewards");
            }
        });
    }

    public static void showRedeem(Activity activity, final View anchor, OnShowcaseEventListener listener) {
        TargetView.ShowcaseType type = TargetView.ShowcaseType.RECTANGLE;
        Target target = new TargetView(anchor, type);
        target.resetPadding();
        ShowcaseView.Builder builder = new ShowcaseView.Builder(activity, "redeem");
        // The event listener is attached to the builder's ShowcaseView before show(); this is the
        // only overlay method that lets the caller observe showcase events.
        builder.showcaseView.setOnShowcaseViewListener(listener);
        final ShowcaseView showcase = builder.setTarget(target).show();

        anchor.post(new Runnable() {
            @Override
            public void run() {
                View layout = LayoutInflater.from(anchor.getContext()).inflate(R.layout.tut_redeem, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Rect offsetViewBounds = new Rect();
                anchor.getGlobalVisibleRect(offsetViewBounds);
                params.topMargin = offsetViewBounds.top + (anchor.getHeight() / 2);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                showcase.addView(layout, params);

                markShown(anchor.getContext(), "redeem");
            }
        });
    }

    /**
     * Writes true under key in the private "tutorial_internal" preferences, and commit() writes
     * before returning; a null key writes nothing.
     */
    static void markShown(Context context, String key) {
        ShotStateStore storage = new ShotStateStore(context);
        storage.key = key;
        if (storage.hasKey()) {
            SharedPreferences sharedPreferences = storage.context.getSharedPreferences("tutorial_internal", Context.MODE_PRIVATE);
            boolean result = sharedPreferences.edit().putBoolean(storage.key, true).commit();
            String info = storage.key + " committed: " + result;
        }
    }

    /**
     * Returns true only if markShown stored this key earlier; a null or never-marked key gives
     * false.
     */
    public static boolean isShown(Context context, String key) {
        ShotStateStore storage = new ShotStateStore(context);
        storage.key = key;
        if (storage.hasKey()) {
            SharedPreferences sharedPreferences = storage.context.getSharedPreferences("tutorial_internal", Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(storage.key, false);
        }
        return false;
    }

    /**
     * Pairs a context with a preference key; hasKey compares the key by reference with the null
     * default, which makes it a plain null check.
     */
    public static class ShotStateStore {
        private static final String defaultKey = null;

        final Context context;
        /**
         * Starts null, so a store with no assigned key reports no key.
         */
        String key = defaultKey;

        public ShotStateStore( Context context ) {
            this.context = context;
        }

        final boolean hasKey() {
            return key != defaultKey;
        }
    }

}
