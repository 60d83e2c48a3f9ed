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

import java.util.Arrays;

import org.json.JSONException;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.PurchaseFlow;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base for the app's activities: wraps the context for Calligraphy fonts, ties a Flurry session
 * and event-bus calls to onStart/onStop, and keeps a lazily created checkout that can be recreated
 * after the activity is rebuilt.
 */
public class BaseActivity extends AppCompatActivity {
    @Nullable
    private ActivityCheckout checkout;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The flag comes from onSaveInstanceState. Recreating the checkout here means a purchase
        // result delivered to the rebuilt activity still finds a checkout in onActivityResult.
        if(savedInstanceState != null && savedInstanceState.getBoolean("isCheckoutInit", false)) {
            getCheckout();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        EventBus.a().a(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores only whether a checkout existed. None of its state is saved.
        outState.putBoolean("isCheckoutInit", checkout != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        EventBus.a().b(this);
    }

    @Override
    protected void onDestroy() {
        if (checkout != null) {
            checkout.a();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (checkout != null) {
            // Only request codes that map to a purchase flow are handled. Results for other codes
            // pass through untouched.
            final PurchaseFlow purchaseFlow = checkout.a.get(requestCode);
            if (purchaseFlow != null) {
                try {
                    if (data == null) {
                        purchaseFlow.a(10003);
                    } else {
                        // Same value as Activity.RESULT_OK.
                        final int requestOk = -1;

                        // A missing RESPONSE_CODE reads as 0. An OK result without that extra
                        // therefore takes the success branch.
                        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                        if (resultCode == requestOk && responseCode == 0) {

                            final String data1 = data.getStringExtra("INAPP_PURCHASE_DATA");
                            final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                            final Purchase purchase = Purchase.a(data1, signature);
                            purchaseFlow.a.a(Arrays.asList(purchase), purchaseFlow.new VerificationListener());
                        } else {
                            purchaseFlow.a(responseCode);
                        }
                    }
                } catch (RuntimeException e) {
                    // Failures while reading or parsing the result go to the same flow instead of
                    // escaping onActivityResult.
                    purchaseFlow.a(e);
                } catch (JSONException e) {
                    purchaseFlow.a(e);
                }
            } else {
                new StringBuilder("Purchase flow doesn't exist for requestCode=").append(requestCode)
                        .append(". Have you forgotten to create it?");
            }
        }
    }

    /**
     * Runs on the main thread because it shows error UI.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(ExceptionEvent event) {
        ErrorUtil.showError(this, event.error);
    }

    @NonNull
    public final ActivityCheckout getCheckout() {
        // Created at most once per activity instance. Later calls return the same object.
        if (checkout == null) {
            checkout = Checkout.a(this, MyApplication.getInstance().getCheckout());
            checkout.c();
        }
        return checkout;
    }
}
