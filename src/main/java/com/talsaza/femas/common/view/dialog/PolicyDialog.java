/*
 * Shows a consent dialog for the user agreement and the privacy policy and reports the outcome
 * through IFmPolicyRuleListener. show builds an FmConfirmDialog whose agree button writes a flag
 * to FmStorageManager's preferences, and checkPolicyRule reads that flag back. buildContent then
 * replaces the body with spanned text whose two link ranges call back into the same listener.
 */
package com.talsaza.femas.common.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.selratra.android.R;
import com.talsaza.femas.common.interfaces.IFmPolicyRuleListener;
import com.talsaza.femas.common.manager.FmStorageManager;

import resource.ViewIds;

/**
 * The privacy-policy consent dialog. Its two links open the user agreement and the privacy
 * policy; agreeing is stored, so later starts skip the dialog; declining is not stored.
 */
public class PolicyDialog {

    private static final String KEY_POLICY_AGREED = "femas_policy_rule_agreed";

    /**
     * False when the preferences are unavailable or the flag was never written, so a first start
     * and a declined consent both read as not agreed.
     */
    public static boolean checkPolicyRule(Context context) {
        SharedPreferences sp = FmStorageManager.getFmSharedPreferences(context);
        return sp != null && sp.getBoolean(KEY_POLICY_AGREED, false);
    }

    public static void show(Activity activity, IFmPolicyRuleListener listener) {
        // A finishing or destroyed activity cannot host a window, so nothing is shown and the
        // listener is never called.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(activity)
                .setTitle(activity.getString(R.string.fm_policy_title))
                .setPositiveButton(activity.getString(R.string.fm_policy_agree), (dlg, which) -> {
                    // Stored before the dialog is dismissed and before the callback, so the
                    // listener already runs with the agreement saved.
                    FmStorageManager.getFmSharedPreferences(activity).edit().putBoolean(KEY_POLICY_AGREED, true).apply();
                    dlg.dismiss();
                    listener.onPolicyRuleCallBack(true);
                })
                .setNegativeButton(activity.getString(R.string.fm_policy_disagree), (dlg, which) -> {
                    dlg.dismiss();
                    listener.onPolicyRuleCallBack(false);
                })
                .build();
        // Back presses and outside taps cannot close it, so the user leaves only through one of
        // the two buttons, and each of them calls the listener.
        dialog.setCancelable(false);
        // Looked up after build because the body is replaced with spanned text; the
        // LinkMovementMethod set next is what makes the ClickableSpans respond to taps.
        TextView contentView = dialog.findViewById(ViewIds.fmDialogContent);
        contentView.setText(buildContent(activity, listener));
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.show();
    }

    private static CharSequence buildContent(Activity activity, IFmPolicyRuleListener listener) {
        String agreement = activity.getString(R.string.fm_policy_user_agreement);
        String privacy = activity.getString(R.string.fm_policy_privacy);
        String text = activity.getString(R.string.fm_policy_content, agreement, privacy);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The span covers the agreement name where the format placed it; if that name is 4
        // characters long and starts at index 10, the span runs from 10 to 14, end exclusive.
        int agreementStart = text.indexOf(agreement);
        builder.setSpan(new LinkSpan(activity, () -> listener.onUserAgreementClick(activity)),
                agreementStart, agreementStart + agreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The search starts after the agreement's end, so an occurrence of the privacy name inside
        // or before the agreement text is skipped and the span lands on the later occurrence.
        int privacyStart = text.indexOf(privacy, agreementStart + agreement.length());
        builder.setSpan(new LinkSpan(activity, () -> listener.onPrivacyPolicyClick(activity)),
                privacyStart, privacyStart + privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Link style for the two names: it runs its callback on a tap and paints in the link color
     * with no underline.
     */
    private static class LinkSpan extends ClickableSpan {
        private final int color;
        private final Runnable action;

        LinkSpan(Context context, Runnable action) {
            // Resolved once at construction, so updateDrawState, which can run on every redraw,
            // only applies the stored value.
            this.color = context.getResources().getColor(R.color.fm_text_link);
            this.action = action;
        }

        @Override
        public void onClick(View widget) {
            action.run();
        }

        @Override
        public void updateDrawState(android.text.TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }
}
