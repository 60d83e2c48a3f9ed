/*
 * Binds catalogue reward items to list rows, caching each row's views in a ViewHolder kept in the
 * row's tag. The adapter holds the same list it passes to ArrayAdapter, so addAll appends through
 * that shared list and then refreshes the view. Every row's redeem button gets the one
 * adapter-wide clickListener, with the row's RewardItem in the button's tag, so the listener reads
 * the item from the tapped view.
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
import com.zennerix.model.RewardItem;

import java.util.Collection;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RewardsAdapter extends ArrayAdapter<RewardItem> {

    private final LayoutInflater inflater;
    /**
     * The same list object given to super, so appending to it here is what ArrayAdapter's count
     * and getItem see.
     */
    private final List<RewardItem> items;
    /**
     * Set by the owner after construction; if it is never set, buttons get a null listener and
     * taps do nothing.
     */
    View.OnClickListener clickListener;
    DateTimeFormatter expiryFormatter;

    public RewardsAdapter(Context context, List<RewardItem> items) {
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
        this.items = items;

        // The quoted label is printed literally before the formatted expiry date.
        expiryFormatter = DateTimeFormat.forPattern("'Redeem Before:' dd MMM yyyy");
    }

    @Override
    public void addAll(Collection<? extends RewardItem> items) {
        // Appends the whole batch and then notifies once, instead of once per item.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated only when there is none to recycle; recycled rows reuse the holder
        // from the tag instead of calling findViewById again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_rewards, parent, false);
            holder = ViewHolder.create(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RewardItem item = getItem(position);

        // A recycled row may still show the previous item's picture, so an empty image URL sets
        // the placeholder explicitly.
        if (TextUtils.isEmpty(item.getImage())) {
            holder.imageView.setImageDrawable(getContext()
                    .getResources()
                    .getDrawable(R.drawable.placeholder));
        } else {
            ImageLoader.getInstance().displayImage(item.getImage(), holder.imageView);
        }

        holder.titleText.setText(item.getItemName());
        holder.coinText.setText(item.getCoins());
        holder.gemText.setText(item.getGems());
        // For example, a stock of 3 prints "3 left".
        holder.stockText.setText(String.format("%d left", item.getStock()));

        // Set on every bind, because a recycled button would otherwise keep the previous item in
        // its tag.
        holder.redeemButton.setOnClickListener(clickListener);
        holder.redeemButton.setTag(item);

        holder.expiryText.setText(expiryFormatter.print(item.getExpiryDate()));

        return holder.rootView;
    }

    /**
     * Caches the row's views once per inflated row.
     */
    private static class ViewHolder {

        public static ViewHolder create(View view) {

            ScaleImageView imageView = (ScaleImageView) view.findViewById(R.id.image);
            TextView titleText = (TextView) view.findViewById(R.id.title);
            Button redeemButton = (Button) view.findViewById(R.id.redeem);
            TextView coinText = (TextView) view.findViewById(R.id.coin);
            TextView gemText = (TextView) view.findViewById(R.id.gem);
            // R.id.number holds the stock text and R.id.before holds the expiry text.
            TextView stockText = (TextView) view.findViewById(R.id.number);
            TextView expiryText = (TextView) view.findViewById(R.id.before);

            return new ViewHolder(
                    view,
                    imageView,
                    titleText,
                    redeemButton,
                    coinText,
                    gemText,
                    stockText,
                    expiryText);
        }

        public final ScaleImageView imageView;
        public final TextView titleText;
        public final Button redeemButton;
        public final TextView coinText;
        public final TextView gemText;
        public final TextView stockText;
        public final TextView expiryText;
        public final View rootView;

        private ViewHolder(View rootView,
                           ScaleImageView imageView,
                           TextView titleText,
                           Button redeemButton,
                           TextView coinText,
                           TextView gemText,
                           TextView stockText,
                           TextView expiryText) {
            this.rootView = rootView;
            this.imageView = imageView;
            this.titleText = titleText;
            this.redeemButton = redeemButton;
            this.coinText = coinText;
            this.gemText = gemText;
            this.stockText = stockText;
            this.expiryText = expiryText;
        }
    }
}
