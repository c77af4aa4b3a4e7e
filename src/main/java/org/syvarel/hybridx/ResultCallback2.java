/*
 * Single-method callback that hands a LayoutBuilder to its receiver.
 */
package org.syvarel.hybridx;

public interface ResultCallback2{

    void onResult(LayoutBuilder builder);
}
