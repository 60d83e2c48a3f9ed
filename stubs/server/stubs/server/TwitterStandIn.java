// A plain stand-in of the few Twitter calls the app's Twitter11 makes through twitter4j: the OAuth 1.0a steps
// (request_token, authorize, access_token) and statuses/update. The app reaches it through the system property
// twitter.base set to the API server's base address. Signatures are not checked.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TwitterStandIn {

    /** The statuses posted, in order. */
    public final List<String> tweets = new ArrayList<String>();
    private int next;

    /** Answers a path under /oauth/ or /1.1/; returns false for any other path. */
    boolean serve(HttpExchange ex, String path, String query, byte[] body) throws IOException {
        String form = new String(body, StandardCharsets.UTF_8);
        synchronized (this) {
            if (path.equals("/oauth/request_token")) {
                next++;
                send(ex, 200, "application/x-www-form-urlencoded",
                        "oauth_token=req" + next + "&oauth_token_secret=reqsecret" + next + "&oauth_callback_confirmed=true");
            } else if (path.equals("/oauth/authorize")) {
                // the user grants access at once: back to the app's callback with a verifier
                Map<String, String> q = new HashMap<String, String>();
                ApiServer.parseQuery(query, q);
                ex.getResponseHeaders().set("Location", "oauth://twitter11?oauth_token=" + q.get("oauth_token")
                        + "&oauth_verifier=verifier" + next);
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/oauth/access_token")) {
                // Neither the verifier nor the request token is checked, unlike Twitter, which
                // rejects unknown ones; the tokens are numbered by the latest request_token.
                send(ex, 200, "application/x-www-form-urlencoded",
                        "oauth_token=1-access" + next + "&oauth_token_secret=accesssecret" + next
                                + "&user_id=1&screen_name=someone");
            } else if (path.equals("/1.1/statuses/update.json")) {
                Map<String, String> f = new HashMap<String, String>();
                ApiServer.parseQuery(form, f);
                // Any status is stored, even a repeat, or null when none is sent, unlike Twitter,
                // which rejects duplicates.
                tweets.add(f.get("status"));
                JsonObject o = new JsonObject();
                o.addProperty("id", tweets.size());
                o.addProperty("id_str", String.valueOf(tweets.size()));
                o.addProperty("text", f.get("status"));
                o.addProperty("created_at", "Tue Dec 15 12:00:00 +0000 2026");
                send(ex, 200, "application/json; charset=utf-8", o.toString());
            } else {
                return false;
            }
        }
        return true;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }
}
