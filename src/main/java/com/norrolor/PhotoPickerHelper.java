/*
 * Lets a fragment get one photo, either from a camera app or from a gallery or custom picker, and
 * hands the result back through the onPhotoSelected callbacks. One shared instance holds a weak
 * reference to the fragment and that fragment's listener. showSelectionDialog launches the chosen
 * activity with request code 10 for the camera or 69 for the gallery, and the fragment must
 * forward its onActivityResult here. Camera results are matched against the media store by capture
 * time, with several fallbacks. The chosen uri, and which step chose it, is also recorded as ACRA
 * custom data.
 */
package com.norrolor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;

public class PhotoPickerHelper {

    /**
     * Set just before the camera launches; a media store image only counts as the new capture if
     * its DATE_TAKEN is strictly after this.
     */
    static protected Date captureTime = null;
    /**
     * Media store row inserted for the camera to write into when EXTRA_OUTPUT is used, otherwise
     * null; handleResult also uses it as the last fallback and as the swap partner for photoUri.
     */
    static protected Uri cameraUri = null;
    /**
     * Second-newest media store image taken after captureTime, kept as a further candidate and
     * cleared in handleResult when it equals photoUri or cameraUri.
     */
    static protected Uri thirdLocationUri = null;
    /**
     * The uri reported to the listener for a camera result, chosen in handleResult.
     */
    static protected Uri photoUri = null;
    /**
     * Rotation in degrees, read from the ORIENTATION column of the accepted image.
     */
    static protected int orientation = 0;
    private static PhotoPickerHelper instance;
    /**
     * Receives results; each getInstance call replaces it with the fragment passed there.
     */
    private onPhotoSelected listener;
    private AlertDialog dialog;
    /**
     * Fallback file for a gallery result that arrives with no intent; cleared when the dialog
     * opens and after each handled result.
     */
    private File photoFile;
    /**
     * Custom picker launched for the gallery choice; while it is null, the system ACTION_PICK for
     * images is used instead.
     */
    private Intent pickerIntent;
    /**
     * Weak, so the helper, which lives in a static field, does not keep a finished fragment alive;
     * every launch and query goes through it.
     */
    private static WeakReference<Fragment> fragmentRef;

    /**
     * Creates the shared instance on first use and rebinds it to the given fragment on every call.
     * The fragment must implement onPhotoSelected, or the cast throws ClassCastException.
     */
    public static PhotoPickerHelper getInstance(Fragment fg) {
        if (instance == null) {
            instance = new PhotoPickerHelper();
        }
        setFragment(fg);
        onPhotoSelected listener = (onPhotoSelected) fg;
        instance.listener = listener;

        return instance;
    }

    private static void setFragment(Fragment fg) {
        fragmentRef = new WeakReference<>(fg);
    }

    /**
     * Arms a custom picker activity that carries the given extras, then shows the selection
     * dialog; pickerIntent stays set for later dialogs too.
     */
    public final void startPicker(Fragment fg, Class<?> pickerClazz, Bundle b) {
        setFragment(fg);
        pickerIntent = new Intent(fg.getActivity(), pickerClazz);
        pickerIntent.putExtras(b);

        showSelectionDialog();
    }

