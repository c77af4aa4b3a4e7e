/*
 * Chainable setters choose a layout resource and a full-screen flag, then getLayout returns the
 * ViewGroup.
 */
package org.syvarel.hybridx;

import android.view.ViewGroup;

public interface LayoutBuilder {
    LayoutBuilder setLayoutResource(int layoutResId);
    LayoutBuilder setFullScreen(boolean isFullScreen);
    ViewGroup getLayout();
}
