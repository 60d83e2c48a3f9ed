/*
 * Lets the user choose paid features for a poll and shows their credit cost. On view creation it
 * registers on the default EventBus and queues two background jobs: one loads the feature prices,
 * the other loads the user's credit. Their results come back as main-thread events. The prices
 * event fills boostFeature and privateFeature. Clicks and the respondent-count picker change the
 * check boxes and respondentCount, and every such change calls updatePrices to redraw the totals.
 * Checkout checks the choices, builds a PurchaseFeature and passes it to CheckoutActivity.
 */
package com.zennerix.ui.post;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.AgmoEnum;
import com.norrolor.Utils;
import com.path.android.jobqueue.JobManager;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.event.PaidFeatureEvent;
import com.zennerix.event.UserEvent;
import com.zennerix.job.GetMyCreditJob;
import com.zennerix.job.GetPaidFeaturesJob;
import com.zennerix.model.PaidFeature;
import com.zennerix.model.PurchaseFeature;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.List;

public class PaidFeaturesFragment extends Fragment implements View.OnClickListener {

  private View progressContainer;
  private View listContainer;
  private TextView myCredits;

  private View boostHelp;
  private CheckBox boostCheck;
  private TextView budgetText;
  private RadioGroup targetCountryGroup;

  private CheckBox maleCheck;
  private CheckBox femaleCheck;

  private View boostExtraContainer;
  private View budgetContainer;

  private View keepResultHelp;
  private CheckBox keepResultPrivateCheck;

  private View itemBoost;
  private View itemPrivate;
  private TextView amountBoost;
  private TextView amountPrivate;
  private TextView subtotal;
  private TextView boostTextPrice;
  private TextView privateTextPrice;

  private View checkout;

  /**
   * Both stay null until the prices event arrives; updatePrices shows "?? credit" and the
   * respondent picker does nothing while they are null.
   */
  private PaidFeature boostFeature;
  private PaidFeature privateFeature;

  /**
   * Number of respondents chosen in the picker; 0 means none chosen yet, and checkout with boost
   * refuses to go on while it is 0.
   */
  private int respondentCount = 0;

  public static Fragment newInstance() {
    return new PaidFeaturesFragment();
  }

  /**
   * The bundle always carries post_id, so onClick can take the direct-checkout path for this post.
   */
  public static Fragment newInstanceForPost(String postId) {
    Bundle bundle = new Bundle(1);
    bundle.putString("post_id", postId);
    Fragment fragment = new PaidFeaturesFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_paid_features, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    progressContainer = view.findViewById(R.id.progress_container);
    listContainer = view.findViewById(R.id.list_container);
    myCredits = (TextView) view.findViewById(R.id.my_credits);

    boostHelp = view.findViewById(R.id.boost_help);
    boostCheck = (CheckBox) view.findViewById(R.id.boost);
    budgetContainer = view.findViewById(R.id.budget_container);
    budgetText = (TextView) view.findViewById(R.id.budget);
    targetCountryGroup = (RadioGroup) view.findViewById(R.id.target_country_group);
    boostExtraContainer = view.findViewById(R.id.boost_extra_container);
    maleCheck = (CheckBox) view.findViewById(R.id.male);
    femaleCheck = (CheckBox) view.findViewById(R.id.female);

    keepResultPrivateCheck = (CheckBox) view.findViewById(R.id.keep_result_private);
    keepResultHelp = view.findViewById(R.id.keep_result_help);

    itemBoost = view.findViewById(R.id.item_boost);
    itemPrivate = view.findViewById(R.id.item_private);
    boostTextPrice = (TextView) view.findViewById(R.id.boost_text_price);
    amountBoost = (TextView) view.findViewById(R.id.amount_boost);
    amountPrivate = (TextView) view.findViewById(R.id.amount_private);
    privateTextPrice = (TextView) view.findViewById(R.id.private_text_price);
    subtotal = (TextView) view.findViewById(R.id.subtotal);

    checkout = view.findViewById(R.id.checkout);

    boostHelp.setOnClickListener(this);
    boostCheck.setOnClickListener(this);
    budgetContainer.setOnClickListener(this);
    keepResultPrivateCheck.setOnClickListener(this);
    keepResultHelp.setOnClickListener(this);

    checkout.setOnClickListener(this);

    // Registration happens before the jobs are queued, so their result events cannot arrive before
    // this fragment is listening; onDestroyView unregisters.
    EventBus.getDefault().register(this);

    JobManager jobManager = MyApplication.getInstance().jobManager;
    jobManager.addJobInBackground(new GetPaidFeaturesJob());
    jobManager.addJobInBackground(new GetMyCreditJob());
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    EventBus.getDefault().unregister(this);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request 112 is used only by the no-arguments checkout path; the checkout result is passed up
    // to the activity, which then closes.
    if (requestCode == 112) {
      getActivity().setResult(resultCode, data);
      getActivity().finish();
    }
  }

