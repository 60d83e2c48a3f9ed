/*
 * Fills a ViewGroup with one row per SKU of a checkout-library product, sorted by price ascending.
 * Each row shows a trimmed title and a price button that reports its SKU to a listener. Rows
 * already in the container are detached into a ViewRecycler and reused before new ones are
 * inflated. A static StringBuilder is shared for title trimming, so calls are expected on a single
 * thread.
 */
package com.zennerix.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zennerix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Sku;

public class PurchaseLayoutHelper {

    /**
     * Shared across calls and rows, and reset to length 0 before and after each use.
     */
    private static StringBuilder textBuffer = new StringBuilder();

    /**
     * Existing rows are detached into the recycler and reused from the end; their ViewHolder tag
     * is kept, so reuse skips inflation. Unused rows are dropped at the end. If product.supported is false
     * or there are no SKUs, the container is left empty.
     */
    public static void populatePurchaseButtons(ViewGroup parent, Inventory.Product product, OnPurchaseClickListener purchaseListener) {
        ViewRecycler recycler = new ViewRecycler(parent);

        if (recycler.parent.getChildCount() > 0) {
            final int childCount = recycler.parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // The child count is captured before removeAllViews, which detaches the rows so
                // they can be re-added.
                recycler.recycled.add(recycler.parent.getChildAt(i));
            }
            recycler.parent.removeAllViews();
        }

        if (product.supported && !product.getSkus().isEmpty()) {
            // Sorting a copy leaves the product's own SKU list untouched.
            List<Sku> skuList = new ArrayList<>(product.getSkus());
            Collections.sort(skuList, new PriceSorter());

            final int size = skuList.size();
            for (int i = 0; i < size; i++) {
                Sku sku = skuList.get(i);
                View itemView = null;
                if (!recycler.recycled.isEmpty()) {
                    // Rows are taken from the end. With 3 old rows and 2 SKUs, rows 2 and 1 are
                    // reused and row 0 is discarded at the end.
                    final int index = recycler.recycled.size() - 1;
                    itemView = recycler.recycled.get(index);
                    recycler.recycled.remove(index);
                }
                if (itemView == null) {
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_avai_purchase, parent, false);
                    itemView.setTag(new ViewHolder(itemView));
                }

                ViewHolder holder = (ViewHolder) itemView.getTag();

                textBuffer.setLength(0);
                textBuffer.append(sku.title);
                // Cuts from the last "(Pollbook)" to the end: "Gold (Pollbook)" becomes "Gold ",
                // keeping the trailing space.
                int textPos = textBuffer.lastIndexOf("(Pollbook)");
                if (textPos != -1) {
                    textBuffer.delete(textPos, textBuffer.length());
                }
                holder.title.setText(textBuffer.toString());
                holder.purchaseButton.setText(sku.price);
                // Reassigned on every pass, so a reused holder reports the current SKU rather than
                // the one it showed before.
                holder.listener = purchaseListener;
                holder.sku = sku;

                textBuffer.setLength(0);

                parent.addView(itemView);
            }
        }

        // Leftover rows that were not reused are released here.
        recycler.recycled.clear();
    }

    /**
     * Orders ascending by the long sku.detailedPrice.amount. Collections.sort is stable, so equal values keep their
     * order.
     */
    private static class PriceSorter implements Comparator {
        private PriceSorter() {
        }

        @Override
        public int compare(Object left, Object right) {
            final Sku skuLeft = (Sku) left;
            final Sku skuRight = (Sku) right;
            final long priceLeft = skuLeft.detailedPrice.amount;
            final long priceRight = skuRight.detailedPrice.amount;
            return (priceLeft < priceRight) ? -1 : ((priceLeft == priceRight) ? 0 : 1);
        }
    }

    /**
     * Receives the SKU of the row whose purchase button was clicked.
     */
    public interface OnPurchaseClickListener {

        void onPurchaseClick(Sku sku);

    }

    /**
     * Created once per inflated row and stored as its tag. The click listener is registered only
     * in the constructor, so reused rows are not registered twice. A click with no listener does
     * nothing.
     */
    private static class ViewHolder implements View.OnClickListener {

        TextView title;
        Button purchaseButton;
        OnPurchaseClickListener listener;
        Sku sku;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(android.R.id.text1);
            purchaseButton = (Button) view.findViewById(R.id.purchase);
            purchaseButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onPurchaseClick(sku);
            }
        }
    }

}
