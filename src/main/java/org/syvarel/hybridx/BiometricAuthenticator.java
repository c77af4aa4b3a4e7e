/*
 * Runs one biometric check through the system BiometricPrompt and maps its outcomes onto
 * AuthCallback. Success calls onSucceeded, a miss or a hint calls onHelp, and the negative button
 * calls onFailed. An error calls onCancel or onError, depending on the cancellation signal the
 * caller owns and may cancel at any time.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

/**
 * 指纹/生物识别认证（Android 9 及以上），使用系统的 BiometricPrompt 对话框
 */
class BiometricAuthenticator implements CancellableOperation {
	private final Activity activity;
	private final boolean useSystemPassword;

	BiometricAuthenticator(Activity activity, boolean useSystemPassword) {
		this.activity = activity;
		this.useSystemPassword = useSystemPassword;
	}

	@Override
	public void run(final CancellationSignal cancellationSignal, final FingerprintAuthHelper.AuthCallback helperCallback) {
		// 取消/使用密码按钮交给 onFailed，由调用方决定是否转到系统密码
		BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
				.setTitle(activity.getString(StringRes.fingerprintTitle))
				.setNegativeButton(activity.getString(useSystemPassword ? StringRes.usePassword : StringRes.CANCEL),
						activity.getMainExecutor(), (dialog, which) -> helperCallback.onFailed())
				.build();
		// Both the button listener and these callbacks run on the activity's main executor, so
		// helperCallback is always called on the UI thread.
		prompt.authenticate(cancellationSignal, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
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
				// When the caller cancels the signal, the prompt still ends with an error
				// callback; checking the signal turns that into onCancel instead of onError.
				if (cancellationSignal.isCanceled()) {
					helperCallback.onCancel();
				} else {
					helperCallback.onError(errorCode, String.valueOf(errString));
				}
			}
		});
	}
}
