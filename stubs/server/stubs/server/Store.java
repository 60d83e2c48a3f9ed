// A replacement of the app's API server for local runs and tests: the in-memory state (accounts, tokens, posts,
// choices, comments, follows, groups, notifications, rewards, purchases, credits) and the JSON the app's models parse.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import stubs.server.ApiServer.ApiException;
import stubs.server.ApiServer.Req;

public final class Store {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // ---- records ----

    static final class Account {
        int id;
        String email;
        String salt;
        String passwordHash;
        String oauthKey;
        int role = 2;
        String createDate;
        String lastUpdateDate;
        String lastActivityDate;
        JsonObject profile = new JsonObject();
        boolean isPrivate;
        boolean deleted;
        boolean postOwner = true;
        boolean thirdParty = true;
        int credits;
        int coins;
        int gems;
        int dayCoins;
        int dayGems;
        String day = "";
        int pendingCoins;
        int pendingGems;
        final Set<Integer> following = new LinkedHashSet<Integer>();
        final Set<Integer> followers = new LinkedHashSet<Integer>();
        final Set<Integer> requestsIn = new LinkedHashSet<Integer>();
        final Set<Integer> requestsOut = new LinkedHashSet<Integer>();
        final Set<Integer> blocked = new LinkedHashSet<Integer>();
        final Set<Integer> hiddenPosts = new LinkedHashSet<Integer>();
        final List<Integer> bookmarks = new ArrayList<Integer>();
        final Set<String> rewarded = new LinkedHashSet<String>();
        final Set<String> devices = new LinkedHashSet<String>();
        final List<String> spamReports = new ArrayList<String>();

        String name() {
            return profile.has("Name") && !profile.get("Name").isJsonNull() ? profile.get("Name").getAsString() : null;
        }
    }

    static final class Photo {
        String id;
        String url;
    }

    static final class Comment {
        int id;
        int userId;
        String text;
        String createDate;
        boolean anonymous;
    }

    static final class Choice {
        int id;
        int ownerId;
        String text;
        String createDate;
        final List<Photo> photos = new ArrayList<Photo>();
        final List<Integer> tagUsers = new ArrayList<Integer>();
        final Map<Integer, Boolean> likers = new LinkedHashMap<Integer, Boolean>();
        final List<Comment> comments = new ArrayList<Comment>();
    }

    static final class Sponsor {
        int respondentCount;
        int gender;
        int country;
        boolean privateResult;
        int budgetLeft;
        int respondentsLeft;
        int unitPrice;
        String couponCode;
        final Set<Integer> reach = new LinkedHashSet<Integer>();
        final Set<Integer> responders = new LinkedHashSet<Integer>();
    }

    static final class Post {
        int id;
        int ownerId;
        int groupId;
        boolean published;
        boolean deleted;
        boolean expiredNotified;
        String createDate;
        String lastUpdateDate;
        String lastActivityDate;
        String expiryDate;
        String question;
        boolean hideResult;
        boolean allowSuggest;
        boolean allowMultipleLikes;
        boolean anonymous;
        boolean isPrivate;
        int postTarget = 1;
        int postLayout;
        int views;
        String videoUrl;
        JsonObject postedUrlModel;
        Sponsor sponsor;
        final List<Photo> photos = new ArrayList<Photo>();
        final List<Choice> choices = new ArrayList<Choice>();
        final List<Integer> tagUsers = new ArrayList<Integer>();
        final Map<Integer, Boolean> likers = new LinkedHashMap<Integer, Boolean>();
        final List<Comment> comments = new ArrayList<Comment>();
        final Set<Integer> bookmarkers = new LinkedHashSet<Integer>();
        final List<String> spamReports = new ArrayList<String>();
    }

    static final class Group {
        int id;
        String name;
        String photoUrl;
        String createDate;
        int adminId;
        final Set<Integer> members = new LinkedHashSet<Integer>();
        final Map<Integer, Integer> lastSeenPost = new HashMap<Integer, Integer>();
    }

    static final class Notification {
        int id;
        int toId;
        int type;
        int fromId;
        String relatedId;
        String subId;
        String text;
        String createDate;
        boolean read;
    }

    static final class Purchase {
        int id;
        int userId;
        JsonObject item;
        int itemId;
        int itemType;
        int gemsSpent;
        int coinsSpent;
        String date;
        String voucherCode;
        boolean voucherUsed;
        String couponCode;
        boolean couponUsed;
        int couponAmount;
        JsonObject claim;
    }

    // ---- state ----