  @Subscribe(threadMode = ThreadMode.MainThread) public void onHandle(PaidFeatureEvent.OnGetPaidFeatures event) {
    final List<PaidFeature> features = event.features;
    // Feature type 1 is boost, priced per respondent, and type 2 is private result; any other type
    // is ignored, and a later entry of the same type replaces an earlier one.
    for (int i = 0, size = features.size(); i < size; i++) {
      PaidFeature f = features.get(i);
      // The plural form is chosen by the amount itself, so a price of 1 and a price of 5 can use
      // different wording.
      String textPrice = getResources().getQuantityString(R.plurals.credit, f.getAmount(), f.getAmount());
      switch (f.getPaidFeatureType()) {
        case 1:
          boostTextPrice.setText(String.format("%s per respondent", textPrice));
          boostFeature = f;
          break;
        case 2:
          privateTextPrice.setText(textPrice);
          privateFeature = f;
          break;
        default:
      }
    }

    // Prices are redrawn at once because the user may have ticked boxes while prices were still
    // loading; the list then cross-fades in over the progress view.
    updatePrices();
    Utils.crossFadeViews(listContainer, progressContainer);
  }

  @Subscribe(threadMode = ThreadMode.MainThread) public void onHandle(PaidFeatureEvent.OnGetPaidFeaturesFailed event) {
    // Without prices the screen cannot work, so a failed load closes the activity.
    getActivity().finish();
  }

  @Subscribe(threadMode = ThreadMode.MainThread) public void onHandle(UserEvent.OnGetUserCredit event) {
    int credit = event.credit;
    String text = getResources().getQuantityString(R.plurals.credit, credit, credit);
    myCredits.setText(text);
  }

  /**
   * If loading credit fails, the credit label keeps whatever text it already had.
   */
  @Subscribe(threadMode = ThreadMode.MainThread) public void onHandle(UserEvent.OnGetUserCreditFailed event) {
    //nothing
  }

  @Override public void onClick(View v) {
    if (v == boostCheck) {
      // Any toggle of boost, on or off, clears the chosen respondent count, so the user must pick
      // the count again after re-enabling boost.
      respondentCount = 0;
      updatePrices();

    } else if (v == boostHelp) {
      Utils.showTooltip(v, "Boost respondents for this post");

    } else if (v == budgetContainer) {
      showRespondentDialog();

    } else if (v == keepResultHelp) {
      Utils.showTooltip(v, "Keep result private for this post");

    } else if (v == keepResultPrivateCheck) {
      updatePrices();

    } else if (v == checkout) {
      boolean isBoost = boostCheck.isChecked();
      boolean isPrivate = keepResultPrivateCheck.isChecked();

      PurchaseFeature feature = null;
      // Private result alone is refused; it is only sold together with boost.
      if (isPrivate && !isBoost) {
        Toast.makeText(getActivity(), "Boost Respondent is compulsory.", Toast.LENGTH_LONG).show();

      } else if (!isPrivate && !isBoost) {
        Toast.makeText(getActivity(), "Select your features.", Toast.LENGTH_LONG).show();

      } else if (isBoost && respondentCount <= 0) {
        showRespondentDialog();
        Toast.makeText(getActivity(), "Select the number of respondents", Toast.LENGTH_LONG)
            .show();

      } else {
        feature = new PurchaseFeature();
        feature.setRespondentCount(respondentCount);
        // Any selection other than target_malaysia, including none, maps to country 2.
        if (targetCountryGroup.getCheckedRadioButtonId() == R.id.target_malaysia) {
          feature.setCountry(1);
        } else {
          feature.setCountry(2);
        }

        int gender;
        // Both boxes checked means UNKNOWN; male only means MALE; female only, or neither box
        // checked, means FEMALE.
        if (maleCheck.isChecked() && femaleCheck.isChecked()) {
          gender = AgmoEnum.Gender.UNKNOWN.code;
        } else if (maleCheck.isChecked()) {
          gender = AgmoEnum.Gender.MALE.code;
        } else {
          gender = AgmoEnum.Gender.FEMALE.code;
        }
        feature.setGender(gender);

        feature.setIsPrivateResult(isPrivate);
      }

      if (feature != null) {
        Bundle bundle = getArguments();
        // With arguments, checkout starts only if post_id is present, and this screen stays open.
        // With no arguments, checkout starts for result 112 and onActivityResult finishes this
        // screen.
        if (bundle != null) {
          if (bundle.containsKey("post_id")) {
            feature.setPostId(bundle.getString("post_id"));
            CheckoutActivity.start(getActivity(), feature);
          }
        } else {
          Intent intent = CheckoutActivity.createIntent(getActivity(), feature);
          startActivityForResult(intent, 112);
        }
      }
    }
  }

