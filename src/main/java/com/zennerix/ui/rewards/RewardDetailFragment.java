/*
 * Shows one reward, either a catalogue item the user can redeem or a purchase the user already
 * owns. onCreate parses the JSON arguments, with the purchase taking precedence and the reward
 * item taken from it. onViewCreated fills the static fields and shows merchant or coupon details
 * by item type. bindPurchase and updateButtons then switch between redeem mode, when purchase is
 * null, and owned mode. Redeem and invalidate taps queue jobs behind a modal progress dialog. The
 * resulting EventBus events replace purchase and rewardItem and rebind the screen.
 */
package com.zennerix.ui.rewards;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrolor.AgmoUser;
import com.norrolor.ErrorUtil;
import com.norrolor.Utils;
import com.norrolor.widget.ScaleImageView;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.event.PurchaseEvent;
import com.zennerix.job.InvalidateRewardJob;
import com.zennerix.job.RedeemRewardJob;
import com.zennerix.model.ClaimForm;
import com.zennerix.model.MyRewards;
import com.zennerix.model.Purchase;
import com.zennerix.model.RewardItem;
import com.zennerix.ui.dialog.RedeemRewardDialog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class RewardDetailFragment extends Fragment implements View.OnClickListener {

    public static String SUCCESS_REDEEM = "success_redeem";

    /**
     * Either string may be null; onCreate uses the purchase if it is non-empty, otherwise the
     * reward item.
     */
    public static Fragment newInstance(String purchaseJson, String rewardItemJson) {

        // Capacity 2 matches the two keys stored.
        Bundle bundle = new Bundle(2);
        bundle.putString("purchase", purchaseJson);
        bundle.putString("reward_item", rewardItemJson);
        Fragment fragment = new RewardDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private Purchase purchase;
    private RewardItem rewardItem;
    private DateTimeFormatter validityFormatter;
    private ProgressDialog progressDialog;

    private View progressContainer;
    private View listContainer;
    private ImageView imageView;
    private TextView titleText;
    private TextView coinText;
    private TextView gemText;
    private TextView couponAmountText;
    private View voucherContainer;
    private TextView codeLabel;
    private TextView voucherCodeText;
    private TextView purchaseDateText;
    private Button redeemButton;
    private TextView validityDateText;
    private View merchantContainer;
    private TextView merchantLabel;
    private TextView merchantInfoText;
    private TextView callText;
    private TextView descriptionText;
    private LinearLayout instructionsContainer;
    private TextView instructionsText;
    private View claimContainer;
    private Button claimButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            String purchaseString = getArguments().getString("purchase");
            // When both strings are given, reward_item is ignored and the item shown is the one
            // inside the purchase.
            if (!TextUtils.isEmpty(purchaseString)) {
                purchase = Purchase.fromJson(purchaseString);
                rewardItem = purchase.getItemPurchased();
            } else {
                String rewardString = getArguments().getString("reward_item");
                if (!TextUtils.isEmpty(rewardString)) {
                    rewardItem = RewardItem.fromJson(rewardString);
                } else {
                    // With neither string usable, rewardItem stays null; onViewCreated checks for
                    // that and skips binding.
                    getActivity().finish();
                }
            }
        } else {
            getActivity().finish();
        }

        // The quoted label is printed literally, followed by a two-digit day, a short month name
        // and a four-digit year.
        validityFormatter = DateTimeFormat.forPattern("'Validity Date:' dd MMM yyyy");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reward_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // onCreate has already asked the activity to finish when there is nothing to show.
        if (rewardItem == null) {
            return;
        }

        progressContainer = view.findViewById(R.id.progress_container);
        listContainer = view.findViewById(R.id.list_container);
        imageView = (ScaleImageView) view.findViewById(R.id.image);
        titleText = (TextView) view.findViewById(R.id.title);
        coinText = (TextView) view.findViewById(R.id.coin);
        gemText = (TextView) view.findViewById(R.id.gem);
        couponAmountText = (TextView) view.findViewById(R.id.coupon_amount);
        voucherContainer = view.findViewById(R.id.voucher_container);
        codeLabel = (TextView) view.findViewById(R.id.code_text);
        voucherCodeText = (TextView) view.findViewById(R.id.voucher_code);
        purchaseDateText = (TextView) view.findViewById(R.id.purchase_date);
        redeemButton = (Button) view.findViewById(R.id.redeem);
        validityDateText = (TextView) view.findViewById(R.id.validity_date);
        merchantLabel = (TextView) view.findViewById(R.id.merchant_text);
        merchantInfoText = (TextView) view.findViewById(R.id.merchant_info);
        merchantContainer = view.findViewById(R.id.merchant_container);
        callText = (TextView) view.findViewById(R.id.call);
        descriptionText = (TextView) view.findViewById(R.id.description);
        instructionsContainer = (LinearLayout) view.findViewById(R.id.instructions_container);
        instructionsText = (TextView) view.findViewById(R.id.instructions);
        claimContainer = view.findViewById(R.id.claim_container);
        claimButton = (Button) view.findViewById(R.id.claim);

        redeemButton.setOnClickListener(this);
        claimButton.setOnClickListener(this);

        // Final local copy so the dial listener can capture it. That listener keeps the item from
        // bind time even after the event handlers replace rewardItem.
        final RewardItem item = rewardItem;

        Utils.setImageWithPlaceholder(imageView, item.getImage(), R.drawable.placeholder);

        titleText.setText(item.getItemName());
        coinText.setText(String.valueOf(item.getCoins()));
        gemText.setText(String.valueOf(item.getGems()));
        validityDateText.setText(validityFormatter.print(item.getValidityDate()));
        descriptionText.setText(item.getItemDescription());
        instructionsText.setText(item.getInstructions());

        // Type 1 shows merchant details and a call action, type 3 shows a coupon amount, and every
        // other type hides the merchant section.
        if (item.getItemType() == 1) {

            StringBuilder builder = new StringBuilder();
            builder.append(item.getMerchantName())
                    .append("\n")
                    .append(item.getMerchantAddress());
            merchantInfoText.setText(builder);

            callText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    Uri number = Uri.parse("tel:" + item.getMerchantPhone());
                    Intent dial = new Intent(Intent.ACTION_DIAL);
                    dial.setData(number);
                    Intent intent = Intent.createChooser(dial, null);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(intent);
                }
            });

            merchantContainer.setVisibility(View.VISIBLE);
            merchantLabel.setVisibility(View.VISIBLE);

        } else if (item.getItemType() == 3) {

            // The amount both selects the plural form and fills the placeholder, so 1 and 5 can
            // produce differently worded strings.
            couponAmountText.setText(getResources().getQuantityString(R.plurals.credit,
                    item.getCoupenAmount(), item.getCoupenAmount()));

            merchantContainer.setVisibility(View.GONE);
            merchantLabel.setVisibility(View.GONE);

        } else {

            merchantContainer.setVisibility(View.GONE);
            merchantLabel.setVisibility(View.GONE);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(item.getItemName());
        // In redeem mode purchase is null and bindPurchase does nothing; updateButtons then shows
        // only the redeem button.
        bindPurchase(purchase);
        updateButtons();
        Utils.crossFadeViews(listContainer, progressContainer);

        // Built after binding and made non-cancelable, so it can be closed only by one of the four
        // result handlers.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registered from onStart until onDestroy, so results arriving while the fragment is
        // stopped still update its fields. The isRegistered check in onStart stops a second
        // registration when onStart runs again.
        EventBus.getDefault().unregister(this);
    }

    //region Eventbus

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PurchaseEvent.OnInvalidate event) {

        progressDialog.dismiss();

        // update
        this.purchase = event.purchase;
        // Re-derived from the returned purchase, so later checks use the item as the server now
        // reports it.
        this.rewardItem = purchase.getItemPurchased();
        bindPurchase(purchase);
        // updateButtons reads isUsed, so a used purchase now shows a disabled USED button.
        updateButtons();
        Crouton.makeText(getActivity(), "Item Used", Style.CONFIRM).show();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PurchaseEvent.OnInvalidateFailed event) {
        ErrorUtil.showError(getActivity(), event.throwable);
        progressDialog.dismiss();
    }

    /**
     * Not sticky, so this handler receives the event only while the fragment is registered.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PurchaseEvent.OnRedeemReward event) {

        progressDialog.dismiss();

        // update
        this.purchase = event.purchase;
        // Once a purchase exists, the screen switches to owned mode: the redeem button is hidden
        // and the codes are shown.
        this.rewardItem = purchase.getItemPurchased();
        bindPurchase(purchase);
        updateButtons();

        // show message
        Configuration config = new Configuration.Builder().setDuration(2500).build();
        Style style = new Style.Builder().setBackgroundColorValue(Color
                .parseColor("#4fc7ea")).setGravity(Gravity.CENTER)
                .setConfiguration(config).setHeight(100)
                .setTextColorValue(Color.parseColor("#000000")).setTextSize(16).build();
        Crouton.showText(getActivity(), "Successfully Redeemed!", style);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PurchaseEvent.OnRedeemRewardFailed event) {
        progressDialog.dismiss();
        ErrorUtil.showError(getActivity(), event.throwable);
    }

    //endregion

    //region Functions

    private void bindPurchase(@Nullable Purchase purchase) {

        if (purchase != null) {

            // Type 3 shows its coupon code; every other type shows the voucher code under a
            // voucher label.
            if (purchase.getItemType() == 3) {
                voucherCodeText.setText(purchase.getCoupenCode());
                codeLabel.setText("COUPON CODE");
            } else {
                codeLabel.setText("VOUCHER CODE");
                voucherCodeText.setText(purchase.getVoucherCode());
            }

            StringBuilder builder = new StringBuilder();
            // Prints an unpadded day, the full month name and a four-digit year.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("d MMMM yyyy");
            if (!TextUtils.isEmpty(purchase.getPurchasedDate())) {
                // The stored date must be in the form read by ISODateTimeFormat.dateTime();
                // Joda-Time throws on text it cannot parse.
                String purchasedDate = formatter.print(ISODateTimeFormat.dateTime()
                        .parseDateTime(purchase.getPurchasedDate()));
                builder.append("Date of Purchase: ").append(purchasedDate);
            }

            if (purchase.getItemPurchased() != null) {
                // If the purchase date was empty, the combined text starts with this line break.
                builder.append("\nValidity Date: ").append(
                        formatter.print(purchase.getItemPurchased().getValidityDate()));
            }

            // The separate validity line is hidden because the validity date is now part of the
            // purchase text.
            validityDateText.setVisibility(View.GONE);

            purchaseDateText.setVisibility(View.VISIBLE);
            purchaseDateText.setText(builder);
        }
    }

    private void updateButtons() {

        // No purchase means a catalogue item not yet owned, so only the redeem action is offered.
        if (purchase == null) {
            redeemButton.setVisibility(View.VISIBLE);
            purchaseDateText.setVisibility(View.GONE);
            voucherContainer.setVisibility(View.GONE);
            claimContainer.setVisibility(View.GONE);

        } else {
            redeemButton.setVisibility(View.GONE);
            purchaseDateText.setVisibility(View.VISIBLE);

            // Type 2 purchases show no code section and no claim button.
            if (purchase.getItemType() == 2) {
                voucherContainer.setVisibility(View.GONE);
                claimContainer.setVisibility(View.GONE);
            } else {
                voucherContainer.setVisibility(View.VISIBLE);
                claimContainer.setVisibility(View.VISIBLE);

                // A used purchase cannot be invalidated again, so the button is disabled and
                // relabelled.
                if (purchase.isUsed()) {
                    claimButton.setEnabled(false);
                    claimButton.setText("USED");
                } else {
                    claimButton.setEnabled(true);
                    claimButton.setText("INVALIDATE");
                }
            }
        }
    }

    //endregion


    @Override
    public void onClick(View view) {

        // One listener serves both buttons, so the clicked view is matched by identity.
        if (redeemButton == view) {

            if (rewardItem == null) {
                return;
            }

            AgmoUser user = AgmoUser.getInstance(getActivity());
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(user.context);
            // The balance is the cached JSON under "reward_obj" in default preferences; a missing
            // or unparsed balance counts as insufficient.
            MyRewards myRewards = MyRewards.fromJson(preferences.getString("reward_obj", null));

            // Both coins and gems must cover the price. For example, owning 100 coins against a
            // 150-coin item shows the failure dialog, whatever the gem count.
            if (myRewards == null
                    || myRewards.getTotalCoinsOwned() < rewardItem.getIntCoins()
                    || myRewards.getTotalGemsOwned() < rewardItem.getIntGems()) {

                new AlertDialog.Builder(getActivity())
                        .setMessage("You don't have enough reward points to redeem this item")
                        .setTitle("Failed")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }

            // Type 2 first collects a ClaimForm; the progress dialog and job start only after the
            // user confirms, with the item id and type added to the form.
            if (rewardItem.getItemType() == 2) {

                RedeemRewardDialog.create(getActivity(), new RedeemRewardDialog.OnConfirmListener() {

                    @Override
                    public void onConfirm(ClaimForm claimForm) {
                        progressDialog.show();
                        claimForm.setItemId(rewardItem.getItemId());
                        claimForm.setItemType(rewardItem.getItemType());
                        MyApplication.enqueueJob(new RedeemRewardJob(claimForm));
                    }
                }).show();

            } else {
                progressDialog.show();
                // Every other type is redeemed directly with its id and type, and the result comes
                // back through the OnRedeemReward handlers.
                MyApplication.enqueueJob(new RedeemRewardJob(rewardItem.getItemId(), rewardItem.getItemType()));
            }

        } else if (claimButton == view) {

            if (purchaseDateText != null) {
                progressDialog.show();
                // Sends the purchase id; the OnInvalidate and OnInvalidateFailed handlers dismiss
                // the dialog.
                MyApplication.enqueueJob(new InvalidateRewardJob(purchase.getItemPurchaseId()));
            }
        }
    }
}
