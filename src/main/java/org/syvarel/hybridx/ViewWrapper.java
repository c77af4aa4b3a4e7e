package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.view.View;

import h2.b_2;

/**
 * Presents a View as a HybridHandler by passing it to the superclass.
 */
@SuppressLint("ViewConstructor")
public class ViewWrapper extends b_2 implements HybridHandler {
    public ViewWrapper(View view) {
        super(view);
    }
}