    public final void showSelectionDialog() {
        photoFile = null;
        // A new dialog is built when there is none, when the last one is no longer showing, or
        // when the fragment is still referenced.
        if (dialog == null || !dialog.isShowing() || fragmentRef.get() != null) {
            // Index 0 is the camera and index 1 the gallery, matching the which check below.
            final String[] mChoices = {"Camera", "Gallery"};
            dialog = new AlertDialog.Builder(fragmentRef.get().getActivity())
                    .setTitle("Select Photo")
                    .setItems(mChoices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            Intent intent;
                            if (which == 0) {
                                String state = Environment
                                        .getExternalStorageState();
                                // The camera only launches when external storage is mounted;
                                // otherwise tapping Camera does nothing.
                                if (state.equals(Environment.MEDIA_MOUNTED)) {
                                    try {
                                        // Decide per device whether the camera intent gets an explicit output uri
                                        boolean useExtra = true;
                                        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase(
                                                Locale.ENGLISH);
                                        String model2 = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);
                                        String type2 = android.os.Build.TYPE.toLowerCase(Locale.ENGLISH);
                                        String device2 = android.os.Build.DEVICE.toLowerCase(Locale.ENGLISH);
                                        String build = android.os.Build.ID.toLowerCase(Locale.ENGLISH);
                                        String aRelease = android.os.Build.VERSION.RELEASE.toLowerCase(Locale.ENGLISH);
                                        // Samsung and Sony devices default to no EXTRA_OUTPUT, and
                                        // the checks that follow turn it back on for particular
                                        // models, devices and builds. Each check assigns, so a
                                        // later match overrides an earlier one.
                                        if (manufacturer.contains("samsung")
                                                || manufacturer.contains("sony")) {
                                            useExtra = false;
                                        }
                                        if (manufacturer.contains("samsung")
                                                && model2.contains("galaxy nexus")) {
                                            useExtra = true;
                                        }
                                        if (manufacturer.contains("samsung")
                                                && model2.contains("gt-n7000")
                                                && build.contains("imm76l")) {
                                            useExtra = true;
                                        }
                                        if (type2.contains("userdebug")
                                                && device2.contains("ariesve")) {
                                            useExtra = true;
                                        }
                                        if (type2.contains("userdebug")
                                                && device2.contains("crespo")) {
                                            useExtra = true;
                                        }
                                        if (manufacturer.contains("samsung")
                                                && model2.contains("sgh-t999l")) {
                                            useExtra = true;
                                        }
                                        if (device2.contains("cooper")) {
                                            useExtra = true;
                                        }
                                        if (type2.contains("userdebug")
                                                && device2.contains("t0lte")) {
                                            useExtra = true;
                                        }
                                        if (type2.contains("userdebug")
                                                && device2.contains("kot49h")) {
                                            useExtra = true;
                                        }

                                        if (type2.contains("userdebug")
                                                && device2.contains("t03g")) {
                                            // Decided by comparing release strings: "4.4.2" sorts
                                            // above "4.3.1", so the extra is used, while "4.1.2"
                                            // does not, so it is not.
                                            useExtra = aRelease.compareToIgnoreCase("4.3.1") > 0;
                                        }
                                        if (type2.contains("userdebug") && device2.contains("gt-i9100")) {
                                            useExtra = true;
                                        }
                                        // Taken before launching so handleResult can tell images
                                        // shot during this capture from older ones.
                                        captureTime = new Date();
                                        // Cleared so a uri from an earlier capture is not reused
                                        // when this launch creates no output row.
                                        cameraUri = null;
                                        intent = new Intent(
                                                MediaStore.ACTION_IMAGE_CAPTURE);
                                        if (useExtra) {
                                            // The row is titled with the current millis plus
                                            // ".jpg". Without EXTRA_OUTPUT, cameraUri stays
                                            // null.
                                            String imageName = System.currentTimeMillis() + ".jpg";
                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.Images.Media.TITLE, imageName);

                                            // Inserting the row first gives the camera app a
                                            // target uri, which handleResult can fall back to.
                                            cameraUri = fragmentRef.get().getActivity().getContentResolver()
                                                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                            intent.putExtra(
                                                    MediaStore.EXTRA_OUTPUT, cameraUri);
                                        }
                                        // Request code 10 routes the result to handleResult.
                                        fragmentRef.get().startActivityForResult(intent,
                                                10);
                                    } catch (ActivityNotFoundException e) {

                                    }
                                }
                            } else {
                                // Request code 69 serves both the system picker and the custom
                                // picker, so onActivityResult treats them the same way.
                                if (pickerIntent == null) {
                                    intent = new Intent(
                                            Intent.ACTION_PICK);
                                    intent.setType("image/*");
                                    fragmentRef.get().startActivityForResult(intent,
                                            69);
                                } else {
                                    fragmentRef.get().startActivityForResult(
                                            pickerIntent, 69);
                                }
                            }
                            // Dropping the reference after either choice lets the next
                            // showSelectionDialog build a fresh dialog.
                            PhotoPickerHelper.this.dialog = null;
                        }
                    }).setNeutralButton(android.R.string.cancel, null).create();

            dialog.show();
        }
    }

    /**
     * Only codes 10 and 69 are handled. Gallery results go to the listener as returned, and camera
     * results go through handleResult. RESULT_CANCELED for either code, or a gallery result with no
     * intent, calls onPhotoCancelled. Any other result code notifies nobody.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 || requestCode == 69) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 69) {
                    if (data == null) {
                        // Nothing came back and there is no file to fall back on, so nothing was
                        // picked.
                        if (photoFile == null) {
                            if (listener != null) {
                                listener.onPhotoCancelled();
                            }
                            return;
                        }
                        // Wraps the fallback file in an intent, so the listener gets the same
                        // shape as a normal picker result.
                        data = new Intent();
                        data.setData(Uri.fromFile(photoFile));

                    }

                    if (listener != null) {
                        listener.onPhotoPicked(data);
                    } else {
                        Log.wtf("helper", "onSelected: delegate listener null");
                    }
                } else {
                    // Only camera results with RESULT_OK reach this call, so the RESULT_OK check
                    // inside handleResult passes on this path.
                    handleResult(resultCode, data);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (listener != null) {
                    listener.onPhotoCancelled();
                } else {
                    Log.wtf("helper", "onCancelled: delegate listener null");
                }
            }
            // Reset for both request codes, whatever the result code, so a later result cannot
            // reuse the file.
            photoFile = null;
        }
    }

    /**
     * Picks the best uri for a finished capture by trying, in turn, the newest media store image
     * taken after captureTime, the uri in the returned intent, and cameraUri. An empty file is
     * then swapped for cameraUri, and content uris become file uris. The listener gets an intent
     * only if a uri was found; otherwise no callback fires. Each deciding step records a numbered
     * photoUri key in extras.
     */
    private void handleResult(int resultCode, Intent data) {
        Cursor c = null;
        Map<String, String> extras = new HashMap<>();
        // Reset so a uri from an earlier capture cannot carry into this one.
        photoUri = null;
        if (resultCode == Activity.RESULT_OK) {
            try {
                String[] projection = new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.ImageColumns.ORIENTATION,
                        MediaStore.Images.Media.DATE_TAKEN


                };
                // Sorted by _ID descending, so the first row is the most recently added image and
                // the second row is the one before it.
                c = fragmentRef.get().getActivity().getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                                MediaStore.Images.Media._ID + " DESC");
                c.moveToFirst();
                String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                photoUri = Uri.fromFile(new File(path));
                // Only accept the newest image if it was taken after the camera was started
                if (photoUri != null) {
                    Date takenDate = new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN)));
                    // Example: an image taken 5 seconds after captureTime is accepted, and its
                    // orientation, say 90, is stored as rotateXDegrees. An image taken before
                    // captureTime clears photoUri, so the later fallbacks decide.
                    if (takenDate.after(captureTime)) {
                        orientation = (c.getInt(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION)));
                        extras.put("rotateXDegrees", String.valueOf(orientation));
                        extras.put("photoUri1", photoUri.getPath());
                    } else {
                        photoUri = null;
                        extras.put("photoUri2", "isNull");
                    }
                }

                // Also look at the next most recent image as a further candidate
                if (!c.isAfterLast()) {
                    c.moveToNext();
                    String photoUriIn3rdLocation = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    Date takenDate = new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN)));
                    if (takenDate.after(captureTime)) {
                        thirdLocationUri = Uri.fromFile(new File(photoUriIn3rdLocation));
                        extras.put("photoUriIn3rdLocation", thirdLocationUri.getPath());
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Closed in finally, so the cursor is released even when a column read throws and
                // the rest of this block is skipped.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            try {
                if (photoUri == null) {
                    // Second choice: the uri the camera app put in the result intent. A null
                    // intent or null data throws, and the exception is swallowed, which leaves
                    // photoUri null.
                    photoUri = data.getData();
                    extras.put("photoUri3", photoUri.getPath());
                }
            } catch (Exception ignored) {
            }

            if (photoUri == null) {
                // Last choice: the row inserted before launch, which is null when EXTRA_OUTPUT was
                // not used.
                photoUri = cameraUri;
                if (photoUri != null) {
                    extras.put("photoUri4", photoUri.getPath());
                }
            }

            try {
                // If the chosen photo is empty, swap it with the camera output uri
                File file = new File(photoUri.getPath());
                // File.length() is 0 both for an empty file and for a path that is not a real
                // file, such as a content uri's path. In either case the two uris trade places,
                // and the old photoUri is kept in cameraUri.
                if (photoUri != null && file.length() <= 0 && cameraUri != null) {
                    Uri previous = photoUri;
                    photoUri = cameraUri;
                    cameraUri = previous;
                    extras.put("photoUri5", photoUri.getPath());
                }
            } catch (Exception ignored) {
            }


            // Both are resolved after the swap, so each holds a file uri wherever the media store
            // supplies a path.
            photoUri = resolveFilePath(photoUri);
            cameraUri = resolveFilePath(cameraUri);

            try {
                // thirdLocationUri is already a file uri, so it is compared against the resolved
                // values and dropped when it duplicates either one.
                if (thirdLocationUri != null && (thirdLocationUri.equals(photoUri)
                        || thirdLocationUri.equals(cameraUri))) {
                    thirdLocationUri = null;
                } else if (thirdLocationUri != null) {
                    thirdLocationUri = resolveFilePath(thirdLocationUri);
                }
            } catch (Exception ignored) {
            }

            if (photoUri != null) {
                Intent intent = new Intent();
                intent.setData(photoUri);

                // Custom data is only attached when a photo is actually reported.
                for (String key : extras.keySet()) {
                    ACRA.getErrorReporter().putCustomData(key, extras.get(key));
                }
                if (listener != null) {
                    listener.onPhotoPicked(intent);
                }
            }
        }
    }

    /**
     * Turns a uri whose string starts with "content" into a file uri by reading its DATA column.
     * Any other uri, a null uri, or any failure during the query returns the input unchanged.
     */
    private static Uri resolveFilePath(Uri uri) {
        Uri uri2 = uri;
        try {
            if (uri != null && uri.toString().startsWith("content")) {
                String path = "";
                String pathColumn = MediaStore.Images.Media.DATA;
                String[] proj = {pathColumn};
                Cursor cursor = fragmentRef.get().getActivity().getContentResolver()
                        .query(uri2, proj, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndexOrThrow(pathColumn);
                path = cursor.getString(columnIndex);
                cursor.close();
                uri2 = Uri.fromFile(new File(path));
            }
        } catch (Exception ignored) {
        }
        return uri2;
    }

    /**
     * Callbacks implemented by the fragment passed to getInstance; onPhotoPicked receives an
     * intent whose data is the chosen uri.
     */
    public interface onPhotoSelected {
        void onPhotoPicked(Intent data);

        void onPhotoCancelled();
    }
}
