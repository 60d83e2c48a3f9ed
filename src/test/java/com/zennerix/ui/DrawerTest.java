/*
 * Signs in and creates a post so the server holds coins for the user, then launches the app and
 * waits until the sticky reward event matches the server's count. It then checks the rewards row's
 * counter and clicks each drawer row, checking the fragment shown in the container. Last, it
 * selects the notification menu item and draws frames until the end drawer is open.
 */
package com.zennerix.ui;

import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.event.RewardEvent;
import com.zennerix.model.User;
import com.zennerix.ui.group.GroupollFragment;
import com.zennerix.ui.profile.ProfileFragment;
import com.zennerix.ui.rewards.MainRewardsFragment;
import com.zennerix.ui.suggestion.UserSuggestionFragment;
import com.zennerix.ui.wall.HappeningFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** MainActivity's drawer: each row opens its screen, the rewards row shows the counters, the bell opens the end drawer. */
public class DrawerTest extends AppTestBase {

    /**
     * Reads the user's coins from the server's store; returns -1 when no user has that ID.
     */
    static int coins(User u) {
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Users")) {
            if (e.getAsJsonObject().get("UserId").getAsString().equals(u.getUserId())) {
                return e.getAsJsonObject().get("Coins").getAsInt();
            }
        }
        return -1;
    }

    @Test
    public void drawerRowsRewardsAndBell() throws Exception {
        final User me = signedIn("me05@x.com", "Me Drawer");
        call("POST", "/Api/Post?accessToken=" + me.getAccessToken(),
                "{\"Question\":\"Drawer?\",\"PostTarget\":1,\"Choices\":[{\"Text\":\"A\"},{\"Text\":\"B\"}]}");
        // Creating the post must have earned coins on the server; with zero coins the counter
        // check below would prove nothing.
        assertTrue(coins(me) > 0);
        final MainActivity main = (MainActivity) launchApp();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RewardEvent.OnGetMyReward ev = EventBus.getDefault().getStickyEvent(RewardEvent.OnGetMyReward.class);
                // A sticky event stays on the bus after delivery, so it can be read here whenever
                // it arrived.
                return ev != null && ev.rewards != null && ev.rewards.getTotalCoinsOwned() == coins(me);
            }
        });
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Row 2 is the rewards row; with a null convertView the adapter builds a fresh row from
        // its current data.
        View rewardsRow = list.getAdapter().getView(2, null, list);
        assertEquals(String.valueOf(coins(me)), ((TextView) rewardsRow.findViewById(R.id.total_coin)).getText().toString());

        Class<?>[] screens = {ProfileFragment.class, HappeningFragment.class, MainRewardsFragment.class,
                GroupollFragment.class, UserSuggestionFragment.class, FavouriteFragment.class, SettingsFragment.class};
        // screens is indexed by drawer row, so pos 3 must show screens[3], GroupollFragment.
        for (int pos : new int[]{2, 3, 4, 5, 6, 0, 1}) {
            list.performItemClick(null, pos, 0);
            // 500 ms of looper time for the click's fragment change to take place before the
            // container is read.
            idle(500);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(screens[pos], shown.getClass());
        }

        // The PopupMenu only supplies an empty Menu to inflate the happening menu into; its null
        // anchor is never shown.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.getMenuInflater().inflate(R.menu.happening, menu);
        // Hands the notification item over as if it were chosen from the options menu.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.notification));
        // the drawer slides in as the screen draws its frames
        View decor = main.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Thirty frames of 50 ms looper time each, 1500 ms in all, with the window drawn after
        // each one.
        for (int i = 0; i < 30; i++) {
            idle(50);
            decor.draw(canvas);
        }
        assertTrue(main.drawerLayout.isDrawerOpen(Gravity.END));
    }
}
