/*
 * Runs a settings screen that shows the user's credit balance and offers in-app credit packs,
 * share buttons, privacy and notification switches, and an account deletion dialog. The billing
 * inventory starts loading when the fragment attaches; once it is loaded, the purchase buttons are
 * built and any purchase still in the PURCHASED state is consumed. A purchase goes through
 * purchase, then PurchaseListener, then a SubmitIapJob, then the OnSubmitReceiptToServer event,
 * which consumes the token and asks again for the credit balance. Switch changes are compared with
 * the server values and sent only when the view is destroyed, which is also where the EventBus
 * registration from onCreateView is undone.
 */
package com.zennerix.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.AgmoUser;
import com.norrolor.ErrorUtil;
import com.norrolor.SocialUtil;
import com.norrolor.Utils;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.controller.AccountController;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.NotificationController;
import com.zennerix.event.PaidFeatureEvent;
import com.zennerix.event.UserEvent;
import com.zennerix.job.GetMyCreditJob;
import com.zennerix.job.SubmitIapJob;
import com.zennerix.model.NotificationSettings;
import com.zennerix.model.User;
import com.zennerix.services.LogoutService;
import com.zennerix.services.NotificationSettingsService;
import com.zennerix.util.PurchaseLayoutHelper;
import com.sromku.simple.fb.SimpleFacebook;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

/**
 * Implements OnPurchaseClickListener so that PurchaseLayoutHelper can send each credit-pack button
 * tap to onPurchaseClick.
 */
public class SettingsFragment extends Fragment implements PurchaseLayoutHelper.OnPurchaseClickListener {
    private TextView creditBalance;

    private ViewGroup purchaseContainer;

    private Button fbShareButton;
    private Button twShareButton;
    private Button emailShareButton;
    private Button smsShareButton;
    private Button deactivateButton;
    private ImageButton infoBtn;
    private ImageButton infoBtnPostOwner;
    private ImageButton infoBtnThirdParty;
    SwitchCompat postPrivacy;
    /**
     * The two notification switches are enabled in the settings callback; onDestroyView checks
     * that enabled state before it sends any notification change.
     */
    SwitchCompat notiOwner;
    SwitchCompat notiOthers;

    /**
     * Starts as the locally cached user and is replaced by the server copy when fetchCurrentUser
     * succeeds; onDestroyView compares postPrivacy against whichever copy is current.
     */
    User user;
    /**
     * Stays null until the settings fetch succeeds, and while it is null onDestroyView sends no
     * notification update.
     */
    NotificationSettings notificationSettings;

    private SimpleFacebook simpleFacebook;

    /**
     * Shared by the delete flow and the purchase flow; each callback checks it for null before
     * dismissing, because it is only set once one of those flows has started.
     */
    ProgressDialog progressDialog;

    Inventory inventory;

    /**
     * Taken from the host in onAttach, so the fragment must be attached to a BaseActivity or the
     * cast throws ClassCastException.
     */
    @NonNull
    protected ActivityCheckout checkout;


    public static Fragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Stores minCredit under "min_cre" for onHandle; with minCredit 50 and a reported balance of
     * 60, the user is offered a way back to the caller with RESULT_OK.
     */
    public static Fragment newInstance(int minCredit) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle b = new Bundle(1);
        b.putInt("min_cre", minCredit);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Loading starts here, before the view exists, so later whenLoaded listeners in
        // onCreateView can fire as soon as the products are available; the listener passed here
        // does nothing.
        checkout = ((BaseActivity) context).getCheckout();
        inventory = checkout.loadInventory();
        inventory.load().whenLoaded(new InventoryLoadedListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the background of the whole activity window, not only this fragment's view.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(0xFFE6E6E6));
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }

        creditBalance = (TextView) view.findViewById(R.id.credit_balance);
        purchaseContainer = (ViewGroup) view.findViewById(R.id.purchase_container);

        fbShareButton = (Button) view.findViewById(R.id.fb_share);
        twShareButton = (Button) view.findViewById(R.id.tw_share);
        emailShareButton = (Button) view.findViewById(R.id.email_share);
        smsShareButton = (Button) view.findViewById(R.id.sms_share);
        deactivateButton = (Button) view.findViewById(R.id.deacticate);
        notiOwner = (SwitchCompat) view.findViewById(R.id.noti_owner);
        notiOthers = (SwitchCompat) view.findViewById(R.id.noti_others);

