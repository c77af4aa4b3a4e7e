/*
 * Chooses a fingerprint or biometric authenticator by SDK level when constructed, and exposes
 * checks for whether authentication can be used. On P and above it uses BiometricAuthenticator, on
 * M through O it uses FingerprintAuthenticator, and below M it leaves impl unset. authenticate
 * hands each request to impl with a fresh CancellationSignal. The capability checks query
 * FingerprintManager directly on P and above and ask impl on M through O. isAvailable chains all
 * the checks, so callers can test one flag before authenticating.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class FingerprintAuthHelper {
    private Activity activity;
    /**
     * Set once in the constructor and stays null below M.
     */
    private CancellableOperation impl;

    public interface AuthCallback {
        void onSucceeded();

        void onFailed();

        void onHelp();

        void onError(int errCode, String errText);

        void onCancel();
    }

    /**
     * The declared exceptions reach the caller unchanged, so callers of create must handle them
     * too.
     */
    public FingerprintAuthHelper(Activity activity, boolean ignore) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        this.activity = activity;
        if(isPieOrAbove()){
            impl = new BiometricAuthenticator(activity, ignore);
        } else if(isMarshmallowOrAbove()) {
            impl = new FingerprintAuthenticator(activity, ignore);
        }
    }

    public static FingerprintAuthHelper create(Activity activity, boolean ignore) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        return new FingerprintAuthHelper(activity, ignore);
    }

    private boolean isPieOrAbove(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public void authenticate(AuthCallback callback){
        // A new signal is made for each call and is not kept in a field, so only impl can reach
        // it.
        CancellationSignal cancellationSignal = new CancellationSignal();
        impl.run(cancellationSignal, callback);
    }

    public boolean hasEnrolledFingerprints(){
        boolean out = false;
        if(isPieOrAbove()) {
            FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
            out = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        } else if(isMarshmallowOrAbove()) {
            // On M through O the constructor always assigned a FingerprintAuthenticator, so this
            // cast holds.
            out = ((FingerprintAuthenticator) impl).hasEnrolledFingerprints();
        }
        return out;
    }

    public boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isAvailable(){
        // && short-circuits left to right, so below M this returns false before any check touches
        // the unset impl.
        return isMarshmallowOrAbove() && isHardwareDetected() && hasEnrolledFingerprints() && isDeviceSecure();
    }

    public boolean isHardwareDetected(){
        boolean out = false;
        if(isPieOrAbove()) {
            FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
            out = fingerprintManager != null && fingerprintManager.isHardwareDetected();
        } else if(isMarshmallowOrAbove()) {
            out = ((FingerprintAuthenticator) impl).isHardwareDetected();
        }
        return out;
    }
    /**
     * Check if the device has a secure lock screen
     */
    public boolean isDeviceSecure() {
        KeyguardManager keyguardManager =
                (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        boolean out = false;
        if(keyguardManager.isKeyguardSecure()){
            out = true;
        }
        return out;
    }
}
