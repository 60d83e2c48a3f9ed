/*
 * Hosts the main screen: a navigation drawer that swaps the content fragment and a notification
 * drawer toggled from a badged action-bar item. onCreate wires both drawer fragments to the
 * DrawerLayout before anything else uses them. Launch or new intents may carry push-notification
 * extras that show a dialog, or a shortcut extra that selects a drawer position. Selecting a
 * position clears shared holders, locks or unlocks the end drawer, replaces the container fragment
 * and stores the title in a static field that onCreate and onCreateOptionsMenu read back.
 */
package com.zennerix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.norrolor.AgmoEnum;
import com.norrolor.PrefUtil;
import com.norrolor.Utils;
import com.zennerix.R;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.NotificationController;
import com.zennerix.services.LogoutService;
import com.zennerix.services.ProfileService;
import com.zennerix.ui.group.GroupHolder;
import com.zennerix.ui.group.GroupollFragment;
import com.zennerix.ui.notification.NotificationDrawerFragment;
import com.zennerix.ui.profile.ProfileFragment;
import com.zennerix.ui.rewards.MainRewardsFragment;
import com.zennerix.ui.suggestion.UserSuggestionFragment;
import com.zennerix.ui.wall.HappeningFragment;
import com.zennerix.util.FollowHolder;
import com.zennerix.util.PostHolder;
import com.sromku.simple.fb.SimpleFacebook;

