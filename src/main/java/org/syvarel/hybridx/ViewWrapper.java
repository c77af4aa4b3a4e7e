/*
 * Wraps any View in the refresh library's SimpleComponent so it can serve as a HybridHandler,
 * adding no behaviour of its own.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.view.View;

import com.scwang.smart.refresh.layout.simple.SimpleComponent;

@SuppressLint("ViewConstructor")
public class ViewWrapper extends SimpleComponent implements HybridHandler {
    public ViewWrapper(View view) {
        super(view);
    }
}
