/*
 * Callback taking an Android Context together with a LayoutBuilder.
 */
package org.syvarel.hybridx;

import android.content.Context;

public interface ContextConsumer {
    void accept(Context context, LayoutBuilder layout);
}
