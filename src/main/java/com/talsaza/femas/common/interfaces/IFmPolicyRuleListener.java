package com.talsaza.femas.common.interfaces;

import android.content.Context;

/**
 * Answers of the privacy-policy dialog: agree or decline, and taps on its two links.
 */
public interface IFmPolicyRuleListener {

    void onPolicyRuleCallBack(boolean isAccepted);

    void onPrivacyPolicyClick(Context context);

    void onUserAgreementClick(Context context);
}