        fbShareButton.setOnClickListener(clickListener);
        twShareButton.setOnClickListener(clickListener);
        emailShareButton.setOnClickListener(clickListener);
        smsShareButton.setOnClickListener(clickListener);
        deactivateButton.setOnClickListener(clickListener);
        notiOwner.setOnCheckedChangeListener(checkedListener);
        notiOthers.setOnCheckedChangeListener(checkedListener);

        infoBtn = (ImageButton) view.findViewById(R.id.info_btn);
        infoBtnPostOwner = (ImageButton) view.findViewById(R.id.info_btn_post_owner);
        infoBtnThirdParty = (ImageButton) view.findViewById(R.id.info_btn_third_party);
        postPrivacy = (SwitchCompat) view.findViewById(R.id.post_privacy);

        postPrivacy.setOnCheckedChangeListener(checkedListener);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showTooltip(view, "Turn Posts Privacy ON to approve follow requests");
            }
        });

        infoBtnPostOwner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showTooltip(view, "Turn on/off notification for your post");
            }
        });

        infoBtnThirdParty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showTooltip(view, "Tun on/off notification for post you are involved");
            }
        });

        // A second load whose listener builds one purchase button per "inapp" product, with this
        // fragment as the click target.
        inventory.load().whenLoaded(new InventoryLoadedListener() {
            @Override
            public final void onLoaded(@NonNull final Inventory.Products products) {
                super.onLoaded(products);

                final Inventory.Product inApps = products.get("inapp");
                PurchaseLayoutHelper.populatePurchaseButtons(purchaseContainer, inApps, SettingsFragment.this);
            }
        });


        NotificationController.getNotificationSettings(getActivity(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                // The result is cast before the error check; on error the switches are left as
                // they are and only the error is shown.
                NotificationSettings notificationSettings = (NotificationSettings) result;
                if (e != null) {
                    ErrorUtil.showError(getActivity(), e);
                }
                else {
                    // The fetched settings become the baseline that onDestroyView compares
                    // against.
                    SettingsFragment.this.notificationSettings = notificationSettings;
                    notiOwner.setEnabled(true);
                    notiOthers.setEnabled(true);
                    notiOwner.setChecked(notificationSettings.isPostOwner());
                    notiOthers.setChecked(notificationSettings.isThirdParty());
                }
            }
        });


        user = AgmoUser.getInstance(getActivity()).getUser();

        // Shows the cached privacy flag at once; the fetch below overwrites it and enables the
        // switch only when the server returns a user and no error.
        postPrivacy.setChecked(user.isIsPrivate());
        AccountController.fetchCurrentUser(getActivity(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                User user = (User) result;
                if (e == null && user != null) {
                    SettingsFragment.this.user = user;
                    postPrivacy.setEnabled(true);
                    postPrivacy.setChecked(SettingsFragment.this.user.isIsPrivate());
                }

            }
        });


        // The balance comes back as an OnGetUserCredit event, and registering right after this
        // lets the sticky handler also receive the last balance that was already posted.
        MyApplication.getInstance().jobManager.addJobInBackground(new GetMyCreditJob());
        EventBus.getDefault().register(this);

        if (savedInstanceState != null) {
            // Restores the payload so that a purchase started before the fragment was recreated
            // still matches in PurchaseListener.onSuccess.
            payload = savedInstanceState.getString("payload");
        }

        // Consume any purchases that are still owned
        inventory.whenLoaded(new InventoryLoadedListener() {
            @Override
            public final void onLoaded(@NonNull final Inventory.Products products) {
                super.onLoaded(products);
                // Only purchases in the PURCHASED state are consumed; purchases in any other state
                // are left untouched.
                final List<Purchase> purchases = products.get("inapp").getPurchases();
                for (int i = 0; i < purchases.size(); i++) {
                    final Purchase p = purchases.get(i);
                    if (p.state == Purchase.State.PURCHASED) {
                        consumePurchase(p.token);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Waits until billing is ready and then consumes the token; ConsumeListener reloads the
     * inventory afterwards so the consumed item drops out of the purchase list.
     */
    private void consumePurchase(final String token) {
        checkout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public final void onReady(@NonNull BillingRequests requests) {
                requests.consume(token, new ConsumeListener(inventory));
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Fetched again on every resume, so the instance always belongs to the current activity.
        simpleFacebook = SimpleFacebook.getInstance(getActivity());
    }

    /**
     * Only warns when the device is offline; no value is sent from here, because changes are
     * collected and sent in onDestroyView.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!Utils.isNetworkAvailable(getActivity())) {
                Crouton.makeText(getActivity(), "No Internet connection", Style.ALERT).show();
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each branch compares the clicked view by identity with the stored buttons; if
            // ShareDialog cannot show link content, the Facebook button does nothing.
            if (v == fbShareButton) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(SocialUtil.getShareUrl(getActivity())))
                        .build();
                if (ShareDialog.canShow(linkContent.getClass())) {
                    ShareDialog.show(SettingsFragment.this, linkContent);
                }
            } else if (v == twShareButton) {
                SocialUtil.shareOnTwitter(getActivity());
            } else if (v == emailShareButton) {
                SocialUtil.shareByEmail(getActivity());
            } else if (v == smsShareButton) {
                SocialUtil.shareBySms(getActivity());
            } else if (v == deactivateButton) {
                // Cancel has a null listener, so it only dismisses the dialog; only the positive
                // button runs deleteListener.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Delete Account?")
                        .setMessage("Are you sure you want to delete your account?\n\nYou cannot recover a deleted account.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Delete Account", deleteListener)
                        .show();
            }
        }
    };
    private final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The arguments true and false make the progress dialog indeterminate and not
            // cancelable, so the user waits for the callback below.
            progressDialog = ProgressDialog.show(getActivity(), "", "Deleting account...", true, false);
            // On success the user is logged out through LogoutService; on error the error is shown
            // and the user stays signed in.
            AccountController.checkAccountStatus(getActivity(), new NetworkCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (e != null) {
                        ErrorUtil.showError(getActivity(), e);
                    } else {
                        LogoutService.logout(getActivity());
                    }
                }
            });
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The purchase payload is saved so that the check in PurchaseListener still works after
        // recreation.
        outState.putString("payload", payload);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Sends an update only when the baseline is loaded, both switches are enabled and at least
        // one of them differs; with a server state of owner on and third party off, turning owner
        // off sends updateSettings(false, false).
        if (notificationSettings != null && notiOwner.isEnabled() && notiOthers.isEnabled()) {
            if (notiOwner.isChecked() != notificationSettings.isPostOwner()
                    || notiOthers.isChecked() != notificationSettings.isThirdParty()) {
                NotificationSettingsService.updateSettings(getActivity(), notiOwner.isChecked(), notiOthers.isChecked());
            }
        }

        if (user != null) {
            // The privacy value is sent through refreshUser only when it differs from the current
            // user's flag.
            if (postPrivacy.isChecked() != user.isIsPrivate()) {
                AccountController.refreshUser(getActivity(), null, postPrivacy.isChecked());
            }
        }


        // Pairs with the register call in onCreateView, so each view lifetime holds exactly one
        // registration.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }


    /**
     * Sticky, so a balance posted before registration is still delivered when onCreateView
     * registers.
     */
    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onHandle(UserEvent.OnGetUserCredit eventNew) {
        creditBalance.setText(String.valueOf(eventNew.credit));

        if (getArguments() != null) {
            // The default of -1 means instances made without an argument, or with a minCredit of 0
            // or less, never show the dialog.
            int minCredit = getArguments().getInt("min_cre", -1);

            if (minCredit > 0 && eventNew.credit >= minCredit) {
                // The result is set before the dialog appears, so it still holds if the user
                // chooses to keep buying credits.
                getActivity().setResult(Activity.RESULT_OK);

                new AlertDialog.Builder(getActivity())
                        .setMessage("You have enough credits for Paid Feature (required " + minCredit + ").")
                        .setPositiveButton("Go back to Checkout", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton("Continue Buying Credits", null)
                        .show();


            }
        }
    }

    /**
     * A failed balance fetch is ignored and the balance text stays as it was.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(UserEvent.OnGetUserCreditFailed eventNew) {
    }

    /**
     * The server accepted the receipt: the event's receipt field is passed as the consume token,
     * and a new credit job refreshes the balance through onHandle.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(PaidFeatureEvent.OnSubmitReceiptToServer eventNew) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        consumePurchase(eventNew.receipt);

        MyApplication.enqueueJob(new GetMyCreditJob());
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(PaidFeatureEvent.OnSubmitReceiptToServerFailed eventNew) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    /**
     * Payload used in purchase requests and checked when a purchase succeeds
     */
    private String payload = null;

    @Override
    public final void onPurchaseClick(@NonNull Sku sku) {
        // Every tapped SKU is bought as the "inapp" product type.
        purchase("inapp", sku.id);
    }

    /**
     * The payload is created once and reused for every purchase made by this fragment, including
     * after a restore from saved state; PurchaseListener.onSuccess checks returned purchases
     * against it.
     */
    final void purchase(final String productType, final String sku) {
        if (payload == null) {
            payload = UUID.randomUUID().toString();
        }
        checkout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public final void onReady(@NonNull BillingRequests requests) {
                requests.purchase(productType, sku, payload, checkout.createOneShotPurchaseFlow(new PurchaseListener(inventory)));
            }
        });

    }

    /**
     * Inventory listener that does nothing; subclasses react to the loaded products.
     */
    public static class InventoryLoadedListener implements Inventory.Listener {

        public InventoryLoadedListener() {
        }

        @Override
        public void onLoaded(@NonNull Inventory.Products products) {

        }
    }

    public class PurchaseListener implements RequestListener<Purchase> {
        private Inventory inventory;

        public PurchaseListener(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public final void onSuccess(@NonNull Purchase purchase) {
            // TextUtils.equals also treats two nulls as equal; on a mismatch only a toast appears
            // and nothing is submitted.
            if (!TextUtils.equals(purchase.payload, SettingsFragment.this.payload)) {
                Toast.makeText(getActivity(), "Suspicious purchase detected", Toast.LENGTH_SHORT).show();
            } else {

                // This dialog is dismissed by the OnSubmitReceiptToServer success or failure
                // handler.
                progressDialog = ProgressDialog.show(getActivity(), "", "Please wait...", true, false);
                MyApplication.enqueueJob(new SubmitIapJob(purchase.data, purchase.signature, purchase.token));
                // Reloads the application-level checkout's inventory, not the inventory held by
                // this listener.
                MyApplication.getInstance().getCheckout().loadInventory().whenLoaded(new InventoryLoadedListener());

            }
        }

        @Override
        public final void onError(int response, @NonNull Exception e) {
            // When the item is already owned, every PURCHASED "inapp" purchase is consumed, and
            // after each consume succeeds the purchase is started again with that purchase's own
            // SKU.
            final int ITEM_ALREADY_OWNED = 7;
            if (response == ITEM_ALREADY_OWNED) {
                // Consume the owned item, then start the purchase again
                inventory.whenLoaded(new InventoryLoadedListener() {
                    @Override
                    public final void onLoaded(@NonNull final Inventory.Products products) {
                        super.onLoaded(products);
                        final List<Purchase> purchases = products.get("inapp").getPurchases();
                        for (int i = 0; i < purchases.size(); i++) {
                            final Purchase p = purchases.get(i);
                            if (p.state == Purchase.State.PURCHASED) {
                                checkout.whenReady(new Checkout.ListenerAdapter() {
                                    @Override
                                    public final void onReady(@NonNull BillingRequests requests) {
                                        requests.consume(p.token, new ConsumeListener(SettingsFragment.this.inventory) {
                                            @Override
                                            public final void onSuccess(@NonNull Object result) {
                                                super.onSuccess(result);
                                                purchase("inapp", p.sku);
                                            }
                                        });
                                    }
                                });
                            }
                        }

                    }
                });
            }
            // The stack trace is printed for every error, including the already-owned case handled
            // above.
            e.printStackTrace();
        }
    }

    /**
     * Reloads the given inventory after a consume succeeds, or after an ITEM_NOT_OWNED error, so
     * that its cached purchase list is refreshed.
     */
    public class ConsumeListener implements RequestListener<Object> {
        private Inventory inventory;

        public ConsumeListener(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public final void onError(int response, @NonNull Exception e) {
            final int ITEM_NOT_OWNED = 8;
            if (response == ITEM_NOT_OWNED) {
                inventory.load().whenLoaded(new InventoryLoadedListener());
            }
            e.printStackTrace();
        }

        @Override
        public void onSuccess(@NonNull Object token) {
            inventory.load().whenLoaded(new InventoryLoadedListener());
        }
    }
}
