/*
 * Contract for a showcase highlight target: its shape, bounds array, padding reset and backing
 * view.
 */
package com.norrolor.showcaseview.targets;

import android.view.View;

public interface Target {

    TargetView.ShowcaseType getShowcaseType();

    float[] getCoordinates();

    void resetPadding();

    View getView();
}
