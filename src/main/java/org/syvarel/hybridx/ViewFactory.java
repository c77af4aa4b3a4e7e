/*
 * Declares a factory that builds a HybridHandler for a given Context and LayoutBuilder.
 */
package org.syvarel.hybridx;

import android.content.Context;

public interface ViewFactory {
    HybridHandler createWrapper(Context context, LayoutBuilder xml);
}