  private void showRespondentDialog() {
    // Does nothing until the prices have loaded and the boost feature has respondent options.
    if (boostFeature == null || boostFeature.getRespondentOptions() == null) {
      return;
    }

    final String[] options = boostFeature.getRespondentOptions();
    new AlertDialog.Builder(getActivity()).setTitle("Number of Respondents")
        .setItems(options, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Each option must be a plain integer string, because the chosen label is parsed
            // straight into respondentCount.
            respondentCount = Integer.parseInt(options[which]);
            updatePrices();
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  /**
   * Recomputes every price line from the current check boxes, respondentCount and loaded features.
   * Each click handler and the prices event call this, so the screen always matches the current
   * choices.
   */
  private void updatePrices() {
    boolean isBoost = boostCheck.isChecked();
    int subtotalAmount = 0;

    int visibility;
    if (isBoost) {
      visibility = View.VISIBLE;
    } else {
      visibility = View.GONE;
    }

    //boost is chosen
    boostExtraContainer.setVisibility(visibility);
    budgetContainer.setVisibility(visibility);
    itemBoost.setVisibility(visibility);
    amountBoost.setVisibility(visibility);

    // Boost Amount //
    if (visibility == View.VISIBLE) {
      String textAmount = "?? credit";
      if (boostFeature != null) {
        int unitPrice = boostFeature.getAmount();
        // For example, a unit price of 3 with 50 respondents gives 150; with no count chosen yet
        // it gives 0.
        subtotalAmount = unitPrice * respondentCount;
        textAmount = getResources().getQuantityString(R.plurals.credit, subtotalAmount, subtotalAmount);
      }

      budgetText.setText(textAmount);
      amountBoost.setText(textAmount);
    }

    // Private Amount //

    //private result is chosen
    if (keepResultPrivateCheck.isChecked()) {
      visibility = View.VISIBLE;
    } else {
      visibility = View.GONE;
    }

    itemPrivate.setVisibility(visibility);
    amountPrivate.setVisibility(visibility);

    int pAmount = 0;
    if (visibility == View.VISIBLE) {
      String textAmount = "?? credit";
      if (privateFeature != null) {
        // The private-result price is a flat amount, not multiplied by respondents.
        textAmount = getResources().getQuantityString(R.plurals.credit, privateFeature.getAmount(), privateFeature.getAmount());
        pAmount = privateFeature.getAmount();
      }
      amountPrivate.setText(textAmount);
    }

    // total amount //

    int totalAmount = subtotalAmount + pAmount;
    // The total adds the boost and private amounts, so 150 plus a private price of 20 shows 170.
    // Hidden or unloaded items add 0.
    subtotal.setText(getResources().getQuantityString(R.plurals.credit, totalAmount, totalAmount));
  }
}
