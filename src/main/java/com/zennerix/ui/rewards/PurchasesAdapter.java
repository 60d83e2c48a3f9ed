/*
 * Lists the user's purchases in the reward row layout, showing each purchased item's image, name,
 * coin and gem values and a "VIEW" button. Each button is tagged with its Purchase and all buttons
 * share clickListener, so a handler can tell the tapped purchase from the clicked view. The list
 * given to the constructor is also the superclass's list, so addAll extends it in place.
 */
package com.zennerix.ui.rewards;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.widget.ScaleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.model.Purchase;
import com.zennerix.model.RewardItem;

import java.util.Collection;
import java.util.List;

public class PurchasesAdapter extends ArrayAdapter<Purchase> {

  /**
   * Package-private so code in this package can set it; the value held when a row is bound goes
   * onto that row's button, and null leaves the button without a handler.
   */
  View.OnClickListener clickListener;
  private final LayoutInflater inflater;
  private final List<Purchase> purchases;

  public PurchasesAdapter(Context context, List<Purchase> purchases) {
    super(context, 0, purchases);
    inflater = LayoutInflater.from(context);
    this.purchases = purchases;
  }

  /**
   * Appends to the backing list shared with the superclass and redraws once.
   */
  @Override public void addAll(Collection<? extends Purchase> collection) {
    purchases.addAll(collection);
    notifyDataSetChanged();
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder h;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_rewards, parent, false);
      h = ViewHolder.from(convertView);
      convertView.setTag(h);
      // The number and before fields and the button label are changed only at inflation, because a
      // recycled row already carries these settings.
      h.numberText.setVisibility(View.GONE);
      h.redeemButton.setText("VIEW");
      h.beforeText.setVisibility(View.GONE);
    } else {
      h = (ViewHolder) convertView.getTag();
    }

    Purchase pr = getItem(position);
    RewardItem item = pr.getItemPurchased();

    // An item without an image gets the placeholder at once, so a recycled row does not keep an
    // earlier item's picture.
    if (TextUtils.isEmpty(item.getImage())) {
      h.image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.placeholder));
    } else {
      ImageLoader.getInstance().displayImage(item.getImage(), h.image);
    }
    h.titleText.setText(item.getItemName());
    h.coinText.setText(item.getCoins());
    h.gemText.setText(item.getGems());
    h.redeemButton.setOnClickListener(clickListener);
    // Tags the button with the whole Purchase, which the shared click handler reads back.
    h.redeemButton.setTag(pr);

    return h.rootView;
  }

  /**
   * Holds the row's child views, found by id once in from(), so binding a recycled row needs no
   * lookups.
   */
  private static class ViewHolder {

    public final View rootView;
    public final ScaleImageView image;
    public final TextView titleText;
    public final Button redeemButton;
    public final TextView coinText;
    public final TextView gemText;
    public final TextView numberText;
    public final TextView beforeText;

    private ViewHolder(View rootView, ScaleImageView image, TextView titleText, Button redeemButton,
        TextView coinText, TextView gemText, TextView numberText, TextView beforeText) {
      this.rootView = rootView;
      this.image = image;
      this.titleText = titleText;
      this.redeemButton = redeemButton;
      this.coinText = coinText;
      this.gemText = gemText;
      this.numberText = numberText;
      this.beforeText = beforeText;
    }

    public static ViewHolder from(View rootView) {
      ScaleImageView image = (ScaleImageView) rootView.findViewById(R.id.image);
      TextView titleText = (TextView) rootView.findViewById(R.id.title);
      Button redeemButton = (Button) rootView.findViewById(R.id.redeem);
      TextView coinText = (TextView) rootView.findViewById(R.id.coin);
      TextView gemText = (TextView) rootView.findViewById(R.id.gem);
      TextView numberText = (TextView) rootView.findViewById(R.id.number);
      TextView beforeText = (TextView) rootView.findViewById(R.id.before);
      return new ViewHolder(rootView, image, titleText, redeemButton, coinText, gemText, numberText,
          beforeText);
    }
  }
}
