/*
 * Shows a checkout summary in credits for an optional post boost and a private-result option, lets
 * the user apply a coupon, and then returns the purchase to the caller or submits it. Feature
 * prices and the user's credit balance arrive as EventBus events from jobs queued in
 * onViewCreated. Each price event, coupon result and coupon edit recomputes the totals in
 * updateTotals, which also stores payableCredits. At checkout, too few credits offers a purchase
 * screen whose result retries checkout. Otherwise a purchase with no post id goes back as the
 * activity result, and one with a post id is sent as a BoostPostJob.
 */
package com.zennerix.ui.post;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.Utils;
import com.path.android.jobqueue.JobManager;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.event.PaidFeatureEvent;
import com.zennerix.event.PurchaseEvent;
import com.zennerix.event.UserEvent;
import com.zennerix.job.BoostPostJob;
import com.zennerix.job.GetCouponJob;
import com.zennerix.job.GetMyCreditJob;
import com.zennerix.job.GetPaidFeaturesJob;
import com.zennerix.model.PaidFeature;
import com.zennerix.model.Purchase;
import com.zennerix.model.PurchaseFeature;
import com.zennerix.ui.MainActivity;
import com.zennerix.ui.SettingsActivity;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.List;

public class CheckoutFragment extends Fragment
        implements View.OnClickListener {

    private View progressContainer;
    private View listContainer;

    private EditText couponInput;
    private View applyButton;
    private View boostItem;
    private TextView boostAmount;
    private View privateItem;
    private TextView privateAmount;

    private TextView subtotalText;
    private TextView discountText;
    private TextView totalText;
    private TextView creditsText;
    private View checkoutButton;

    /**
     * Code most recently sent for lookup; a coupon result is applied only when its code matches
     * this one.
     */
    private String couponCode;
    /**
     * Coupon confirmed by a lookup. It is null until then, and null again after the user edits the
     * code.
     */
    private Purchase appliedCoupon;

    private ProgressDialog progressDialog;
    /**
     * What is being bought, read from the arguments or the saved state; updateTotals and checkout
     * both read it.
     */
    private PurchaseFeature purchase;
    private PaidFeature boostFeature;
    private PaidFeature privateFeature;
    /**
     * Total after discount, set by updateTotals and compared with the user's credits at checkout.
     */
    int payableCredits = 0;


    /**
     * Carries the purchase JSON in the arguments, where onCreate parses it.
     */
    public static Fragment newInstanceWithFeatures(String features) {
        Bundle bundle = new Bundle(1);
        bundle.putString("features", features);
        Fragment fragment = new CheckoutFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment newInstance() {
        return new CheckoutFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the purchase comes from the arguments. After recreation it comes from
        // the JSON that onSaveInstanceState saved under "pur".
        if (savedInstanceState == null) {
            if (getArguments().containsKey("features")) {
                String features = getArguments().getString("features");
                purchase = Utils.getGson().fromJson(features, PurchaseFeature.class);
            }
        } else {
            String purchaseFeatureJson = savedInstanceState.getString("pur");
            purchase = Utils.getGson().fromJson(purchaseFeatureJson, PurchaseFeature.class);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressContainer = view.findViewById(R.id.progress_container);
        listContainer = view.findViewById(R.id.list_container);
        couponInput = (EditText) view.findViewById(R.id.coupon);
        couponInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        applyButton = view.findViewById(R.id.apply);
        boostItem = view.findViewById(R.id.item_boost);
        boostAmount = (TextView) view.findViewById(R.id.amount_boost);
        privateItem = view.findViewById(R.id.item_private);
        privateAmount = (TextView) view.findViewById(R.id.amount_private);
        subtotalText = (TextView) view.findViewById(R.id.subtotal);
        discountText = (TextView) view.findViewById(R.id.discount);
        totalText = (TextView) view.findViewById(R.id.total);
        creditsText = (TextView) view.findViewById(R.id.my_credits);
        checkoutButton = view.findViewById(R.id.checkout);

        applyButton.setOnClickListener(this);
        checkoutButton.setOnClickListener(this);

        // Registering before the jobs are queued lets the handlers receive the results. Sticky
        // handlers also receive matching events that were posted earlier.
        EventBus.getDefault().register(this);

        JobManager manager = MyApplication.getInstance().jobManager;
        manager.addJobInBackground(new GetPaidFeaturesJob());
        manager.addJobInBackground(new GetMyCreditJob());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pur", purchase.toJson());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onViewCreated, so no handler touches views after they are
        // gone.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Retry the checkout after returning from buying credits
        if (requestCode == 111) {
            // Runs the checkout path in onClick again, including a fresh comparison of credits
            // against payableCredits.
            checkoutButton.performClick();
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onHandle(PaidFeatureEvent.OnGetPaidFeatures event) {
        List<PaidFeature> features = event.features;
        int size = features.size();
        for (int i = 0; i < size; i++) {
            PaidFeature feature = features.get(i);
            switch (feature.getPaidFeatureType()) {
                case 1:
                    boostFeature = feature;
                    break;
                case 2:
                    privateFeature = feature;
                    break;
            }
        }

        updateTotals();
        Utils.crossFadeViews(listContainer, progressContainer);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PaidFeatureEvent.OnGetPaidFeaturesFailed event) {
        // Without prices checkout cannot go on, so the screen closes.
        getActivity().finish();
    }

    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onHandle(UserEvent.OnGetUserCredit event) {
        int my_credit = event.credit;
        String credits = getResources().getQuantityString(R.plurals.credit, my_credit, my_credit);
        creditsText.setText(credits);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(UserEvent.OnGetUserCreditFailed event) {

    }

    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onHandle(PurchaseEvent.OnGetCouponDetail event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Ignore results for a coupon code that is no longer the requested one
        if (TextUtils.equals(couponCode, event.purchase.getCoupenCode())) {
            // The watcher is attached only once a coupon applies, so earlier edits clear nothing;
            // it detaches itself after the first edit that changes the code.
            couponInput.addTextChangedListener(couponWatcher);
            appliedCoupon = event.purchase;
            updateTotals();
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PurchaseEvent.OnGetCouponDetailFailed event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Shows the failure message. No coupon is applied and the totals keep their previous
        // values.
        Toast.makeText(getActivity(), event.throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PaidFeatureEvent.OnBoostPost event) {
        // Closes the wait dialog and restarts the main screen.
        Toast.makeText(getActivity(), "Post is Sponsored", Toast.LENGTH_SHORT).show();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        MainActivity.restartMainActivity(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PaidFeatureEvent.OnBoostPostFailed event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == applyButton) {
            couponInput.setError(null);
            String value = couponInput.getText().toString().trim();
            if (TextUtils.isEmpty(value)) {
                couponInput.setError("Field is empty");
            } else {
                this.couponCode = value;
                MyApplication.enqueueJob(new GetCouponJob(value));
                progressDialog = ProgressDialog.show(getActivity(), "", "Please wait...", true, false);
            }
        } else if (v == checkoutButton) {
            if (appliedCoupon != null) {
                purchase.setCouponCode(appliedCoupon.getCoupenCode());
            } else {
                String couponCode = couponInput.getText().toString().trim();
                if (!TextUtils.isEmpty(couponCode)) {
                    purchase.setCouponCode(couponCode);
                }
            }

            boolean makePayment = true;
            // The balance comes from the sticky credit event. If none has arrived yet, payment
            // goes ahead without a check. Example: a balance of 60 against 90 payable shows both
            // the 60 and a shortfall of 30, each colored.
            UserEvent.OnGetUserCredit event = EventBus.getDefault().getStickyEvent(UserEvent.OnGetUserCredit.class);
            if (event != null && event.credit < payableCredits) {
                makePayment = false;
                int myCredits = event.credit;
                int differenceCredits = payableCredits - event.credit;
                String my_credit = getResources().getQuantityString(R.plurals.credit, myCredits, myCredits);
                String diff_credit = getResources().getQuantityString(R.plurals.credit, differenceCredits, differenceCredits);
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append("You have ");
                int start = sb.length();
                sb.append(my_credit);
                sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.pollbook_green)), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(", short of ");
                int start2 = sb.length();
                sb.append(diff_credit);
                sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.pollbook_green)), start2, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                new AlertDialog.Builder(getActivity())
                        .setMessage(sb)
                        .setPositiveButton("Buy Credits", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the credit screen with the amount needed. Its result comes
                                // back to onActivityResult under the same request code, which
                                // retries checkout.
                                Intent intent = SettingsActivity.newIntent(getActivity(), payableCredits);
                                startActivityForResult(intent, 111);
                            }
                        })
                        .show();
            }

            if (makePayment) {
                // Without a post id, the purchase JSON goes back to the starting activity as
                // "purchase_info". With one, the post is boosted now, and OnBoostPost or
                // OnBoostPostFailed closes the dialog.
                if (TextUtils.isEmpty(purchase.getPostId())) {
                    Intent intent = new Intent();
                    intent.putExtra("purchase_info", purchase.toJson());
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    progressDialog = ProgressDialog.show(getActivity(), "", "Please wait...", true, false);
                    MyApplication.enqueueJob(new BoostPostJob(purchase));
                }
            }
        }
    }

    /**
     * Each option is shown only when the purchase asks for it. The boost appears when the
     * respondent count is above zero and costs its unit amount times that count; the private
     * result costs its flat amount. A missing price shows "?? credit" and adds nothing. Example: 2
     * per respondent with 50 respondents is 100, plus 30 for private gives a subtotal of 130. A 40
     * coupon leaves 90 payable, and a 200 coupon clamps the total to 0.
     */
    private void updateTotals() {
        int subTotal = 0;
        int discount = 0;
        int total = 0;

        int itemVisibility = purchase.getRespondentCount() > 0 ? View.VISIBLE : View.GONE;
        boostItem.setVisibility(itemVisibility);
        boostAmount.setVisibility(itemVisibility);
        if (itemVisibility == View.VISIBLE) {
            int ownCost = 0;
            String string;
            if (boostFeature != null) {
                ownCost = boostFeature.getAmount();
                int with_user = purchase.getRespondentCount();
                int amount = ownCost * with_user;
                string = getResources().getQuantityString(R.plurals.credit, amount, amount);
                subTotal += amount;
            } else {
                string = "?? credit";
            }
            boostAmount.setText(string);
        }

        itemVisibility = purchase.isPrivateResult() ? View.VISIBLE : View.GONE;
        privateItem.setVisibility(itemVisibility);
        privateAmount.setVisibility(itemVisibility);
        if (itemVisibility == View.VISIBLE) {
            String string;
            if (privateFeature != null) {
                string = getResources().getQuantityString(R.plurals.credit, privateFeature.getAmount(), privateFeature.getAmount());
                subTotal += privateFeature.getAmount();
            } else {
                string = "?? credit";
            }
            privateAmount.setText(string);
        }

        if (appliedCoupon != null) {
            discount = appliedCoupon.getCoupenAmount();
        }

        total = Math.max(subTotal - discount, 0);
        subtotalText.setText(getResources().getQuantityString(R.plurals.credit, subTotal, subTotal));
        // The discount is passed as a negative number so it shows as a deduction.
        discountText.setText(getResources().getQuantityString(R.plurals.credit, -discount, -discount));
        payableCredits = total;
        totalText.setText(getResources().getQuantityString(R.plurals.credit, payableCredits, payableCredits));
    }

    // Drops the applied coupon as soon as the user edits the coupon code
    private TextWatcher couponWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text still equal to the applied code keeps the coupon. Any other text clears the
            // code and the coupon, recomputes the totals and detaches the watcher until the next
            // coupon is applied.
            if (!TextUtils.equals(s, couponCode)) {
                couponCode = null;
                appliedCoupon = null;
                updateTotals();
                couponInput.removeTextChangedListener(this);
            }
        }
    };
}
