/*
 * Base class for the post tests, built on AppTestBase's sign-in, server and idle helpers. Before
 * each test it clears Media and registers it as the "media" content provider, so the gallery
 * screens list only pictures that addMedia wrote to the cache directory. Helpers move through the
 * screens as a user would: opening the poll form from the wall, picking photos through the picker
 * dialog, album and gallery, and handing each finished screen's result back to its caller by hand.
 * Server helpers register users, publish polls and read stored posts as JSON text.
 */
package com.zennerix.ui.post;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;

import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.ui.MainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the post tests: the device's media store with a few pictures, results handed back, the poll form. */
public abstract class PostTestBase extends AppTestBase {

    /** The device's media store ("media" authority): images and videos, each a real file. */
    public static class Media extends ContentProvider {
        /**
         * Static and shared by every query; cleared before each test. Each row follows the COLUMNS
         * order: id, file path, bucket id, bucket name, orientation, duration, kind.
         */
        static final List<Object[]> rows = new ArrayList<Object[]>();
        static final List<String> COLUMNS = Arrays.asList("_id", "_data", "bucket_id", "bucket_display_name",
                "orientation", "duration", "kind");

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null projection returns every column.
            String[] cols = projection != null ? projection : COLUMNS.toArray(new String[0]);
            MatrixCursor c = new MatrixCursor(cols);
            // The path sets the kind: "/video/" means videos, "thumbnails" means thumbs, anything
            // else means images. addMedia never writes thumb rows, so thumbnail queries come back
            // empty.
            String kind = uri.getPath().contains("/video/") ? "video" : uri.getPath().contains("thumbnails") ? "thumb" : "images";
            // A numeric last segment selects one row: ".../images/media/3" matches only id 3,
            // while ".../images/media" matches every image.
            String last = uri.getLastPathSegment();
            List<Object[]> found = new ArrayList<Object[]>();
            for (Object[] row : rows) {
                // Only a selection starting with bucket_id filters, comparing args[0] to the row's
                // bucket id; any other selection, and the sort order, are ignored.
                if (row[6].equals(kind) && (!last.matches("\\d+") || last.equals(String.valueOf(row[0])))
                        && (selection == null || !selection.startsWith("bucket_id") || args[0].equals(row[2]))) {
                    // Inserting at the front reverses the order, so rows added as 1, 2, 3 come
                    // back as 3, 2, 1, and gallery row 0 is the newest picture.
                    found.add(0, row);
                }
            }
            for (Object[] row : found) {
                Object[] values = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    // A requested column that is not in COLUMNS gets null instead of an error.
                    int at = COLUMNS.indexOf(cols[i]);
                    values[i] = at < 0 ? null : row[at];
                }
                c.addRow(values);
            }
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Finds the row's file path through query and opens that file read-only, whatever mode
            // was asked for.
            Cursor c = query(uri, new String[]{"_data"}, null, null, null);
            c.moveToFirst();
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUpMedia() {
        Media.rows.clear();
        // Registered again before every test, so the app's resolver reaches this provider under
        // "media".
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** Puts a picture (or a video of the given length in ms, when durationMs > 0) in the media store; returns its URI. */
    protected String addMedia(String bucket, long durationMs) throws Exception {
        // Ids start at 1 and follow the row count; they are unique only because rows is cleared
        // before each test.
        int id = Media.rows.size() + 1;
        File file = new File(app.getCacheDir(), "media" + id + (durationMs > 0 ? ".mp4" : ".jpg"));
        FileOutputStream out = new FileOutputStream(file);
        // An 8x8 JPEG is written for videos too; only the extension, the duration column and the
        // kind tell them apart.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        String kind = durationMs > 0 ? "video" : "images";
        // The bucket id is the hashCode of the bucket name, as text, so every call with "Camera"
        // lands in the same album; orientation is always "0".
        Media.rows.add(new Object[]{id, file.getPath(), String.valueOf(bucket.hashCode()), bucket, "0", durationMs, kind});
        return "content://media/external/" + kind + "/media/" + id;
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    protected static void returnResult(Activity caller, Activity child) {
        // The child must already be finishing, so its result code and data are final.
        assertTrue(child.isFinishing());
        // Robolectric does not pass results between activities, so the child's result is given to
        // the caller, with the child's start intent identifying the request.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        // Lets the caller's result handling run on the main looper.
        idle(100);
    }

    /** The signed-in user's wall. */
    protected static MainActivity wall() throws Exception {
        Activity main = launchApp();
        assertTrue(main instanceof MainActivity);
        // Gives the wall a second of idle time to load before tests touch its views.
        idle(1000);
        return (MainActivity) main;
    }

    /** Opens the poll form from the wall's write button. */
    protected static PostFollowerActivity openForm(Activity main) throws Exception {
        main.findViewById(R.id.write_post).performClick();
        return next(main);
    }

    protected static View actionBarButton(android.support.v7.app.AppCompatActivity activity, int id) {
        // Action bar buttons live in the custom view, so they are found there and not through menu
        // items.
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** The n-th child of a list view group, counted from the top. */
    protected static View row(Activity activity, int listId, int n) {
        // Counts only the children currently laid out, so n indexes the rows on screen.
        return ((ViewGroup) activity.findViewById(listId)).getChildAt(n);
    }

    /** Registers another user and returns {userId, accessToken}. */
    protected static String[] other(String email, String name) throws Exception {
        register(email, "secret1", name);
        com.zennerix.model.User u = com.norrolor.Utils.getGson().fromJson(call("POST", "/Api/Account/LoginEmail",
                "{\"Email\":\"" + email + "\",\"Password\":\"secret1\"}"), com.zennerix.model.User.class);
        // Index 0 is used to follow the user and index 1 to post as them.
        return new String[]{u.getUserId(), u.getAccessToken()};
    }

    protected String token() {
        return com.norrolor.AgmoUser.getInstance(app).getAccessToken();
    }

    /** A published text poll of the given user, made through the server; returns its id. */
    protected static String postOf(String accessToken, String question, boolean allowSuggest) throws Exception {
        String json = call("POST", "/Api/Post?accessToken=" + accessToken, "{\"Question\":\"" + question
                + "\",\"PostLayout\":1,\"PostTarget\":1,\"AllowSuggest\":" + allowSuggest
                + ",\"Choices\":[{\"Text\":\"Yes\"},{\"Text\":\"No\"}]}");
        String id = com.zennerix.model.Post.fromJson(json).getPostId();
        // The poll is created first and then published with the id from the create response.
        call("GET", "/Api/Post/Publish?accessToken=" + accessToken + "&postId=" + id, null);
        return id;
    }

    /** The last of the server's posts whose JSON holds the given text, as JSON text; "" when none does. */
    protected static String post(String text) {
        // Keeps overwriting on each match, so the last match wins; callers get "" until a match
        // exists, which lets waits poll with contains.
        String found = "";
        for (com.google.gson.JsonElement each : server.store().snapshot().getAsJsonArray("Posts")) {
            if (each.toString().contains(text)) {
                found = each.toString();
            }
        }
        return found;
    }

    /** The server's posts as JSON text. */
    protected static String posts() {
        return server.store().snapshot().get("Posts").toString();
    }

    /** The nearest clickable view around the first visible text holding the given text. */
    protected static View clickable(View root, String text) {
        // find returns the first visible TextView containing the text; the loop then climbs
        // parents to the first view with a click listener, so a label inside a clickable row
        // returns the row.
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        // Fails with the text in the message when no match or clickable ancestor is found.
        assertTrue("nothing clickable shows " + text, v != null);
        return v;
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so the search skips it.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A substring match, so "Add" also finds "Add a choice".
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks pictures through the app's gallery screens: "Gallery" in the picker's dialog, the first album, then the given rows. */
    protected static void pickFromGallery(android.app.Activity form, int... rows) throws Exception {
        android.app.Dialog choose = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) choose).getListView().performItemClick(null, 1, 1);
        final android.app.Activity album = next(form);
        final android.widget.GridView albums = (android.widget.GridView) album.findViewById(R.id.gridView1);
        // Albums load asynchronously, so this waits until at least one is listed.
        waitUntil(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return albums.getAdapter() != null && albums.getAdapter().getCount() > 0;
            }
        });
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        final android.app.Activity gallery = next(album);
        final android.widget.GridView photos = (android.widget.GridView) gallery.findViewById(R.id.gridView1);
        waitUntil(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return photos.getAdapter().getCount() > 0;
            }
        });
        for (int r : rows) {
            // Each row is clicked with r as both position and id.
            photos.performItemClick(photos.getAdapter().getView(r, null, photos), r, r);
        }
        // If the picks did not already close the gallery, back closes it; returnResult requires it
        // to be finishing either way.
        if (!gallery.isFinishing()) {
            pressBack(gallery);
        }
        // Results go back in order, gallery to album and then album to form, so the album can pass
        // the picks up.
        returnResult(album, gallery);
        if (!album.isFinishing()) {
            pressBack(album);
        }
        returnResult(form, album);
    }

    /** The back key, through the window as the system sends it, so an open action mode closes first. */
    protected static void pressBack(android.app.Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Both a down and an up event are sent, so a full key press reaches the window.
        decor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    private static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // A 10-second limit. Each round sleeps 20 ms and idles the main looper for 20 ms, so one
        // check runs about every 40 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle(20);
        }
    }
}