    final ApiServer server;
    final JsonObject data;
    final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    final Map<String, Integer> tokens = new HashMap<String, Integer>();
    final Map<String, String> deviceRegistrations = new HashMap<String, String>();
    final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
    final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    final List<Notification> notifications = new ArrayList<Notification>();
    final List<Purchase> purchases = new ArrayList<Purchase>();
    final Map<Integer, JsonObject> items = new LinkedHashMap<Integer, JsonObject>();
    final Set<String> seenReceipts = new LinkedHashSet<String>();
    private int ids = 1000;
    private long lastMillis;
    private final SecureRandom random = new SecureRandom();

    Store(ApiServer server) {
        this.server = server;
        InputStream in = Store.class.getResourceAsStream("/stubs/data.json");
        if (in == null) {
            throw new IllegalStateException("stubs/data.json is not on the class path");
        }
        data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        int color = 0x3f51b5;
        for (JsonElement e : data.getAsJsonArray("RewardItems")) {
            JsonObject item = copy(e.getAsJsonObject());
            item.addProperty("Image", server.putFile("item-" + item.get("ItemId").getAsInt() + ".png", "image/png",
                    placeholderPng(color)));
            color = (color * 31 + 0x123456) & 0xffffff;
            item.addProperty("Validity", true);
            item.addProperty("CreatedDate", now());
            item.addProperty("LastUpdatedDate", now());
            items.put(item.get("ItemId").getAsInt(), item);
        }
    }

