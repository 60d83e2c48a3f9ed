/*
 * Wraps each activity's context with Calligraphy's context wrapper and keeps a Flurry session and
 * an EventBus registration open between onStart and onStop. While it is registered, any
 * ExceptionEvent posted on the bus is shown through ErrorUtil. A billing checkout is created
 * lazily by getCheckout, and it is rebuilt after recreation through a saved flag. Activity results
 * are passed to the checkout, and onDestroy stops it.
 */
package com.zennerix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.norrolor.ErrorUtil;
import com.flurry.android.FlurryAgent;
import com.zennerix.MyApplication;
import com.zennerix.event.ExceptionEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {
    /**
     * Stays null until getCheckout is first called. Whether it is null is the only thing saved
     * across recreation.
     */
    @Nullable
    private ActivityCheckout checkout;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A checkout existed before recreation, so it is rebuilt at once; onActivityResult only
        // forwards results when the field is non-null.
        if(savedInstanceState != null && savedInstanceState.getBoolean("isCheckoutInit", false)) {
            getCheckout();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);

        // Paired with the unregister in onStop, so onHandle receives events only while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the presence of the checkout is saved; onRestoreInstanceState rebuilds the object
        // through getCheckout.
        outState.putBoolean("isCheckoutInit", checkout != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        if (checkout != null) {
            checkout.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (checkout != null) {
            checkout.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Delivered on the main thread, so ErrorUtil can safely touch the UI.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(ExceptionEvent event) {
        ErrorUtil.showError(this, event.error);
    }

    /**
     * Creates and starts the checkout on the first call only; later calls return the same started
     * instance.
     */
    @NonNull
    public final ActivityCheckout getCheckout() {
        if (checkout == null) {
            checkout = Checkout.forActivity(this, MyApplication.getInstance().getCheckout());
            checkout.start();
        }
        return checkout;
    }
}