public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Static, so the last selected section's title outlives this instance and is applied by the
     * next onCreate; it is null until an item has been selected.
     */
    private static String title;
    private NavigationDrawerFragment navigationDrawer;

    /**
     * Titles indexed by selection position, built lazily in onDrawerItemSelected from nav_array
     * with "Profile" put in front.
     */
    private String[] navItems;
    public static void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }
    /**
     * makeRestartActivityTask clears the current task and launches MainActivity as its new root,
     * so screens above it are discarded.
     */
    public static void restartMainActivity(Context context) {
        Intent restartIntent = Intent.makeRestartActivityTask(
                new Intent(context, MainActivity.class)
                        .getComponent());
        context.startActivity(restartIntent);
    }

    public DrawerLayout drawerLayout;
    private Button badgeButton;
    private MenuItem notificationItem;
    NotificationDrawerFragment notificationDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);


        navigationDrawer = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);


        notificationDrawer = (NotificationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.notification_drawer);
        // Set up the drawer.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout);

        notificationDrawer.attachDrawer(drawerLayout);
        // Reapplies the static title, so after a restart the last section name shows until a new
        // selection is made.
        getSupportActionBar().setTitle(title);

        ProfileService.startRefresh(this);

        // The launch extras may be a push notification; showNotificationDialog returns early
        // unless they hold both Title and NotificationType.
        showNotificationDialog(getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null)
            showNotificationDialog(intent.getExtras());
        if (intent != null) {
            // A "fav" extra of 2 opens position 5, which is FavouriteFragment in
            // onDrawerItemSelected.
            int shortcutType = intent.getIntExtra("fav", 0);
            if (!TextUtils.isEmpty(String.valueOf(shortcutType))) {
                if (shortcutType == 2) {
                    navigationDrawer.selectItem(5);
                }
            }
        }
        super.onNewIntent(intent);
    }


    /**
     * Shows a dialog only for INFO or URL notifications whose Content extra is non-empty; any
     * other type, or a missing or empty Content, shows nothing. NotificationType arrives as a
     * string and is parsed as a decimal int, so a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private void showNotificationDialog(Bundle data) {
        if (!(data != null && data.containsKey("Title") && data.containsKey("NotificationType"))) {
            return;
        }

        String title = data.getString("Title");
        int notificationCode = Integer.parseInt(data.getString("NotificationType"));
        AgmoEnum.NotificationType type = AgmoEnum.NotificationType.fromCode(notificationCode);

        switch (type) {
            case INFO:
            case URL:
                if (data.containsKey("Content")) {
                    String uri = data.getString("Content");
                    if (!TextUtils.isEmpty(uri)) {

                        // Only the first URL found in Content is used: with none the dialog has a
                        // single OK button, otherwise OK opens that URL and Cancel dismisses. The
                        // message shown is the Title extra, not the Content.
                        final String url = Utils.extractFirstUrl(uri);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(title);
                        if (TextUtils.isEmpty(url)) {
                            builder.setNeutralButton(android.R.string.ok, null);
                        } else {

                            builder.setNegativeButton(android.R.string.cancel, null)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            // If no app can view the URL, startActivity throws;
                                            // the exception is caught and printed so the activity
                                            // keeps running.
                                            try {
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                        }
                        builder.show();
                    }
                }
                break;
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SimpleFacebook gets each result first so its login or share flows can complete; the base
        // class still receives it afterwards.
        SimpleFacebook.getInstance(this).onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDrawerItemSelected(int position) {

        // Shared holder state is cleared on every selection, logout included, before the new
        // section is built.
        PostHolder.clear();

        FollowHolder.clear();

        GroupHolder.clear();

        // The end-edge drawer is locked closed by default; only position 1 unlocks it below, so it
        // can be swiped open on that section alone.
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        }

        // update the main content by replacing fragments

        Fragment fragment;
        switch (position) {
            case 0:
                fragment = ProfileFragment.createInstance();
                break;

            case 1:
                fragment = HappeningFragment.newInstance();


                if (drawerLayout != null) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                }
                // Fetches the unread count asynchronously. On success,
                // supportInvalidateOptionsMenu re-runs onPrepareOptionsMenu, which draws the badge
                // from PrefUtil.getNotiCount rather than from this result; a positive count also
                // refreshes the notification drawer. On error nothing changes.
                NotificationController.getUnreadCount(this, new NetworkCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {

                        Integer unreadCount = (Integer) result;

                        if (e == null) {
                            "obtain unread count = ".concat(String.valueOf(unreadCount));
                            supportInvalidateOptionsMenu();
                            if (unreadCount > 0) {
                                notificationDrawer.refreshFragments();
                            }
                        }
                    }
                });

                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so this section
                // starts with an empty back stack.
                getSupportFragmentManager().popBackStackImmediate(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;

            case 2:
                fragment = MainRewardsFragment.newInstance();
                break;

            case 3:

                fragment = GroupollFragment.newInstance();
                break;

            case 4:


                fragment = UserSuggestionFragment.newInstance();
                break;

            case 5:
                fragment = FavouriteFragment.newInstance();
                break;

            case 6:
                fragment = SettingsFragment.newInstance();
                break;
            case 7:
                // Returning here skips the transaction and title update, so the current fragment
                // and title stay as they were.
                LogoutService.logout(this);
                return;
            default:
                // Unmapped positions get a PlaceholderFragment numbered position + 1, e.g.
                // position 9 gives section 10.
                fragment = PlaceholderFragment.newInstance(position + 1);
                break;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // commitAllowingStateLoss lets the replace go through even after the activity has saved
        // its state, accepting that such a commit may be lost on restore.
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();


        // Position 0 titles "Profile" and position n takes nav_array[n - 1]; with a 7-entry
        // nav_array the table has 8 entries and position 3 gives nav_array[2].
        if (navItems == null) {
            String[] items = getResources().getStringArray(R.array.nav_array);
            navItems = new String[items.length + 1];
            navItems[0] = "Profile";
            System.arraycopy(items, 0, navItems, 1, items.length);
        }
        title = navItems[position];
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the navigation drawer is closed, the action bar is reset to standard mode with the
        // section title and true is returned directly; while it is open the base class decides.
        if (!navigationDrawer.isDrawerOpen()) {
            ActionBar ab = getSupportActionBar();
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(title);

            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The badge appears only for a positive stored count, capped at 99, so 150 shows "99"; a
        // zero count leaves the item as it is.
        notificationItem = menu.findItem(R.id.notification);
        if (notificationItem != null) {
            int badge = PrefUtil.getNotiCount(this);
            if (badge > 0) {
                if (badge > 99) {
                    badge = 99;
                }

                // A custom action view stops the item's own click from reaching
                // onOptionsItemSelected, so the badge button forwards its click there with the
                // same item.
                MenuItemCompat.setActionView(notificationItem, R.layout.notification_badge);
                View actionView = MenuItemCompat.getActionView(notificationItem);
                badgeButton = (Button) actionView.findViewById(R.id.badge);
                badgeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(notificationItem);
                    }
                });
                if (notificationDrawer.isDrawerOpen()) {
                    badgeButton.setText("");
                } else {
                    badgeButton.setText(String.valueOf(badge));
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        // The notification item toggles the notification drawer and is always reported as handled;
        // any other item counts as handled only if the base class says so.
        if (item.getItemId() == R.id.notification) {

            if (notificationDrawer.isDrawerOpen()) {
                notificationDrawer.closeDrawer();
            } else {
                notificationDrawer.openDrawer();
            }
            selected = true;

        } else if (super.onOptionsItemSelected(item)) {
            selected = true;
        }
        return selected;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Content for unmapped drawer positions; the section number travels in the arguments under
     * "section_number", while the view is always inflated from fragment_main.
     */
    public static class PlaceholderFragment extends Fragment {

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }

    @Override
    public void onBackPressed() {
        // If a drawer is open on either edge, back never exits. The drawer call
        // then runs only once the tutorial has been shown.
        if (drawerLayout != null && (drawerLayout.isDrawerOpen(Gravity.START)
                || drawerLayout.isDrawerOpen(Gravity.END))) {
            if (PrefUtil.isTutorialShown(this)) {
                drawerLayout.closeDrawers();
            }
        } else {

            // With no drawer open, back asks for confirmation; only OK runs the default back
            // behavior, reached through MainActivity.super from inside the anonymous listener.
            new AlertDialog.Builder(this)
                    .setTitle("Exit?")
                    .setMessage("Are you sure you want to exit?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.super.onBackPressed();
                        }

                    }).show();
        }
    }

}