    /** A small solid-colour PNG, served as a reward item's image. */
    static byte[] placeholderPng(int rgb) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    img.setRGB(x, y, rgb);
                }
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    int nextId() {
        return ++ids;
    }

    void continueIds(int last) {
        ids = last;
    }

    /** ISO-8601 with millis and offset, strictly increasing, so a new account's CreateDate differs from any later edit. */
    String now() {
        long t = Math.max(System.currentTimeMillis(), lastMillis + 1);
        lastMillis = t;
        return iso(t);
    }

    static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    /** Parses ISO-8601 with or without offset (no offset is read as UTC); returns -1 if unreadable. */
    static long parseIso(String s) {
        if (s == null || s.trim().isEmpty()) {
            return -1;
        }
        s = s.trim().replace(" ", "");
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (RuntimeException e2) {
                return -1;
            }
        }
    }

    static JsonObject copy(JsonObject o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    static ApiException bad(String message) {
        return new ApiException(400, 1, message, "InvalidRequest");
    }

    static ApiException notFound(String message) {
        return new ApiException(404, 3, message, "NotFound");
    }

    static ApiException forbidden(String message) {
        return new ApiException(403, 4, message, "Forbidden");
    }

    String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void setPassword(Account a, String password) {
        a.salt = newToken().substring(0, 16);
        a.passwordHash = hash(a.salt, password);
    }

    boolean checkPassword(Account a, String password) {
        return a.passwordHash != null && password != null && a.passwordHash.equals(hash(a.salt, password));
    }

    // ---- look-ups ----

    /** The account whose accessToken the request carries; a missing, ended or unknown token is error 5. */
    Account me(Req r) throws ApiException {
        String token = r.q("accessToken");
        Integer id = token == null ? null : tokens.get(token);
        Account a = id == null ? null : accounts.get(id);
        if (a == null || a.deleted) {
            throw new ApiException(401, 5, "Your session has ended. Please sign in again.", "InvalidAccessToken");
        }
        a.lastActivityDate = now();
        return a;
    }

    Account findByEmail(String email) {
        for (Account a : accounts.values()) {
            if (!a.deleted && a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    Account user(String id) throws ApiException {
        Account a = accounts.get(parseId(id));
        if (a == null || a.deleted) {
            throw notFound("User not found.");
        }
        return a;
    }

    Post post(String id, Account viewer) throws ApiException {
        Post p = posts.get(parseId(id));
        if (p == null || !canSee(p, viewer)) {
            throw notFound("This post is no longer available.");
        }
        return p;
    }

    Choice choice(Post p, String id) throws ApiException {
        int cid = parseId(id);
        for (Choice c : p.choices) {
            if (c.id == cid) {
                return c;
            }
        }
        throw notFound("This choice is no longer available.");
    }

    Group group(String id, Account viewer) throws ApiException {
        Group g = groups.get(parseId(id));
        if (g == null || !g.members.contains(viewer.id)) {
            throw notFound("Group not found.");
        }
        return g;
    }

    static int parseId(String s) {
        if (s == null) {
            return -1;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static int paramInt(Req r, String key, int def) {
        String v = r.q(key);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static <T> List<T> page(List<T> all, Req r, int defTake) {
        int skip = Math.max(0, paramInt(r, "skip", 0));
        int take = paramInt(r, "take", defTake);
        if (take <= 0) {
            take = defTake;
        }
        if (skip >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(skip, Math.min(all.size(), skip + take)));
    }

    boolean blockedEither(Account a, Account b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    boolean alive(int id) {
        Account a = accounts.get(id);
        return a != null && !a.deleted;
    }

    // ---- visibility ----

    boolean expired(Post p) {
        long t = parseIso(p.expiryDate);
        return t > 0 && t < System.currentTimeMillis();
    }

    boolean sponsoredActive(Post p) {
        return p.postTarget == 2 && p.sponsor != null && p.sponsor.respondentsLeft > 0 && !expired(p);
    }

    /** Whether a sponsored post's targeting (gender; Malaysia or anywhere) takes in this viewer. */
    boolean targets(Post p, Account v) {
        Sponsor s = p.sponsor;
        int gender = v.profile.has("Gender") ? v.profile.get("Gender").getAsInt() : 0;
        if (s.gender != 0 && s.gender != gender) {
            return false;
        }
        if (s.country == 1) {
            String cid = v.profile.has("CountryId") && !v.profile.get("CountryId").isJsonNull()
                    ? v.profile.get("CountryId").getAsString() : "";
            return "MY".equals(countryCode(cid));
        }
        return true;
    }

    String countryCode(String countryId) {
        for (JsonElement e : data.getAsJsonArray("Countries")) {
            if (e.getAsJsonObject().get("CountryId").getAsString().equals(countryId)) {
                return e.getAsJsonObject().get("Code").getAsString();
            }
        }
        return null;
    }

    /** Who may open a post by id: its owner always; others once published, unless blocked; group posts for members. */
    boolean canSee(Post p, Account v) {
        if (p.deleted || !alive(p.ownerId)) {
            return false;
        }
        if (v != null && p.ownerId == v.id) {
            return true;
        }
        if (!p.published) {
            return false;
        }
        if (v != null && blockedEither(accounts.get(p.ownerId), v)) {
            return false;
        }
        if (p.groupId != 0) {
            Group g = groups.get(p.groupId);
            return g != null && v != null && g.members.contains(v.id);
        }
        return true;
    }

    boolean inHappenings(Post p, Account v) {
        if (!canSee(p, v) || !p.published || p.groupId != 0 || v.hiddenPosts.contains(p.id)) {
            return false;
        }
        if (p.ownerId == v.id) {
            return true;
        }
        if (v.following.contains(p.ownerId) && !p.isPrivate) {
            return true;
        }
        return !p.isPrivate && sponsoredActive(p) && targets(p, v);
    }

    boolean inExplore(Post p, Account v) {
        if (!canSee(p, v) || !p.published || p.groupId != 0 || p.isPrivate || v.hiddenPosts.contains(p.id)) {
            return false;
        }
        Account owner = accounts.get(p.ownerId);
        return !owner.isPrivate || owner.id == v.id || v.following.contains(owner.id) || sponsoredActive(p);
    }

    boolean canSeeProfileContent(Account target, Account v) {
        return target.id == v.id || !target.isPrivate || v.following.contains(target.id);
    }

    List<Post> newestFirst() {
        List<Post> all = new ArrayList<Post>(posts.values());
        java.util.Collections.reverse(all);
        return all;
    }

    // ---- JSON ----

    JsonObject userJson(Account a, Account viewer, boolean withToken, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("UserId", String.valueOf(a.id));
        if (viewer == null || viewer.id == a.id) {
            o.addProperty("UserName", a.email);
        }
        o.addProperty("CreateDate", a.createDate);
        o.addProperty("LastUpdateDate", a.lastUpdateDate);
        o.addProperty("LastActivityDate", a.lastActivityDate);
        o.add("UserProfile", copy(a.profile));
        if (withToken) {
            o.addProperty("AccessToken", token);
        }
        o.addProperty("Role", a.role);
        int totalPosts = 0;
        for (Post p : posts.values()) {
            if (p.ownerId == a.id && !p.deleted && p.published && p.groupId == 0
                    && (viewer == null || viewer.id == a.id || (!p.anonymous && !p.isPrivate))) {
                totalPosts++;
            }
        }
        o.addProperty("TotalPosts", totalPosts);
        o.addProperty("TotalFollowers", countAlive(a.followers));
        o.addProperty("TotalFollowings", countAlive(a.following));
        if (viewer != null && viewer.id != a.id) {
            o.addProperty("IsFollowing", viewer.following.contains(a.id));
            o.addProperty("IsFollower", a.following.contains(viewer.id));
            o.addProperty("IsBlock", viewer.blocked.contains(a.id));
            o.addProperty("IsFollowRequestSent", viewer.requestsOut.contains(a.id));
            o.addProperty("IsFollowRequesting", viewer.requestsIn.contains(a.id));
        }
        o.addProperty("IsPrivate", a.isPrivate);
        return o;
    }

    int countAlive(Set<Integer> ids) {
        int n = 0;
        for (Integer id : ids) {
            if (alive(id)) {
                n++;
            }
        }
        return n;
    }

    JsonObject simpleUser(Account a, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("UserId", String.valueOf(a.id));
        o.addProperty("Name", a.name() != null ? a.name() : a.email);
        if (a.profile.has("PhotoUrl")) {
            o.add("PhotoUrl", a.profile.get("PhotoUrl"));
        }
        if (viewer != null && viewer.id == a.id) {
            o.addProperty("Email", a.email);
        }
        if (a.profile.has("TagLine")) {
            o.add("TagLine", a.profile.get("TagLine"));
        }
        int mutual = 0;
        if (viewer != null) {
            for (Integer f : viewer.following) {
                if (a.followers.contains(f) && alive(f)) {
                    mutual++;
                }
            }
        }
        o.addProperty("MutualFollowersCount", mutual);
        o.addProperty("TotalFollowers", countAlive(a.followers));
        o.addProperty("IsFollower", viewer != null && a.following.contains(viewer.id));
        o.addProperty("IsFollowing", viewer != null && viewer.following.contains(a.id));
        o.addProperty("IsFacebookFriend", false);
        o.addProperty("IsFeatured", false);
        o.addProperty("IsGroupAdmin", false);
        o.addProperty("IsPrivate", a.isPrivate);
        o.addProperty("IsFollowRequestSent", viewer != null && viewer.requestsOut.contains(a.id));
        o.addProperty("IsFollowRequesting", viewer != null && viewer.requestsOut.contains(a.id));
        o.addProperty("IsAnonymous", false);
        return o;
    }

    static JsonObject anonymousUser() {
        JsonObject o = new JsonObject();
        o.addProperty("UserId", "0");
        o.addProperty("Name", "Anonymous");
        o.addProperty("IsAnonymous", true);
        return o;
    }

    JsonArray users(Iterable<Integer> ids, Account viewer) {
        JsonArray arr = new JsonArray();
        for (Integer id : ids) {
            if (alive(id)) {
                arr.add(simpleUser(accounts.get(id), viewer));
            }
        }
        return arr;
    }

    static JsonObject photoJson(Photo ph) {
        JsonObject o = new JsonObject();
        o.addProperty("PhotoId", ph.id);
        o.addProperty("ImageUrl", ph.url);
        o.addProperty("ThumbnailUrl", ph.url);
        return o;
    }

    static JsonArray photos(List<Photo> list) {
        JsonArray arr = new JsonArray();
        for (Photo ph : list) {
            arr.add(photoJson(ph));
        }
        return arr;
    }

    boolean votedOn(Post p, Account v) {
        for (Choice c : p.choices) {
            if (c.likers.containsKey(v.id)) {
                return true;
            }
        }
        return false;
    }

    /** Who voted stays hidden from others while the result is hidden (until they vote) or bought private. */
    boolean resultHidden(Post p, Account v) {
        if (v != null && p.ownerId == v.id) {
            return false;
        }
        if (p.sponsor != null && p.sponsor.privateResult) {
            return true;
        }
        return p.hideResult && (v == null || !votedOn(p, v));
    }

    /** Counts stay hidden from others only when the result is bought private: the app hides a hidden result's counts. */
    boolean countsHidden(Post p, Account v) {
        return p.sponsor != null && p.sponsor.privateResult && resultHidden(p, v);
    }

    JsonObject choiceJson(Post p, Choice c, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("ChoiceId", String.valueOf(c.id));
        o.addProperty("Text", c.text);
        o.addProperty("LikesCount", countsHidden(p, viewer) ? 0 : c.likers.size());
        o.addProperty("CommentsCount", c.comments.size());
        o.addProperty("IsLiked", viewer != null && c.likers.containsKey(viewer.id));
        o.add("TagUsers", users(c.tagUsers, viewer));
        if (alive(c.ownerId)) {
            o.add("User", simpleUser(accounts.get(c.ownerId), viewer));
        }
        o.addProperty("CreateDate", c.createDate);
        o.add("Photos", photos(c.photos));
        return o;
    }

    JsonObject postJson(Post p, Account viewer) {
        JsonObject o = new JsonObject();
        Account owner = accounts.get(p.ownerId);
        boolean mine = viewer != null && viewer.id == p.ownerId;
        o.addProperty("PostId", String.valueOf(p.id));
        o.add("User", p.anonymous && !mine ? anonymousUser() : simpleUser(owner, viewer));
        o.addProperty("CreateDate", p.createDate);
        o.addProperty("LastUpdateDate", p.lastUpdateDate);
        o.addProperty("LastActivityDate", p.lastActivityDate);
        if (p.expiryDate != null) {
            o.addProperty("ExpiryDate", p.expiryDate);
        }
        o.addProperty("Question", p.question);
        o.addProperty("IsHideResult", p.hideResult);
        o.addProperty("PostStatus", p.postTarget == 2 && !sponsoredActive(p) ? 1 : 0);
        o.addProperty("AllowSuggest", p.allowSuggest);
        o.addProperty("AllowMultipleLikes", p.allowMultipleLikes);
        o.addProperty("IsAnonymous", p.anonymous);
        o.addProperty("IsPrivate", p.isPrivate);
        o.addProperty("IsPrivateResult", p.sponsor != null && p.sponsor.privateResult);
        o.addProperty("PostTarget", p.postTarget);
        o.addProperty("PostLayout", p.postLayout);
        o.addProperty("LikesCount", p.likers.size());
        o.addProperty("CommentsCount", p.comments.size());
        o.addProperty("ViewsCount", p.views);
        o.addProperty("FavouriteCount", p.bookmarkers.size());
        o.addProperty("SpamsCount", p.spamReports.size());
        int choiceLikes = 0;
        for (Choice c : p.choices) {
            choiceLikes += c.likers.size();
        }
        o.addProperty("ChoiceLikeCount", countsHidden(p, viewer) ? 0 : choiceLikes);
        if (p.videoUrl != null) {
            o.addProperty("VideoUrl", p.videoUrl);
        }
        o.addProperty("WebsiteLink", server.baseUrl() + "/share?postid=" + p.id);
        o.addProperty("IsLiked", viewer != null && p.likers.containsKey(viewer.id));
        o.addProperty("IsBookmarked", viewer != null && p.bookmarkers.contains(viewer.id));
        boolean isNew = false;
        if (p.groupId != 0 && viewer != null && groups.containsKey(p.groupId)) {
            Integer seen = groups.get(p.groupId).lastSeenPost.get(viewer.id);
            isNew = !mine && (seen == null || p.id > seen);
        }
        o.addProperty("IsNewGroupPost", isNew);
        o.add("Photos", photos(p.photos));
        JsonArray choices = new JsonArray();
        for (Choice c : p.choices) {
            choices.add(choiceJson(p, c, viewer));
        }
        o.add("Choices", choices);
        o.add("TagUsers", users(p.tagUsers, viewer));
        o.addProperty("isDeleted", p.deleted);
        if (p.postedUrlModel != null) {
            o.add("PostedUrlModel", p.postedUrlModel);
        }
        if (p.sponsor != null && mine) {
            o.add("PaidFeatures", sponsorJson(p));
        } else if (p.sponsor != null && p.sponsor.privateResult) {
            // others learn only that the result is private: the app shows them "?" and no likers
            JsonObject pf = new JsonObject();
            pf.addProperty("IsPrivateResult", true);
            o.add("PaidFeatures", pf);
        }
        return o;
    }

    JsonObject sponsorJson(Post p) {
        Sponsor s = p.sponsor;
        JsonObject o = new JsonObject();
        o.addProperty("PostId", String.valueOf(p.id));
        o.addProperty("RespondentCount", s.respondentCount);
        o.addProperty("Gender", s.gender);
        o.addProperty("Country", s.country);
        o.addProperty("BudgetLeft", s.budgetLeft);
        o.addProperty("RespondentsLeft", s.respondentsLeft);
        o.addProperty("TotalReach", s.reach.size());
        o.addProperty("TotalResponse", s.responders.size());
        o.addProperty("IsPrivateResult", s.privateResult);
        if (s.couponCode != null) {
            o.addProperty("CouponCode", s.couponCode);
        }
        return o;
    }

    /** Lists of posts count as reach for active sponsored posts shown to others. */
    JsonArray postList(List<Post> list, Account viewer) {
        JsonArray arr = new JsonArray();
        for (Post p : list) {
            if (p.sponsor != null && viewer != null && p.ownerId != viewer.id && sponsoredActive(p)) {
                p.sponsor.reach.add(viewer.id);
            }
            arr.add(postJson(p, viewer));
        }
        return arr;
    }

    JsonObject commentJson(Comment c, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("CommentId", String.valueOf(c.id));
        boolean mine = viewer != null && viewer.id == c.userId;
        o.add("User", c.anonymous && !mine ? anonymousUser() : simpleUser(accounts.get(c.userId), viewer));
        o.addProperty("CreateDate", c.createDate);
        o.addProperty("Text", c.text);
        return o;
    }

    JsonArray comments(List<Comment> list, Req r, Account viewer) {
        List<Comment> alive = new ArrayList<Comment>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Comment c = list.get(i);
            if (alive(c.userId) && !blockedEither(accounts.get(c.userId), viewer)) {
                alive.add(c);
            }
        }
        JsonArray arr = new JsonArray();
        for (Comment c : page(alive, r, 15)) {
            arr.add(commentJson(c, viewer));
        }
        return arr;
    }

    JsonArray likers(Map<Integer, Boolean> likers, Account viewer) {
        JsonArray arr = new JsonArray();
        for (Map.Entry<Integer, Boolean> e : likers.entrySet()) {
            if (!alive(e.getKey())) {
                continue;
            }
            if (e.getValue() && e.getKey() != viewer.id) {
                arr.add(anonymousUser());
            } else {
                arr.add(simpleUser(accounts.get(e.getKey()), viewer));
            }
        }
        return arr;
    }

    JsonObject groupJson(Group g, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("GroupId", String.valueOf(g.id));
        o.addProperty("GroupName", g.name);
        if (g.photoUrl != null) {
            o.addProperty("PhotoUrl", g.photoUrl);
            o.addProperty("PhotoThumbnailUrl", g.photoUrl);
        }
        o.addProperty("MembersCount", countAlive(g.members));
        o.addProperty("CreateDate", g.createDate);
        o.addProperty("IsAdmin", g.adminId == viewer.id);
        Integer seen = g.lastSeenPost.get(viewer.id);
        int fresh = 0;
        for (Post p : posts.values()) {
            if (p.groupId == g.id && p.published && !p.deleted && p.ownerId != viewer.id && (seen == null || p.id > seen)) {
                fresh++;
            }
        }
        o.addProperty("NewPostCount", fresh);
        return o;
    }

    JsonObject purchaseJson(Purchase p) {
        JsonObject o = new JsonObject();
        o.add("ItemPurchased", p.item);
        o.addProperty("ItemId", p.itemId);
        o.addProperty("ItemPurchaseId", p.id);
        o.addProperty("ItemCode", "IT" + p.id);
        o.addProperty("ItemType", p.itemType);
        o.addProperty("GemsSpent", p.gemsSpent);
        o.addProperty("CoinsSpent", p.coinsSpent);
        o.addProperty("PurchasedDate", p.date);
        o.addProperty("VoucherId", p.id);
        if (p.voucherCode != null) {
            o.addProperty("VoucherCode", p.voucherCode);
        }
        o.addProperty("IsVoucherUsed", p.voucherUsed);
        if (p.couponCode != null) {
            o.addProperty("CoupenCode", p.couponCode);
        }
        o.addProperty("IsCoupenUsed", p.couponUsed);
        o.addProperty("CoupenAmount", p.couponAmount);
        return o;
    }

    // ---- notifications ----

    /** Records a notification unless it is to oneself or the receiver's settings turn that kind off. */
    void notify(int toId, int type, Account from, String relatedId, String subId, String text) {
        Account to = accounts.get(toId);
        if (to == null || to.deleted || (from != null && (from.id == toId || blockedEither(from, to)))) {
            return;
        }
        if ((type == 1 || type == 2 || type == 3 || type == 7) && !to.postOwner) {
            return;
        }
        if ((type == 4 || type == 6) && !to.thirdParty) {
            return;
        }
        Notification n = new Notification();
        n.id = nextId();
        n.toId = toId;
        n.type = type;
        n.fromId = from == null ? 0 : from.id;
        n.relatedId = relatedId;
        n.subId = subId;
        n.text = text;
        n.createDate = now();
        notifications.add(n);
    }

    String displayName(Account a, boolean anonymous) {
        if (anonymous) {
            return "Someone";
        }
        return a.name() != null ? a.name() : "Someone";
    }

    /** Adds "your post has expired" once for each of the user's posts whose timer ran out. */
    void noteExpired(Account a) {
        for (Post p : posts.values()) {
            if (p.ownerId == a.id && p.published && !p.deleted && !p.expiredNotified && expired(p)) {
                p.expiredNotified = true;
                notify(a.id, 7, null, String.valueOf(p.id), null, "Your post has ended: " + p.question);
            }
        }
    }

    JsonObject notificationJson(Notification n, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("NotificationId", String.valueOf(n.id));
        o.addProperty("NotificationType", n.type);
        o.addProperty("RelatedId", n.relatedId);
        o.addProperty("SubId", n.subId);
        o.addProperty("Text", n.text);
        o.addProperty("CreateDate", n.createDate);
        if (n.fromId != 0 && alive(n.fromId)) {
            o.add("FromUser", simpleUser(accounts.get(n.fromId), viewer));
        }
        o.addProperty("IsRead", n.read);
        return o;
    }

    // ---- rewards ----

    JsonObject rewardRules() {
        return data.getAsJsonObject("Rewards");
    }

    void rollDay(Account a) {
        String today = iso(System.currentTimeMillis()).substring(0, 10);
        if (!today.equals(a.day)) {
            a.day = today;
            a.dayCoins = 0;
            a.dayGems = 0;
        }
    }

    JsonObject rewardsJson(Account a) {
        rollDay(a);
        JsonObject o = new JsonObject();
        o.addProperty("UserId", a.id);
        o.addProperty("ActionPerformed", 0);
        o.addProperty("IsCredit", false);
        o.addProperty("GemsSpent", 0);
        o.addProperty("CoinsSpent", 0);
        o.addProperty("TotalCoinsOwned", a.coins);
        o.addProperty("TotalGemsOwned", a.gems);
        o.addProperty("GemDailyLimit", rewardRules().get("MaxDailyLimitGems").getAsInt());
        o.addProperty("CoinDailyLimit", rewardRules().get("MaxDailyLimitCoins").getAsInt());
        o.addProperty("CurrentDayGems", a.dayGems);
        o.addProperty("CurrentDayCoins", a.dayCoins);
        o.addProperty("RewardStatus", 0);
        return o;
    }

    /**
     * Grants the reward of an action once per key (e.g. one like of one post), within the daily limits. Returns the
     * MyRewards to send as "UserReward", or null when this key was rewarded before.
     */
    JsonObject reward(Account a, int actionType, String key) {
        if (!a.rewarded.add(actionType + ":" + key)) {
            return null;
        }
        rollDay(a);
        JsonObject action = null;
        for (JsonElement e : rewardRules().getAsJsonArray("ActionTypes")) {
            if (e.getAsJsonObject().get("ActionType").getAsInt() == actionType) {
                action = e.getAsJsonObject();
            }
        }
        if (action == null) {
            return null;
        }
        int gemLimit = rewardRules().get("MaxDailyLimitGems").getAsInt();
        int coinLimit = rewardRules().get("MaxDailyLimitCoins").getAsInt();
        int gems = Math.max(0, Math.min(action.get("GemsCount").getAsInt(), gemLimit - a.dayGems));
        int coins = Math.max(0, Math.min(action.get("CoinsCount").getAsInt(), coinLimit - a.dayCoins));
        a.gems += gems;
        a.coins += coins;
        a.dayGems += gems;
        a.dayCoins += coins;
        a.pendingGems += gems;
        a.pendingCoins += coins;
        JsonObject o = rewardsJson(a);
        o.addProperty("ActionPerformed", actionType);
        o.addProperty("IsCredit", true);
        JsonObject ar = new JsonObject();
        ar.addProperty("GemsCount", gems);
        ar.addProperty("CoinsCount", coins);
        ar.addProperty("ActionType", actionType);
        ar.addProperty("ActionName", action.get("ActionName").getAsString());
        o.add("ActionReward", ar);
        o.addProperty("RewardStatus", gems + coins > 0 ? 1 : 3);
        return o;
    }

    static JsonObject withReward(JsonObject o, JsonObject reward) {
        if (reward != null) {
            o.add("UserReward", reward);
        }
        return o;
    }

    // ---- paid features ----

    JsonObject paidFeature(int type) {
        for (JsonElement e : data.getAsJsonArray("PaidFeatures")) {
            if (e.getAsJsonObject().get("PaidFeatureType").getAsInt() == type) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    Purchase couponByCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        for (Purchase p : purchases) {
            if (p.couponCode != null && p.couponCode.equalsIgnoreCase(code.trim())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Charges the owner's credits for boosting a post (respondents x price, plus the private result if asked, less
     * an unused coupon) and makes the post sponsored. Throws without charging when a rule fails.
     */
    void sponsor(Account owner, Post p, JsonObject f) throws ApiException {
        int respondents = f.has("RespondentCount") ? f.get("RespondentCount").getAsInt() : 0;
        boolean privateResult = f.has("IsPrivateResult") && f.get("IsPrivateResult").getAsBoolean();
        JsonObject boost = paidFeature(1);
        JsonObject priv = paidFeature(2);
        if (respondents <= 0) {
            throw bad("Choose how many respondents to reach.");
        }
        boolean offered = false;
        for (JsonElement e : boost.getAsJsonArray("RespondentOptions")) {
            if (Integer.parseInt(e.getAsString()) == respondents) {
                offered = true;
            }
        }
        if (!offered) {
            throw bad("That number of respondents is not offered.");
        }
        if (p.sponsor != null && sponsoredActive(p)) {
            throw new ApiException(409, 6, "This post is already sponsored.", "AlreadySponsored");
        }
        int cost = boost.get("Amount").getAsInt() * respondents;
        if (cost > boost.get("MaxBudget").getAsInt()) {
            throw bad("The budget is over the limit.");
        }
        if (privateResult) {
            cost += priv.get("Amount").getAsInt();
        }
        String code = f.has("CouponCode") && !f.get("CouponCode").isJsonNull() ? f.get("CouponCode").getAsString() : null;
        Purchase coupon = null;
        if (code != null && !code.trim().isEmpty()) {
            coupon = couponByCode(code);
            if (coupon == null || coupon.couponUsed || coupon.userId != owner.id) {
                throw bad("The coupon is not valid.");
            }
            cost = Math.max(0, cost - coupon.couponAmount);
        }
        if (owner.credits < cost) {
            throw new ApiException(402, 7, "Not enough credits.", "InsufficientCredits");
        }
        owner.credits -= cost;
        if (coupon != null) {
            coupon.couponUsed = true;
        }
        Sponsor s = new Sponsor();
        s.respondentCount = respondents;
        s.respondentsLeft = respondents;
        s.unitPrice = boost.get("Amount").getAsInt();
        s.budgetLeft = s.unitPrice * respondents;
        s.gender = f.has("Gender") ? f.get("Gender").getAsInt() : 0;
        s.country = f.has("Country") ? f.get("Country").getAsInt() : 2;
        s.privateResult = privateResult;
        s.couponCode = coupon == null ? null : coupon.couponCode;
        p.sponsor = s;
        p.postTarget = 2;
    }

    /** Server-side grant of credits, as a back office would after a verified store purchase (for tests). */
    public void grantCredits(String email, int credits) {
        synchronized (this) {
            Account a = findByEmail(email);
            if (a == null) {
                throw new IllegalArgumentException("no account " + email);
            }
            a.credits += credits;
        }
    }

    /** The credits an account holds (for tests). */
    public int credits(String email) {
        synchronized (this) {
            Account a = findByEmail(email);
            return a == null ? 0 : a.credits;
        }
    }

    /** A snapshot of the server's state as JSON, for tests that check what it holds. */
    public JsonObject snapshot() {
        synchronized (this) {
            JsonObject o = new JsonObject();
            JsonArray users = new JsonArray();
            for (Account a : accounts.values()) {
                JsonObject u = userJson(a, null, false, null);
                u.addProperty("Deleted", a.deleted);
                u.addProperty("Credits", a.credits);
                u.addProperty("Coins", a.coins);
                u.addProperty("Gems", a.gems);
                u.add("Following", GSON.toJsonTree(a.following));
                u.add("Blocked", GSON.toJsonTree(a.blocked));
                u.add("RequestsOut", GSON.toJsonTree(a.requestsOut));
                u.add("SpamReports", GSON.toJsonTree(a.spamReports));
                u.add("Bookmarks", GSON.toJsonTree(a.bookmarks));
                u.add("Devices", GSON.toJsonTree(a.devices));
                u.addProperty("Tokens", Integer.valueOf(tokensOf(a)));
                users.add(u);
            }
            o.add("Users", users);
            JsonArray ps = new JsonArray();
            for (Post p : posts.values()) {
                JsonObject j = postJson(p, accounts.get(p.ownerId));
                j.addProperty("Published", p.published);
                j.addProperty("GroupId", p.groupId);
                ps.add(j);
            }
            o.add("Posts", ps);
            JsonArray ns = new JsonArray();
            for (Notification n : notifications) {
                JsonObject j = notificationJson(n, accounts.get(n.toId));
                j.addProperty("ToUserId", String.valueOf(n.toId));
                ns.add(j);
            }
            o.add("Notifications", ns);
            JsonArray gs = new JsonArray();
            for (Group g : groups.values()) {
                JsonObject j = groupJson(g, accounts.get(g.adminId));
                j.add("Members", GSON.toJsonTree(g.members));
                gs.add(j);
            }
            o.add("Groups", gs);
            JsonArray pu = new JsonArray();
            for (Purchase p : purchases) {
                pu.add(purchaseJson(p));
            }
            o.add("Purchases", pu);
            o.add("DeviceRegistrations", GSON.toJsonTree(deviceRegistrations));
            return o;
        }
    }

    private int tokensOf(Account a) {
        int n = 0;
        for (Integer id : tokens.values()) {
            if (id == a.id) {
                n++;
            }
        }
        return n;
    }

    // ---- pages ----

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The page a post's WebsiteLink opens: title, description and image as Open Graph tags. */
    String sharePage(String postId) {
        Post p = posts.get(parseId(postId));
        if (p == null || p.deleted || !p.published || p.groupId != 0) {
            return null;
        }
        String image = !p.photos.isEmpty() ? p.photos.get(0).url : null;
        StringBuilder choices = new StringBuilder();
        for (Choice c : p.choices) {
            choices.append("<li>").append(esc(c.text)).append("</li>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(p.question) + "</title>"
                + "<meta property=\"og:title\" content=\"" + esc(p.question) + "\">"
                + "<meta property=\"og:description\" content=\"" + esc(p.choices.size() + " choices") + "\">"
                + (image != null ? "<meta property=\"og:image\" content=\"" + esc(image) + "\">" : "")
                + "</head><body><h1>" + esc(p.question) + "</h1><ul>" + choices + "</ul></body></html>";
    }
}
