/*
 * Runs this app's HTTP calls from a headless fragment that keeps itself across configuration
 * changes and reports every outcome to its target fragment. The caller must call setTargetFragment
 * with a fragment that implements NetworkCallback before this one attaches, or attaching throws.
 * postRegister and fetch both go through Ion, turn any non-200 status into an AgmoError built from
 * the response body, and then call onResult with the caller's request code. That code lets one
 * caller tell apart several requests it has in flight.
 */
package com.zennerix.ui.loginregister;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrolor.URLConst;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zennerix.model.AgmoError;
import com.zennerix.model.Register;

public class WorkerFragment extends Fragment {

    /**
     * Set from the target fragment on attach and cleared on detach, so it is non-null only while
     * this fragment is attached.
     */
    private NetworkCallback networkCallback;

    public static WorkerFragment newInstance() {
        return new WorkerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance means the same fragment survives activity recreation, and so does
        // any request it started.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // getTargetFragment returns null when no target was set, and the check below catches
            // that case.
            networkCallback = (NetworkCallback) getTargetFragment();
        } catch (ClassCastException e) {
            throw new RuntimeException("Must implement onDateSetListener on caller fragment");
        }

        if (networkCallback == null)
            throw new RuntimeException("No Target fragment has been set");
    }

    @Override
    public void onDetach() {
        // Dropping the reference here stops a detached fragment from holding on to the old target.
        networkCallback = null;
        super.onDetach();
    }

    public final void postRegister(final int requestCode, Register register) {
        // Sends the register model's toString output as the request body, which postBody labels as
        // JSON.
        postBody(requestCode, URLConst.getRegisterUrl(), register.toString());
    }

    /**
     * Package-private helper that POSTs a raw string body with a JSON content type.
     */
    final void postBody(final int requestCode, String url, String body) {
        Ion
                .with(this)
                .load(url)
                .setLogging("MyLogs", Log.DEBUG)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setStringBody(body)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        String sResult;
                        if (e == null) {
                            sResult = result.getResult();
                            int code = result.getHeaders().code();
                            // Only status 200 counts as success. A 201 or a 404 with body "x"
                            // reaches onResult as (requestCode, AgmoError("x"), null).
                            if (code != 200) {
                                e = new AgmoError(sResult);
                                sResult = null;
                            }
                        }
                        else {
                            sResult = null;
                        }

                        // Reached with exactly one of the error and the string set: (code, null,
                        // body) on success, and (code, error, null) otherwise.
                        networkCallback.onResult(requestCode, e, sResult);
                    }
                });
    }

    /**
     * GET counterpart of postBody, with the same rules for turning the status code into an error.
     */
    final void fetch(final int requestCode, String url) {
        Ion
                .with(this)
                .load(url)
                .setLogging("MyLogs", Log.DEBUG)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        String result;
                        if (e != null) {
                            result = null;
                        }
                        else {
                            result = response.getResult();
                            int code = response.getHeaders().code();
                            if (code != 200) {
                                e = new AgmoError(result);
                                result = null;
                            }
                        }

                        networkCallback.onResult(requestCode, e, result);
                    }
                });
    }

    /**
     * The target fragment implements this. e is null on success, and response is null whenever e
     * is set.
     */
    public interface NetworkCallback {
        void onResult(int requestCode, final Exception e, String response);
    }
}
