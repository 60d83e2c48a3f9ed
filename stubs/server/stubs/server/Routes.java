// A replacement of the app's API server for local runs and tests: the endpoints, one per URLConst path, each doing
// its work on the in-memory Store.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.ApiServer.ApiException;
import stubs.server.ApiServer.Handler;
import stubs.server.ApiServer.Req;
import stubs.server.Store.Account;
import stubs.server.Store.Choice;
import stubs.server.Store.Comment;
import stubs.server.Store.Group;
import stubs.server.Store.Notification;
import stubs.server.Store.Photo;
import stubs.server.Store.Post;
import stubs.server.Store.Purchase;

final class Routes {

    private final ApiServer server;
    private final Store s;

    private Routes(ApiServer server, Store store) {
        this.server = server;
        this.s = store;
    }

    /** Keys are "METHOD route" with the route lower-cased and without "/Api/"; "*" takes any method. */
    static void register(ApiServer server, Store store) {
        Routes r = new Routes(server, store);
        r.account();
        r.posts();
        r.people();
        r.notifications();
        r.groups();
        r.rewards();
    }

    private void on(String key, Handler h) {
        server.routes.put(key, h);
    }

    // ---- small JSON helpers ----

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static int intv(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return def;
        }
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    static boolean empty(String v) {
        return v == null || v.trim().isEmpty();
    }

