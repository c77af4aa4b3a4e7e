/*
 * Single-method contract for work given a CancellationSignal that reports through a
 * FingerprintAuthHelper.AuthCallback.
 */
package org.syvarel.hybridx;

import android.os.CancellationSignal;

interface CancellableOperation {
	void run(final CancellationSignal cancellationSignal, final FingerprintAuthHelper.AuthCallback helperCallback);
}
