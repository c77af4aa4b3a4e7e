/*
 * Receives a request's outcome by its id, and progress as current out of total.
 */
package org.syvarel.hybridx;

public interface MediaTaskCallback {

  void onResult(int requestId, boolean success, String msg, String result);

  void onProgress(long current, long total);
}
