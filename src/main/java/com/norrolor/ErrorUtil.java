/*
 * Turns an exception into a user-facing message and shows it as an alert Crouton on an activity.
 * An AgmoError's own message is used when it is non-empty. Every other case gets the default text.
 * When no network is available, a connection message replaces either one, and nothing is shown for
 * a null activity.
 */
package com.norrolor;

import android.app.Activity;
import android.text.TextUtils;

import com.zennerix.model.AgmoError;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class ErrorUtil {


    // show error for all exceptions
    public static void showError(Activity activity, Throwable t){
        // Throwables that are not Exceptions, such as Errors, are ignored, and nothing is shown.
        if(t instanceof Exception) {
            showError(activity, (Exception) t);
        }

    }

    // show error message for agmo errors
    public static void showError(Activity activity, Exception e) {
        showError(activity, e, 0);
    }

    public static void showError(Activity activity, Exception e, int crautonContainer) {
        if(activity != null) {
            String errorMessage = getErrorMessage(e);
            if(!Utils.isNetworkAvailable(activity)) {
                errorMessage = "No Internet connection. Please try again later.";
            }
            // A container id of 0 means none was given, so the Crouton goes in the activity's
            // default position. Any other value places it inside the view with that id.
            if(crautonContainer == 0) {
                Crouton.makeText(activity, errorMessage, Style.ALERT).show();
            } else {
                Crouton.makeText(activity, errorMessage, Style.ALERT, crautonContainer).show();
            }
        }
    }

    public static String getErrorMessage(Exception e) {
        String errorMessage = null;
        if(e != null &&  e instanceof AgmoError) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        // Returns the default text for non-AgmoError exceptions, for null, and for an AgmoError
        // whose message is null or empty.
        return (TextUtils.isEmpty(errorMessage)) ? getDefaultErrorMessage() : errorMessage;
    }

    public static String getDefaultErrorMessage() {
        return "Unexpected Error. Please try again later.";
    }

}
