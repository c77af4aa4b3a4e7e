/*
 * Runs one fingerprint check through FingerprintManager, which has no UI of its own, so a
 * non-cancellable dialog is shown while it runs and is closed on success or error. The dialog's
 * negative button cancels the scan and reports onFailed; a miss or a hint reports onHelp.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * 指纹认证（Android 6.0 至 8.1），FingerprintManager 没有界面，认证期间显示提示对话框
 */
class FingerprintAuthenticator implements CancellableOperation {
	private final Activity activity;
	private final boolean useSystemPassword;
	private final FingerprintManager fingerprintManager;

	FingerprintAuthenticator(Activity activity, boolean useSystemPassword) {
		this.activity = activity;
		this.useSystemPassword = useSystemPassword;
		// Null when the device has no such service; the two checks below then report false, and
		// run must not be called.
		this.fingerprintManager = activity.getSystemService(FingerprintManager.class);
	}

	boolean isHardwareDetected() {
		return fingerprintManager != null && fingerprintManager.isHardwareDetected();
	}

	boolean hasEnrolledFingerprints() {
		return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
	}

	@Override
	public void run(final CancellationSignal cancellationSignal, final FingerprintAuthHelper.AuthCallback helperCallback) {
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(StringRes.fingerprintTitle)
				.setCancelable(false)
				.setNegativeButton(useSystemPassword ? StringRes.usePassword : StringRes.CANCEL, (d, which) -> {
					cancellationSignal.cancel();
					helperCallback.onFailed();
				})
				.show();
		// No crypto object, flag 0, and a null handler, which delivers the callbacks on the main
		// thread.
		fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				dialog.dismiss();
				helperCallback.onSucceeded();
			}

			@Override
			public void onAuthenticationFailed() {
				helperCallback.onHelp();
			}

			@Override
			public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
				helperCallback.onHelp();
			}

			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				dialog.dismiss();
				// After the negative button has cancelled the signal, a following error is
				// reported as onCancel, so onFailed is not followed by onError.
				if (cancellationSignal.isCanceled()) {
					helperCallback.onCancel();
				} else {
					helperCallback.onError(errorCode, String.valueOf(errString));
				}
			}
		}, null);
	}
}
