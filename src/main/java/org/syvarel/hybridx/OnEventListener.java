/*
 * Receives progress, a status, path and data result, and completion from an operation.
 */
package org.syvarel.hybridx;

public interface OnEventListener {

    void onComplete();

    void onProgress(int progress);

    void onResult(int status, String path, String data);

}
