/*
 * Pairs a target ViewGroup with a list of detached child views waiting for reuse. Both fields are
 * package-private and are filled, drained and cleared by PurchaseLayoutHelper.
 */
package com.zennerix.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewRecycler {
    final ViewGroup parent;
    final ArrayList<View> recycled;

    public ViewRecycler(ViewGroup parent) {
        this.parent = parent;
        recycled = new ArrayList<>();
    }
}
