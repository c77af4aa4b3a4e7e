/*
 * Declares one callback that hands a LayoutBuilder result to the listener.
 */
package org.syvarel.hybridx;

public interface ResultCallback {
    void onResult2(LayoutBuilder result);
}
