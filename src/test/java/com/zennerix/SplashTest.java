/*
 * Each test signs in a fresh account through AppTestBase and launches the app as the launcher or a
 * link would. It then waits on the server's store or on the screen shown.
 */
package com.zennerix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.norrolor.PrefUtil;
import com.zennerix.controller.LocationController;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.User;
import com.zennerix.ui.MainActivity;
import com.zennerix.ui.wall.HappeningDetailActivity;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A signed-in user's launch; the country list and the push registration it starts; a deep link to a post. */
public class SplashTest extends AppTestBase {

    @Test
    public void signedInLaunchLandsOnMainCachesCountriesAndRegistersDevice() throws Exception {
        signedIn("lena@example.com", "Lena");
        Activity main = launchApp();
        assertTrue(main instanceof MainActivity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold: the country list is cached in preferences, and the device is
                // registered on the server under the ANDROID_ID set in AppTestBase.
                return PrefUtil.getString2(app, "country") != null
                        && server.store().snapshot().getAsJsonObject("DeviceRegistrations").has("test-device-1");
            }
        });
        JsonObject devices = server.store().snapshot().getAsJsonObject("DeviceRegistrations");
        // The stored value is built from the project_id resource and the device ID.
        assertEquals("local-gcm-" + app.getString(R.string.project_id) + "-test-device-1",
                devices.get("test-device-1").getAsString());

        // a later request is answered from the cache at once, without a server call
        final Object[] answer = new Object[1];
        LocationController.getCountries(app, new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                answer[0] = result;
            }
        });
        assertEquals(5, ((List) answer[0]).size());
    }

    @Test
    public void deepLinkWithPostIdOpensThePost() throws Exception {
        User user = signedIn("dee@example.com", "Dee");
        String token = user.getAccessToken();
        JsonObject post = com.norrolor.Utils.getGson().fromJson(call("POST", "/Api/Post?accessToken=" + token,
                "{\"Question\":\"Tea or coffee?\",\"Choices\":[{\"Text\":\"Tea\"},{\"Text\":\"Coffee\"}]}"), JsonObject.class);
        String postId = post.get("PostId").getAsString();
        // The post is created and then published through the server before the app starts, so it
        // exists when the link is followed.
        call("GET", "/Api/Post/Publish?accessToken=" + token + "&postId=" + postId, null);

        // The post ID travels in the postid query parameter, and the splash screen turns it into
        // the detail screen's post_id extra.
        final Activity detail = launchApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/?postid=" + postId)));
        assertTrue(detail instanceof HappeningDetailActivity);
        assertEquals(postId, detail.getIntent().getStringExtra("post_id"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(detail, "Tea or coffee?");
            }
        });
    }
}