    static JsonObject result(Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Boolean) {
            o.addProperty("Result", (Boolean) value);
        } else if (value instanceof Number) {
            o.addProperty("Result", (Number) value);
        } else {
            o.addProperty("Result", String.valueOf(value));
        }
        return o;
    }

    static JsonObject ok() {
        return result(Boolean.TRUE);
    }

    /** Ids from an array of ids or of user objects ({"UserId":...}). */
    List<Integer> userIds(JsonElement arr) {
        List<Integer> ids = new ArrayList<Integer>();
        if (arr == null || !arr.isJsonArray()) {
            return ids;
        }
        for (JsonElement e : arr.getAsJsonArray()) {
            String id = e.isJsonObject() ? str(e.getAsJsonObject(), "UserId") : e.isJsonNull() ? null : e.getAsString();
            int n = Store.parseId(id);
            if (s.alive(n) && !ids.contains(n)) {
                ids.add(n);
            }
        }
        return ids;
    }

    static boolean isHttp(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    // ---- accounts and locations ----

    private static final String[] PROFILE_TEXT = {"Name", "Birthday", "City", "Country", "RegistrationNumber",
            "ContactName", "ContactEmail", "TagLine", "StateId", "CountryId"};

    private JsonObject country(String id) {
        for (JsonElement e : s.data.getAsJsonArray("Countries")) {
            if (e.getAsJsonObject().get("CountryId").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Copies the editable profile fields, checking birthday (13 or older), country and state. */
    void applyProfile(Account a, JsonObject in, boolean needName) throws ApiException {
        JsonObject p = Store.copy(a.profile);
        for (String k : PROFILE_TEXT) {
            if (in.has(k) && !in.get(k).isJsonNull()) {
                p.addProperty(k, in.get(k).getAsString().trim());
            }
        }
        if (in.has("Gender") && !in.get("Gender").isJsonNull()) {
            int g = intv(in, "Gender", 0);
            if (g < 0 || g > 2) {
                throw Store.bad("Please choose a gender.");
            }
            p.addProperty("Gender", g);
        }
        if (needName && empty(str(p, "Name"))) {
            throw Store.bad("Please enter your name.");
        }
        String birthday = str(p, "Birthday");
        if (!empty(birthday) && in.has("Birthday")) {
            int year;
            long t = Store.parseIso(birthday);
            if (t > 0) {
                year = Integer.parseInt(Store.iso(t).substring(0, 4));
                p.addProperty("Birthday", Store.iso(t));
            } else {
                try {
                    year = LocalDate.parse(birthday.substring(0, Math.min(10, birthday.length()))).getYear();
                } catch (RuntimeException e) {
                    throw Store.bad("Please enter a valid birth date.");
                }
            }
            if (LocalDate.now().getYear() - year < 13) {
                throw Store.bad("You must be at least 13 years old.");
            }
        }
        String countryId = str(p, "CountryId");
        if (!empty(countryId)) {
            JsonObject c = country(countryId);
            if (c == null) {
                throw Store.bad("Please choose a country.");
            }
            p.addProperty("Country", c.get("Name").getAsString());
            String stateId = str(p, "StateId");
            if (!empty(stateId)) {
                boolean found = false;
                for (JsonElement st : c.getAsJsonArray("States")) {
                    if (st.getAsJsonObject().get("StateId").getAsString().equals(stateId)) {
                        found = true;
                    }
                }
                if (!found) {
                    throw Store.bad("Please choose a state.");
                }
            }
        }
        a.profile = p;
    }

    void registerDevice(Account a, JsonElement device) {
        if (device == null || !device.isJsonObject()) {
            return;
        }
        JsonObject d = device.getAsJsonObject();
        String deviceId = str(d, "DeviceId");
        String regId = str(d, "RegistrationId");
        if (!empty(deviceId)) {
            if (!empty(regId)) {
                s.deviceRegistrations.put(deviceId, regId);
            }
            if (a != null) {
                a.devices.add(deviceId);
            }
        }
    }

    JsonObject login(Account a) {
        String token = s.newToken();
        s.tokens.put(token, a.id);
        a.lastActivityDate = s.now();
        return s.userJson(a, a, true, token);
    }

    private void account() {
        on("POST account/register", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                JsonObject b = r.obj();
                String email = str(b, "Email");
                String password = str(b, "Password");
                int role = intv(b, "Role", 2);
                if (empty(email) || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw Store.bad("Please enter a valid email address.");
                }
                if (password == null || password.length() < 6) {
                    throw Store.bad("The password must have at least 6 characters.");
                }
                if (role != 1 && role != 2) {
                    throw Store.bad("Please choose an account type.");
                }
                if (s.findByEmail(email.trim()) != null) {
                    throw new ApiException(409, 6, "This email is already registered.", "DuplicateEmail");
                }
                Account a = new Account();
                JsonObject profile = b.has("UserProfile") && b.get("UserProfile").isJsonObject()
                        ? b.getAsJsonObject("UserProfile") : new JsonObject();
                applyProfile(a, profile, true);
                a.id = s.nextId();
                a.email = email.trim();
                a.role = role;
                s.setPassword(a, password);
                a.createDate = s.now();
                a.lastUpdateDate = a.createDate;
                a.lastActivityDate = a.createDate;
                s.accounts.put(a.id, a);
                return ok();
            }
        });
        on("POST account/loginemail", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                JsonObject b = r.obj();
                String email = str(b, "Email");
                Account a = empty(email) ? null : s.findByEmail(email.trim());
                if (a == null || !s.checkPassword(a, str(b, "Password"))) {
                    throw new ApiException(401, 2, "Incorrect email or password.", "InvalidCredentials");
                }
                registerDevice(a, b.get("device"));
                return login(a);
            }
        });
        on("POST account/loginoauth", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                JsonObject b = r.obj();
                int type = intv(b, "OAuthType", 0);
                String id = str(b, "OAuthId");
                if (type < 1 || type > 5 || empty(id)) {
                    throw new ApiException(401, 2, "Sign in failed. Please try again.", "InvalidOAuth");
                }
                String key = type + ":" + id.trim();
                Account a = null;
                for (Account x : s.accounts.values()) {
                    if (!x.deleted && key.equals(x.oauthKey)) {
                        a = x;
                    }
                }
                if (a == null) {
                    // a new account: CreateDate equals LastUpdateDate until the profile is first saved
                    a = new Account();
                    a.id = s.nextId();
                    a.oauthKey = key;
                    // e-mail and name as the sign-in service's profile gives them (the stand-in's settings)
                    a.email = System.getProperty("fb.email", id.trim() + "@facebook.example");
                    a.profile.addProperty("Name", System.getProperty("fb.name", "Local User"));
                    a.role = 2;
                    a.createDate = s.now();
                    a.lastUpdateDate = a.createDate;
                    s.accounts.put(a.id, a);
                }
                registerDevice(a, b.get("device"));
                return login(a);
            }
        });
        on("POST account/device", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                JsonObject b = r.obj();
                if (empty(str(b, "RegistrationId")) || empty(str(b, "DeviceId"))) {
                    throw Store.bad("The device registration is incomplete.");
                }
                Integer owner = r.q("accessToken") == null ? null : s.tokens.get(r.q("accessToken"));
                registerDevice(owner == null ? null : s.accounts.get(owner), b);
                return ok();
            }
        });
        on("POST account/logout", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                s.me(r);
                s.tokens.remove(r.q("accessToken"));
                return ok();
            }
        });
        on("GET account/profile", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                return s.userJson(me, me, false, null);
            }
        });
        on("PUT account/profile", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                applyProfile(me, r.obj(), true);
                me.lastUpdateDate = s.now();
                return s.userJson(me, me, false, null);
            }
        });
        on("PUT account/privacy", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                me.isPrivate = "true".equalsIgnoreCase(r.q("isPrivate"));
                if (!me.isPrivate) {
                    for (Integer from : new ArrayList<Integer>(me.requestsIn)) {
                        acceptRequest(me, s.accounts.get(from));
                    }
                }
                me.lastUpdateDate = s.now();
                return s.userJson(me, me, false, null);
            }
        });
        on("POST account/changepassword", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                JsonObject b = r.obj();
                if (me.passwordHash != null && !s.checkPassword(me, str(b, "OldPassword"))) {
                    throw new ApiException(400, 2, "The current password is incorrect.", "InvalidCredentials");
                }
                String pw = str(b, "NewPassword");
                if (pw == null || pw.length() < 6) {
                    throw Store.bad("The password must have at least 6 characters.");
                }
                s.setPassword(me, pw);
                return ok();
            }
        });
        on("POST account/photo", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                String url = server.storeUpload(r, "user" + me.id);
                me.profile.addProperty("PhotoUrl", url);
                return result(url);
            }
        });
        on("DELETE account", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                me.deleted = true;
                for (Iterator<Map.Entry<String, Integer>> it = s.tokens.entrySet().iterator(); it.hasNext(); ) {
                    if (it.next().getValue() == me.id) {
                        it.remove();
                    }
                }
                for (Post p : s.posts.values()) {
                    if (p.ownerId == me.id) {
                        p.deleted = true;
                    }
                }
                return ok();
            }
        });
        on("GET location/countries", new Handler() {
            public JsonElement handle(Req r) {
                JsonArray arr = new JsonArray();
                for (JsonElement e : s.data.getAsJsonArray("Countries")) {
                    JsonObject c = Store.copy(e.getAsJsonObject());
                    c.remove("States");
                    arr.add(c);
                }
                return arr;
            }
        });
        on("GET location/states", new Handler() {
            public JsonElement handle(Req r) {
                JsonObject c = country(r.q("countryId"));
                return c == null ? new JsonArray() : c.getAsJsonArray("States");
            }
        });
    }

    // ---- posts, choices, comments ----

    /** Owner-only access to a post. */
    Post ownPost(Req r, Account me) throws ApiException {
        Post p = s.post(r.q("postId"), me);
        if (p.ownerId != me.id) {
            throw Store.forbidden("Only the author can do this.");
        }
        return p;
    }

    Post createPost(Account me, JsonObject b, int groupId) throws ApiException {
        String question = str(b, "Question");
        if (empty(question)) {
            throw Store.bad("Please enter a question.");
        }
        Post p = new Post();
        p.ownerId = me.id;
        p.groupId = groupId;
        p.question = question.trim();
        p.hideResult = bool(b, "IsHideResult");
        p.allowSuggest = bool(b, "AllowSuggest");
        p.allowMultipleLikes = bool(b, "AllowMultipleLikes");
        p.anonymous = bool(b, "IsAnonymous");
        p.isPrivate = bool(b, "IsPrivate");
        p.postLayout = intv(b, "PostLayout", 0);
        String expiry = str(b, "ExpiryDate");
        if (!empty(expiry)) {
            long t = Store.parseIso(expiry);
            if (t <= 0) {
                throw Store.bad("Please set a valid timer.");
            }
            if (t <= System.currentTimeMillis()) {
                throw Store.bad("The timer must be set in the future.");
            }
            p.expiryDate = Store.iso(t);
        }
        String video = str(b, "VideoUrl");
        if (isHttp(video)) {
            p.videoUrl = video;
        }
        p.tagUsers.addAll(userIds(b.get("TagUsers")));
        if (b.has("PostedUrlModel") && b.get("PostedUrlModel").isJsonObject()) {
            p.postedUrlModel = scraped(b.getAsJsonObject("PostedUrlModel"));
        }
        if (b.has("Choices") && b.get("Choices").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("Choices")) {
                if (e.isJsonObject()) {
                    p.choices.add(newChoice(me, e.getAsJsonObject()));
                }
            }
        }
        JsonObject paid = b.has("PaidFeatures") && b.get("PaidFeatures").isJsonObject()
                ? b.getAsJsonObject("PaidFeatures") : null;
        if (paid != null && bool(paid, "IsPrivateResult") && intv(paid, "RespondentCount", 0) <= 0) {
            throw Store.bad("A private result needs a boost.");
        }
        if (intv(b, "PostTarget", 1) == 2 || (paid != null && intv(paid, "RespondentCount", 0) > 0)) {
            if (groupId != 0) {
                throw Store.bad("Group posts cannot be sponsored.");
            }
            s.sponsor(me, p, paid == null ? new JsonObject() : paid);
        }
        p.id = s.nextId();
        p.createDate = s.now();
        p.lastUpdateDate = p.createDate;
        p.lastActivityDate = p.createDate;
        s.posts.put(p.id, p);
        return p;
    }

    static JsonObject scraped(JsonObject in) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"PostedUrl", "ImageUrl", "PageTitle", "Description"}) {
            if (in.has(k) && !in.get(k).isJsonNull()) {
                o.addProperty(k, in.get(k).getAsString());
            }
        }
        return o;
    }

    Choice newChoice(Account me, JsonObject c) {
        Choice ch = new Choice();
        ch.id = s.nextId();
        ch.ownerId = me.id;
        ch.text = str(c, "Text");
        ch.createDate = s.now();
        ch.tagUsers.addAll(userIds(c.get("TagUsers")));
        if (c.has("Photos") && c.get("Photos").isJsonArray()) {
            for (JsonElement e : c.getAsJsonArray("Photos")) {
                String url = e.isJsonObject() ? str(e.getAsJsonObject(), "ImageUrl") : null;
                if (isHttp(url)) {
                    Photo ph = new Photo();
                    ph.id = String.valueOf(s.nextId());
                    ph.url = url;
                    ch.photos.add(ph);
                }
            }
        }
        return ch;
    }

    void tagNotifications(Account me, Post p, List<Integer> ids, String subId) {
        for (Integer id : ids) {
            s.notify(id, 4, me, String.valueOf(p.id), subId, s.displayName(me, p.anonymous) + " tagged you in a post");
        }
    }

    List<Post> filter(List<Post> all, Account me, int mode, Account target, String text) {
        List<Post> out = new ArrayList<Post>();
        for (Post p : all) {
            boolean in;
            if (mode == 0) {
                in = s.inHappenings(p, me);
            } else if (mode == 1) {
                in = s.inExplore(p, me);
            } else if (mode == 2) {
                in = p.ownerId == target.id && s.canSee(p, me) && p.published && p.groupId == 0
                        && (me.id == target.id || (!p.anonymous && !p.isPrivate));
            } else {
                in = s.canSee(p, me) && p.published && p.groupId == 0 && (!p.isPrivate || p.ownerId == me.id)
                        && !me.hiddenPosts.contains(p.id) && (s.inExplore(p, me) || s.inHappenings(p, me))
                        && matches(p, text);
            }
            if (in) {
                out.add(p);
            }
        }
        return out;
    }

    static boolean matches(Post p, String text) {
        String t = text.toLowerCase(Locale.ROOT);
        if (p.question != null && p.question.toLowerCase(Locale.ROOT).contains(t)) {
            return true;
        }
        for (Choice c : p.choices) {
            if (c.text != null && c.text.toLowerCase(Locale.ROOT).contains(t)) {
                return true;
            }
        }
        return false;
    }

    Comment addComment(Account me, Post p, List<Comment> list, Req r) throws ApiException {
        JsonObject b = r.obj();
        String text = str(b, "Text");
        if (empty(text)) {
            throw Store.bad("Please write a comment.");
        }
        Comment c = new Comment();
        c.id = s.nextId();
        c.userId = me.id;
        c.text = text.trim();
        c.createDate = s.now();
        c.anonymous = "true".equalsIgnoreCase(r.q("isAnonymous"));
        list.add(c);
        p.lastActivityDate = c.createDate;
        return c;
    }

    void deleteComment(Account me, Post p, List<Comment> list, Req r) throws ApiException {
        int id = Store.parseId(r.q("commentId"));
        for (Iterator<Comment> it = list.iterator(); it.hasNext(); ) {
            Comment c = it.next();
            if (c.id == id) {
                if (c.userId != me.id && p.ownerId != me.id) {
                    throw Store.forbidden("You can only delete your own comments.");
                }
                it.remove();
                return;
            }
        }
        throw Store.notFound("This comment is no longer available.");
    }

    Photo upload(Req r, String prefix) throws ApiException {
        Photo ph = new Photo();
        ph.id = String.valueOf(s.nextId());
        ph.url = server.storeUpload(r, prefix);
        return ph;
    }

    private void posts() {
        on("POST post", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = createPost(me, r.obj(), 0);
                return Store.withReward(s.postJson(p, me), s.reward(me, 4, "post:" + p.id));
            }
        });
        on("GET post/publish", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = ownPost(r, me);
                if (!p.published) {
                    p.published = true;
                    p.lastActivityDate = s.now();
                    tagNotifications(me, p, p.tagUsers, null);
                    for (Choice c : p.choices) {
                        tagNotifications(me, p, c.tagUsers, String.valueOf(c.id));
                    }
                }
                return s.postJson(p, me);
            }
        });
        on("* post/put", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = ownPost(r, me);
                JsonObject b = r.obj();
                String q = str(b, "Question");
                if (empty(q)) {
                    throw Store.bad("Please enter a question.");
                }
                p.question = q.trim();
                if (b.has("TaggedUserIds")) {
                    List<Integer> ids = userIds(b.get("TaggedUserIds"));
                    List<Integer> added = new ArrayList<Integer>(ids);
                    added.removeAll(p.tagUsers);
                    p.tagUsers.clear();
                    p.tagUsers.addAll(ids);
                    if (p.published) {
                        tagNotifications(me, p, added, null);
                    }
                }
                p.postedUrlModel = b.has("PostedUrlModel") && b.get("PostedUrlModel").isJsonObject()
                        ? scraped(b.getAsJsonObject("PostedUrlModel")) : null;
                p.lastUpdateDate = s.now();
                return s.postJson(p, me);
            }
        });
        on("DELETE post", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                ownPost(r, me).deleted = true;
                return ok();
            }
        });
        on("POST post/photo", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = ownPost(r, me);
                Photo ph = upload(r, "post" + p.id);
                p.photos.add(ph);
                return Store.photoJson(ph);
            }
        });
        on("POST post/video", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = ownPost(r, me);
                p.videoUrl = server.storeUpload(r, "post" + p.id);
                return result(p.videoUrl);
            }
        });
        on("GET post/happenings", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                return s.postList(Store.page(filter(s.newestFirst(), me, 0, null, null), r, 15), me);
            }
        });
        on("GET post/explore", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                return s.postList(Store.page(filter(s.newestFirst(), me, 1, null, null), r, 15), me);
            }
        });
        on("GET post/get", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                if (p.ownerId != me.id) {
                    p.views++;
                }
                List<Post> one = new ArrayList<Post>();
                one.add(p);
                return s.postList(one, me).get(0);
            }
        });
        on("GET post/hide", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                me.hiddenPosts.add(p.id);
                return ok();
            }
        });
        on("GET post/like", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                JsonObject reward = null;
                if (!p.likers.containsKey(me.id)) {
                    boolean anon = "true".equalsIgnoreCase(r.q("isAnonymous"));
                    p.likers.put(me.id, anon);
                    s.notify(p.ownerId, 1, me, String.valueOf(p.id), null,
                            s.displayName(me, anon) + " liked your post");
                    reward = s.reward(me, 1, "post:" + p.id);
                }
                return Store.withReward(ok(), reward);
            }
        });
        on("GET post/unlike", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                s.post(r.q("postId"), me).likers.remove(me.id);
                return ok();
            }
        });
        on("GET choice/like", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                Choice c = s.choice(p, r.q("choiceId"));
                boolean anon = "true".equalsIgnoreCase(r.q("isAnonymous"));
                if (s.expired(p)) {
                    throw Store.bad("Post expired");
                }
                boolean sponsored = s.sponsoredActive(p) && p.ownerId != me.id;
                if (sponsored && anon) {
                    throw Store.bad("Votes on sponsored posts cannot be anonymous.");
                }
                if (c.likers.containsKey(me.id)) {
                    return ok();
                }
                if (p.postTarget == 2 && p.sponsor != null && p.sponsor.responders.contains(me.id)) {
                    throw Store.bad("You have already voted on this post.");
                }
                if (!p.allowMultipleLikes) {
                    for (Choice other : p.choices) {
                        other.likers.remove(me.id);
                    }
                }
                c.likers.put(me.id, anon);
                p.lastActivityDate = s.now();
                if (sponsored) {
                    p.sponsor.responders.add(me.id);
                    p.sponsor.respondentsLeft--;
                    p.sponsor.budgetLeft = Math.max(0, p.sponsor.budgetLeft - p.sponsor.unitPrice);
                }
                s.notify(p.ownerId, 1, me, String.valueOf(p.id), String.valueOf(c.id),
                        s.displayName(me, anon) + " voted on your post");
                return Store.withReward(ok(), s.reward(me, 2, "post:" + p.id));
            }
        });
        on("GET choice/unlike", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                Choice c = s.choice(p, r.q("choiceId"));
                if (s.expired(p)) {
                    throw Store.bad("Post expired");
                }
                if (p.sponsor != null && p.sponsor.responders.contains(me.id)) {
                    throw Store.bad("A vote on a sponsored post cannot be withdrawn.");
                }
                c.likers.remove(me.id);
                return ok();
            }
        });
        on("GET post/comments", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                return s.comments(s.post(r.q("postId"), me).comments, r, me);
            }
        });
        on("POST post/comment", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                Comment c = addComment(me, p, p.comments, r);
                s.notify(p.ownerId, 2, me, String.valueOf(p.id), null,
                        s.displayName(me, c.anonymous) + " commented on your post");
                for (Integer id : userIds(r.obj().get("TaggedUserIds"))) {
                    s.notify(id, 4, me, String.valueOf(p.id), null,
                            s.displayName(me, c.anonymous) + " mentioned you in a comment");
                }
                return Store.withReward(s.commentJson(c, me), s.reward(me, 3, "post:" + p.id));
            }
        });
        on("DELETE post/comment", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                deleteComment(me, p, p.comments, r);
                return ok();
            }
        });
        on("GET choice/comments", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                return s.comments(s.choice(p, r.q("choiceId")).comments, r, me);
            }
        });
        on("POST choice/comment", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                Choice ch = s.choice(p, r.q("choiceId"));
                Comment c = addComment(me, p, ch.comments, r);
                s.notify(p.ownerId, 2, me, String.valueOf(p.id), String.valueOf(ch.id),
                        s.displayName(me, c.anonymous) + " commented on a choice of your post");
                for (Integer id : userIds(r.obj().get("TaggedUserIds"))) {
                    s.notify(id, 4, me, String.valueOf(p.id), String.valueOf(ch.id),
                            s.displayName(me, c.anonymous) + " mentioned you in a comment");
                }
                return Store.withReward(s.commentJson(c, me), s.reward(me, 3, "post:" + p.id));
            }
        });
        on("DELETE choice/comment", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                deleteComment(me, p, s.choice(p, r.q("choiceId")).comments, r);
                return ok();
            }
        });
        on("POST choice", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                if (p.ownerId != me.id && !p.allowSuggest) {
                    throw Store.forbidden("This post does not take suggestions.");
                }
                if (s.expired(p)) {
                    throw Store.bad("Post expired");
                }
                Choice c = newChoice(me, r.obj());
                if (empty(c.text) && c.tagUsers.isEmpty() && r.obj().get("Photos") == null) {
                    throw Store.bad("Please enter a choice.");
                }
                p.choices.add(c);
                p.lastActivityDate = c.createDate;
                s.notify(p.ownerId, 3, me, String.valueOf(p.id), String.valueOf(c.id),
                        s.displayName(me, false) + " suggested a choice on your post");
                tagNotifications(me, p, c.tagUsers, String.valueOf(c.id));
                JsonObject reward = p.ownerId == me.id ? null : s.reward(me, 6, "post:" + p.id);
                return Store.withReward(s.choiceJson(p, c, me), reward);
            }
        });
        on("DELETE choice", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                Choice c = s.choice(p, r.q("choiceId"));
                if (c.ownerId != me.id && p.ownerId != me.id) {
                    throw Store.forbidden("You can only delete your own choices.");
                }
                p.choices.remove(c);
                return ok();
            }
        });
        on("POST choice/photo", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                Choice c = s.choice(p, r.q("choiceId"));
                if (c.ownerId != me.id && p.ownerId != me.id) {
                    throw Store.forbidden("You can only change your own choices.");
                }
                Photo ph = upload(r, "choice" + c.id);
                c.photos.add(ph);
                return Store.photoJson(ph);
            }
        });
        on("DELETE choice/photo", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                Choice c = null;
                for (Choice x : p.choices) {
                    if (x.id == Store.parseId(r.q("choiceId"))) {
                        c = x;
                    }
                }
                if (c == null) {
                    return ok(); // the choice went first (DeleteService deletes it before its photo)
                }
                if (c.ownerId != me.id && p.ownerId != me.id) {
                    throw Store.forbidden("You can only change your own choices.");
                }
                for (Iterator<Photo> it = c.photos.iterator(); it.hasNext(); ) {
                    if (it.next().id.equals(r.q("photoId"))) {
                        it.remove();
                    }
                }
                return ok();
            }
        });
        on("GET post/likes", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                return s.likers(s.post(r.q("postId"), me).likers, me);
            }
        });
        on("GET choice/likes", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                Choice c = s.choice(p, r.q("choiceId"));
                return s.resultHidden(p, me) ? new JsonArray() : s.likers(c.likers, me);
            }
        });
        on("GET post/bookmarks", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                List<Post> list = new ArrayList<Post>();
                for (int i = me.bookmarks.size() - 1; i >= 0; i--) {
                    Post p = s.posts.get(me.bookmarks.get(i));
                    if (p != null && s.canSee(p, me)) {
                        list.add(p);
                    }
                }
                return s.postList(Store.page(list, r, 100), me);
            }
        });
        on("GET post/bookmark", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                if (p.bookmarkers.add(me.id)) {
                    me.bookmarks.add(p.id);
                }
                return ok();
            }
        });
        on("GET post/unbookmark", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                p.bookmarkers.remove(me.id);
                me.bookmarks.remove(Integer.valueOf(p.id));
                return ok();
            }
        });
        on("* post/spam", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Post p = s.post(r.q("postId"), me);
                String reason = str(r.obj(), "Reason");
                for (String rep : p.spamReports) {
                    if (rep.startsWith(me.id + ":")) {
                        return ok();
                    }
                }
                p.spamReports.add(me.id + ":" + (reason == null ? "" : reason));
                return ok();
            }
        });
        on("GET post/urldetails", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                return scrape(r.q("url"));
            }
        });
        on("GET search/post", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                String text = r.q("text");
                if (empty(text)) {
                    return new JsonArray();
                }
                return s.postList(Store.page(filter(s.newestFirst(), me, 3, null, text.trim()), r, 50), me);
            }
        });
    }

    // ---- link previews ----

    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Reads title, description and image of a page. Only loopback pages are fetched (this server's own, or
     * another local one); for any other host the answer holds the address and host name alone.
     */
    JsonObject scrape(String url) throws ApiException {
        if (empty(url)) {
            throw Store.bad("Please enter a link.");
        }
        url = url.trim();
        if (!url.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            url = "http://" + url;
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            throw Store.bad("That link is not valid.");
        }
        String host = uri.getHost();
        if (host == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            throw Store.bad("That link is not valid.");
        }
        JsonObject o = new JsonObject();
        o.addProperty("PostedUrl", url);
        o.addProperty("PageTitle", host);
        String h = host.toLowerCase(Locale.ROOT);
        if (!(h.equals("127.0.0.1") || h.equals("localhost") || h.equals("[::1]") || h.equals("::1"))) {
            return o;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            c.setInstanceFollowRedirects(false);
            int code = c.getResponseCode();
            if (code != 200) {
                return o;
            }
            String type = c.getContentType() == null ? "" : c.getContentType().toLowerCase(Locale.ROOT);
            if (type.startsWith("image/")) {
                o.addProperty("ImageUrl", url);
                c.disconnect();
                return o;
            }
            InputStream in = c.getInputStream();
            byte[] buf = new byte[512 * 1024];
            int n = 0;
            int k;
            while (n < buf.length && (k = in.read(buf, n, buf.length - n)) > 0) {
                n += k;
            }
            in.close();
            String html = new String(buf, 0, n, StandardCharsets.UTF_8);
            String title = null;
            String description = null;
            String image = null;
            Matcher m = META.matcher(html);
            while (m.find()) {
                String key = null;
                String content = null;
                Matcher a = ATTR.matcher(m.group());
                while (a.find()) {
                    String name = a.group(1).toLowerCase(Locale.ROOT);
                    String value = a.group(3) != null ? a.group(3) : a.group(4);
                    if (name.equals("property") || name.equals("name")) {
                        key = value.toLowerCase(Locale.ROOT);
                    } else if (name.equals("content")) {
                        content = unescape(value);
                    }
                }
                if (key == null || content == null) {
                    continue;
                }
                if (key.equals("og:title")) {
                    title = content;
                } else if (key.equals("og:description") || (key.equals("description") && description == null)) {
                    description = content;
                } else if (key.equals("og:image")) {
                    image = uri.resolve(content).toString();
                }
            }
            if (title == null) {
                Matcher t = TITLE.matcher(html);
                if (t.find()) {
                    title = unescape(t.group(1).trim());
                }
            }
            if (title != null) {
                o.addProperty("PageTitle", title);
            }
            if (description != null) {
                o.addProperty("Description", description);
            }
            if (image != null) {
                o.addProperty("ImageUrl", image);
            }
        } catch (Exception e) {
            // an unreachable page previews as its address
        }
        return o;
    }

    static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&");
    }

    // ---- people ----

    Account target(Req r, String key, Account me) throws ApiException {
        Account t = s.user(r.q(key));
        if (t.blocked.contains(me.id)) {
            throw Store.notFound("User not found.");
        }
        return t;
    }

    void acceptRequest(Account me, Account from) {
        me.requestsIn.remove(from.id);
        from.requestsOut.remove(me.id);
        from.following.add(me.id);
        me.followers.add(from.id);
        s.notify(from.id, 5, me, String.valueOf(me.id), null, s.displayName(me, false) + " accepted your follow request");
    }

    JsonArray peopleList(List<Integer> ids, Account me, Req r, int take) {
        List<Integer> visible = new ArrayList<Integer>();
        for (Integer id : ids) {
            if (s.alive(id) && !s.blockedEither(s.accounts.get(id), me)) {
                visible.add(id);
            }
        }
        return s.users(Store.page(visible, r, take), me);
    }

    List<Integer> suggestions(final Account me) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Account a : s.accounts.values()) {
            if (!a.deleted && a.id != me.id && !me.following.contains(a.id) && !me.requestsOut.contains(a.id)
                    && !s.blockedEither(a, me)) {
                ids.add(a.id);
            }
        }
        Collections.sort(ids, new Comparator<Integer>() {
            public int compare(Integer x, Integer y) {
                Account a = s.accounts.get(x);
                Account b = s.accounts.get(y);
                int ma = mutual(me, a);
                int mb = mutual(me, b);
                if (ma != mb) {
                    return mb - ma;
                }
                if (a.followers.size() != b.followers.size()) {
                    return b.followers.size() - a.followers.size();
                }
                return y - x;
            }
        });
        return ids;
    }

    int mutual(Account me, Account a) {
        int n = 0;
        for (Integer f : me.following) {
            if (a.followers.contains(f)) {
                n++;
            }
        }
        return n;
    }

    static List<Integer> reversed(java.util.Collection<Integer> c) {
        List<Integer> l = new ArrayList<Integer>(c);
        Collections.reverse(l);
        return l;
    }

    private void people() {
        on("GET user/profile", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                return s.userJson(target(r, "userId", me), me, false, null);
            }
        });
        on("GET user/posts", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Account t = target(r, "userId", me);
                if (!s.canSeeProfileContent(t, me)) {
                    return new JsonArray();
                }
                return s.postList(Store.page(filter(s.newestFirst(), me, 2, t, null), r, 15), me);
            }
        });
        on("GET user/followers", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Account t = empty(r.q("userId")) ? me : target(r, "userId", me);
                if (!s.canSeeProfileContent(t, me)) {
                    return new JsonArray();
                }
                return peopleList(reversed(t.followers), me, r, 15);
            }
        });
        on("GET user/followings", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Account t = empty(r.q("userId")) ? me : target(r, "userId", me);
                if (!s.canSeeProfileContent(t, me)) {
                    return new JsonArray();
                }
                List<Integer> ids = reversed(t.following);
                String search = r.q("search");
                if (!empty(search)) {
                    for (Iterator<Integer> it = ids.iterator(); it.hasNext(); ) {
                        Account a = s.accounts.get(it.next());
                        String name = a.name() == null ? "" : a.name();
                        if (!name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
                            it.remove();
                        }
                    }
                }
                return peopleList(ids, me, r, 15);
            }
        });
        on("GET user/suggestions", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                return peopleList(suggestions(me), me, r, 30);
            }
        });
        on("GET user/suggestions2", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                return peopleList(suggestions(me), me, r, 10);
            }
        });
        on("GET user/followrequests", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                return peopleList(reversed(me.requestsIn), me, r, 100);
            }
        });
        on("* user/follow", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Account t = target(r, "userId", me);
                if (t.id == me.id) {
                    throw Store.bad("You cannot follow yourself.");
                }
                if (s.blockedEither(t, me)) {
                    throw Store.forbidden("You cannot follow this user.");
                }
                if (me.following.contains(t.id) || me.requestsOut.contains(t.id)) {
                    return ok();
                }
                if (t.isPrivate) {
                    me.requestsOut.add(t.id);
                    t.requestsIn.add(me.id);
                    s.notify(t.id, 8, me, String.valueOf(me.id), null, s.displayName(me, false) + " wants to follow you");
                    JsonObject o = ok();
                    o.addProperty("IsFollowRequestSent", true);
                    return o;
                }
                me.following.add(t.id);
                t.followers.add(me.id);
                s.notify(t.id, 5, me, String.valueOf(me.id), null, s.displayName(me, false) + " started following you");
                return Store.withReward(ok(), s.reward(me, 5, "user:" + t.id));
            }
        });
        on("* user/unfollow", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Account t = s.user(r.q("userId"));
                me.following.remove(t.id);
                t.followers.remove(me.id);
                me.requestsOut.remove(t.id);
                t.requestsIn.remove(me.id);
                return ok();
            }
        });
        on("* user/cancelrequest", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Account t = s.user(r.q("toUserId"));
                me.requestsOut.remove(t.id);
                t.requestsIn.remove(me.id);
                return ok();
            }
        });
        on("* user/acceptfollow", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Account from = s.user(r.q("fromUserId"));
                if (!me.requestsIn.contains(from.id)) {
                    throw Store.notFound("This follow request is no longer pending.");
                }
                acceptRequest(me, from);
                return ok();
            }
        });
        on("* user/rejectfollow", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Account from = s.user(r.q("fromUserId"));
                me.requestsIn.remove(from.id);
                from.requestsOut.remove(me.id);
                return ok();
            }
        });
        on("* user/block", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Account t = s.user(r.q("userId"));
                if (t.id == me.id) {
                    throw Store.bad("You cannot block yourself.");
                }
                me.blocked.add(t.id);
                me.following.remove(t.id);
                me.followers.remove(t.id);
                t.following.remove(me.id);
                t.followers.remove(me.id);
                me.requestsIn.remove(t.id);
                me.requestsOut.remove(t.id);
                t.requestsIn.remove(me.id);
                t.requestsOut.remove(me.id);
                return ok();
            }
        });
        on("* user/unblock", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                me.blocked.remove(s.user(r.q("userId")).id);
                return ok();
            }
        });
        on("* user/spam", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Account t = s.user(r.q("userId"));
                String reason = r.q("reason") != null ? r.q("reason") : str(r.obj(), "Reason");
                t.spamReports.add(me.id + ":" + (reason == null ? "" : reason));
                return ok();
            }
        });
        on("GET search/people", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                String text = r.q("text");
                if (empty(text)) {
                    return new JsonArray();
                }
                String t = text.trim().toLowerCase(Locale.ROOT);
                List<Integer> ids = new ArrayList<Integer>();
                for (Account a : s.accounts.values()) {
                    String name = a.name() == null ? "" : a.name().toLowerCase(Locale.ROOT);
                    String email = a.email == null ? "" : a.email.toLowerCase(Locale.ROOT);
                    if (!a.deleted && a.id != me.id && (name.contains(t) || email.equals(t))) {
                        ids.add(a.id);
                    }
                }
                return peopleList(ids, me, r, 50);
            }
        });
        on("GET user/usercredits", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                return result(s.me(r).credits);
            }
        });
    }

    // ---- notifications ----

    Notification ownNotification(Account me, String id) throws ApiException {
        int n = Store.parseId(id);
        for (Notification x : s.notifications) {
            if (x.id == n && x.toId == me.id) {
                return x;
            }
        }
        throw Store.notFound("Notification not found.");
    }

    JsonObject settings(Account me) {
        JsonObject o = new JsonObject();
        o.addProperty("PostOwner", me.postOwner);
        o.addProperty("ThirdParty", me.thirdParty);
        return o;
    }

    private void notifications() {
        on("GET notification/list", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                s.noteExpired(me);
                List<Notification> mine = new ArrayList<Notification>();
                for (int i = s.notifications.size() - 1; i >= 0; i--) {
                    Notification n = s.notifications.get(i);
                    if (n.toId == me.id) {
                        mine.add(n);
                    }
                }
                JsonArray arr = new JsonArray();
                for (Notification n : Store.page(mine, r, 100)) {
                    arr.add(s.notificationJson(n, me));
                }
                return arr;
            }
        });
        on("GET notification/read", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                ownNotification(me, r.q("notificationId")).read = true;
                return ok();
            }
        });
        on("GET notification/readall", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                for (Notification n : s.notifications) {
                    if (n.toId == me.id) {
                        n.read = true;
                    }
                }
                return ok();
            }
        });
        on("GET notification/unread", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                s.noteExpired(me);
                int n = 0;
                for (Notification x : s.notifications) {
                    if (x.toId == me.id && !x.read) {
                        n++;
                    }
                }
                return result(n);
            }
        });
        on("GET notification/settings", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                return settings(s.me(r));
            }
        });
        on("POST notification/settings", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                if (r.q("postOwner") != null) {
                    me.postOwner = "true".equalsIgnoreCase(r.q("postOwner"));
                }
                if (r.q("thirdParty") != null) {
                    me.thirdParty = "true".equalsIgnoreCase(r.q("thirdParty"));
                }
                return settings(me);
            }
        });
    }

    // ---- groups ----

    Group adminGroup(String id, Account me) throws ApiException {
        Group g = s.group(id, me);
        if (g.adminId != me.id) {
            throw Store.forbidden("Only the group admin can do this.");
        }
        return g;
    }

    private void groups() {
        on("GET group/list", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                List<Group> mine = new ArrayList<Group>();
                for (Group g : s.groups.values()) {
                    if (g.members.contains(me.id)) {
                        mine.add(0, g);
                    }
                }
                JsonArray arr = new JsonArray();
                for (Group g : Store.page(mine, r, 15)) {
                    arr.add(s.groupJson(g, me));
                }
                return arr;
            }
        });
        on("GET group/get", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                return s.groupJson(s.group(r.q("groupId"), me), me);
            }
        });
        on("POST group/create", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                String name = str(r.obj(), "GroupName");
                if (empty(name)) {
                    throw Store.bad("Please enter a group name.");
                }
                Group g = new Group();
                g.id = s.nextId();
                g.name = name.trim();
                g.createDate = s.now();
                g.adminId = me.id;
                g.members.add(me.id);
                s.groups.put(g.id, g);
                return s.groupJson(g, me);
            }
        });
        on("POST group/update", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                JsonObject b = r.obj();
                Group g = adminGroup(str(b, "GroupId"), me);
                String name = str(b, "GroupName");
                if (empty(name)) {
                    throw Store.bad("Please enter a group name.");
                }
                g.name = name.trim();
                return s.groupJson(g, me);
            }
        });
        on("POST group/quitgroup", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Group g = s.group(r.q("groupId"), me);
                g.members.remove(me.id);
                if (g.adminId == me.id) {
                    g.adminId = 0;
                    for (Integer m : g.members) {
                        if (s.alive(m)) {
                            g.adminId = m;
                            break;
                        }
                    }
                    if (g.adminId == 0) {
                        s.groups.remove(g.id);
                    }
                }
                return ok();
            }
        });
        on("POST group/photo", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Group g = adminGroup(r.q("groupId"), me);
                g.photoUrl = server.storeUpload(r, "group" + g.id);
                return s.groupJson(g, me);
            }
        });
        on("POST group/addmember", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Group g = adminGroup(r.q("groupId"), me);
                for (Integer id : userIds(r.json())) {
                    Account a = s.accounts.get(id);
                    if (!s.blockedEither(a, me) && g.members.add(id)) {
                        s.notify(id, 6, me, String.valueOf(g.id), null,
                                s.displayName(me, false) + " added you to the group " + g.name);
                    }
                }
                return s.groupJson(g, me);
            }
        });
        on("POST group/deletemember", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Group g = adminGroup(r.q("groupId"), me);
                int id = Store.parseId(r.q("userId"));
                if (id == me.id) {
                    throw Store.bad("Use quit group to leave the group.");
                }
                if (!g.members.remove(id)) {
                    throw Store.notFound("This user is not a member of the group.");
                }
                return ok();
            }
        });
        on("GET group/happening", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Group g = s.group(r.q("groupId"), me);
                List<Post> list = new ArrayList<Post>();
                int newest = 0;
                for (Post p : s.newestFirst()) {
                    if (p.groupId == g.id && p.published && s.canSee(p, me) && !me.hiddenPosts.contains(p.id)) {
                        list.add(p);
                        newest = Math.max(newest, p.id);
                    }
                }
                JsonArray arr = s.postList(Store.page(list, r, 15), me);
                if (Store.paramInt(r, "skip", 0) == 0) {
                    g.lastSeenPost.put(me.id, newest);
                }
                return arr;
            }
        });
        on("POST group/post", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Group g = s.group(r.q("groupId"), me);
                Post p = createPost(me, r.obj(), g.id);
                return Store.withReward(s.postJson(p, me), s.reward(me, 4, "post:" + p.id));
            }
        });
        on("GET group/members", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Group g = s.group(r.q("groupId"), me);
                List<Integer> ids = new ArrayList<Integer>();
                for (Integer m : g.members) {
                    if (s.alive(m)) {
                        ids.add(m);
                    }
                }
                JsonArray arr = new JsonArray();
                for (Integer id : Store.page(ids, r, 15)) {
                    JsonObject u = s.simpleUser(s.accounts.get(id), me);
                    u.addProperty("IsGroupAdmin", id == g.adminId);
                    arr.add(u);
                }
                return arr;
            }
        });
    }

    // ---- rewards, purchases, paid features, credits ----

    static String code(Store s, String prefix) {
        return prefix + s.newToken().substring(0, 8).toUpperCase(Locale.ROOT);
    }

    Purchase ownPurchase(Account me, String id) throws ApiException {
        int n = Store.parseId(id);
        for (Purchase p : s.purchases) {
            if (p.id == n && p.userId == me.id) {
                return p;
            }
        }
        throw Store.notFound("Purchase not found.");
    }

    private void rewards() {
        on("GET purchase/allitem", new Handler() {
            public JsonElement handle(Req r) {
                List<JsonObject> list = new ArrayList<JsonObject>(s.items.values());
                JsonArray arr = new JsonArray();
                for (JsonObject o : Store.page(list, r, 15)) {
                    arr.add(o);
                }
                return arr;
            }
        });
        on("GET purchase/allpurchases", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                List<Purchase> mine = new ArrayList<Purchase>();
                for (Purchase p : s.purchases) {
                    if (p.userId == me.id) {
                        mine.add(0, p);
                    }
                }
                JsonArray arr = new JsonArray();
                for (Purchase p : Store.page(mine, r, 15)) {
                    arr.add(s.purchaseJson(p));
                }
                return arr;
            }
        });
        on("POST purchase", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                JsonObject b = r.obj();
                JsonObject item = s.items.get(intv(b, "itemId", intv(b, "ItemId", -1)));
                if (item == null) {
                    throw Store.notFound("This item is no longer available.");
                }
                int type = item.get("ItemType").getAsInt();
                int gems = Integer.parseInt(item.get("Gems").getAsString());
                int coins = Integer.parseInt(item.get("Coins").getAsString());
                if (item.get("Stock").getAsInt() <= 0) {
                    throw Store.bad("This item is out of stock.");
                }
                long expiry = Store.parseIso(str(item, "ExpiryDate"));
                if (expiry > 0 && expiry < System.currentTimeMillis()) {
                    throw Store.bad("This item has expired.");
                }
                if (me.gems < gems || me.coins < coins) {
                    throw new ApiException(402, 7, "You do not have enough coins or gems.", "InsufficientRewards");
                }
                JsonObject claim = null;
                if (type == 2) {
                    if (empty(str(b, "ReceiverName")) || empty(str(b, "ShippingAddress")) || empty(str(b, "ContactPhone"))) {
                        throw Store.bad("Please fill in the claim form.");
                    }
                    claim = b;
                }
                me.gems -= gems;
                me.coins -= coins;
                item.addProperty("Stock", item.get("Stock").getAsInt() - 1);
                Purchase p = new Purchase();
                p.id = s.nextId();
                p.userId = me.id;
                p.item = Store.copy(item);
                p.itemId = item.get("ItemId").getAsInt();
                p.itemType = type;
                p.gemsSpent = gems;
                p.coinsSpent = coins;
                p.date = s.now();
                p.claim = claim;
                if (type == 1) {
                    p.voucherCode = code(s, "V");
                } else if (type == 3) {
                    p.couponCode = code(s, "C");
                    p.couponAmount = intv(item, "CoupenAmount", 0);
                }
                s.purchases.add(p);
                return s.purchaseJson(p);
            }
        });
        on("PUT purchase/invalidatevoucher", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                Purchase p = ownPurchase(me, r.q("voucherId"));
                if (p.itemType == 2) {
                    throw Store.bad("This item has no voucher.");
                }
                if (p.voucherUsed) {
                    throw Store.bad("This voucher has already been used.");
                }
                p.voucherUsed = true;
                return s.purchaseJson(p);
            }
        });
        on("GET purchase/coupen", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Purchase p = s.couponByCode(r.q("coupenCode"));
                if (p == null) {
                    throw Store.notFound("Coupon not found.");
                }
                if (p.couponUsed) {
                    throw Store.bad("This coupon has already been used.");
                }
                return s.purchaseJson(p);
            }
        });
        on("GET reward/owned", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                return s.rewardsJson(s.me(r));
            }
        });
        on("GET reward/rewardnotification", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                JsonObject o = new JsonObject();
                o.addProperty("Gems", me.pendingGems);
                o.addProperty("Coins", me.pendingCoins);
                me.pendingGems = 0;
                me.pendingCoins = 0;
                return o;
            }
        });
        on("GET reward/actionrewarddetails", new Handler() {
            public JsonElement handle(Req r) {
                return Store.copy(s.rewardRules());
            }
        });
        on("GET reward/convertgems", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                int rate = s.rewardRules().get("CoinRates").getAsInt();
                if (me.coins < rate) {
                    throw Store.bad("You need at least " + rate + " coins to convert.");
                }
                int gems = me.coins / rate;
                int spent = gems * rate;
                me.coins -= spent;
                me.gems += gems;
                JsonObject o = s.rewardsJson(me);
                o.addProperty("CoinsSpent", spent);
                return o;
            }
        });
        on("GET paidfeature/paidfeatureprice", new Handler() {
            public JsonElement handle(Req r) {
                return s.data.getAsJsonArray("PaidFeatures");
            }
        });
        on("POST paidfeature/purchsaepaidfeature", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                JsonObject b = r.obj();
                Post p = s.post(str(b, "PostId"), me);
                if (p.ownerId != me.id) {
                    throw Store.forbidden("Only the author can sponsor a post.");
                }
                if (p.groupId != 0) {
                    throw Store.bad("Group posts cannot be sponsored.");
                }
                s.sponsor(me, p, b);
                return s.sponsorJson(p);
            }
        });
        on("GET paidfeature/report", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Post p = s.posts.get(Store.parseId(r.q("postId")));
                if (p == null || p.deleted || p.sponsor == null) {
                    throw Store.notFound("There is no report for this post.");
                }
                return s.sponsorJson(p);
            }
        });
        on("POST paidfeature/androidiap", new Handler() {
            public JsonElement handle(Req r) throws ApiException {
                Account me = s.me(r);
                JsonObject b = r.obj();
                String receipt = str(b, "ReceiptData");
                String signature = str(b, "Signature");
                if (empty(receipt) || empty(signature) || !verified(receipt, signature)) {
                    throw new ApiException(400, 8, "The purchase could not be verified.", "InvalidReceipt");
                }
                JsonObject data;
                try {
                    data = new com.google.gson.JsonParser().parse(receipt).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new ApiException(400, 8, "The purchase could not be verified.", "InvalidReceipt");
                }
                String product = str(data, "productId");
                JsonObject credits = s.data.getAsJsonObject("Credits");
                if (product == null || !credits.has(product)) {
                    throw new ApiException(400, 8, "Unknown product.", "InvalidReceipt");
                }
                String key = str(data, "purchaseToken") != null ? str(data, "purchaseToken") : str(data, "orderId");
                if (key == null) {
                    key = receipt;
                }
                if (s.seenReceipts.add(key)) {
                    me.credits += credits.get(product).getAsInt();
                }
                return result(me.credits);
            }
        });
    }

    /**
     * Checks a store receipt's signature (SHA1withRSA) against the public key in system property api.iap.key
     * (base64 X.509). With no key configured nothing is accepted.
     */
    static boolean verified(String receipt, String signature) {
        String key = System.getProperty("api.iap.key");
        if (empty(key)) {
            return false;
        }
        try {
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
            java.security.Signature sig = java.security.Signature.getInstance("SHA1withRSA");
            sig.initVerify(pk);
            sig.update(receipt.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
