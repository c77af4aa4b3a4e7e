/*
 * Shows a full-screen, undimmed dialog with a status message, an optional confirm button and a
 * cancel button, and passes their clicks to a DialogListener. The host sets the confirm flag and
 * listener before the view is created, shows the fragment, then calls setState to change the
 * message text, its colour and whether cancel is visible; state 4 also closes the dialog after
 * half a second. A button press calls the listener and then dismisses, and each dismissal ends in
 * onDismiss notifying the listener.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class StatusDialogFragment extends DialogFragment {

    /**
     * For a button press, onConfirm or onCancel runs first and onDismissed follows once the
     * dismissal goes through.
     */
    public interface DialogListener {
        void onConfirm();
        void onCancel();
        void onDismissed();
    }

    private TextView messageView;
    private TextView confirmButton;
    private TextView cancelButton;
    /**
     * Set in onAttach; setState reads colours and strings through it.
     */
    private Activity activity;
    private DialogListener listener;
    /**
     * Read only in onCreateView, so it has to be set before the view is created; changing it later
     * does not affect a dialog already built.
     */
    boolean confirmVisible = true;

    public static StatusDialogFragment newInstance() {
        return new StatusDialogFragment();
    }

    /**
     * 应用窗口样式
     */
    private void applyWindowStyle(Window window) {
        // Gravity is centred with a dim amount of 0, so FLAG_DIM_BEHIND is set but nothing behind
        // is darkened. The layout then makes the window fill the screen.
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.0f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(ColorRes.dialogBackground);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, 
                           WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * 设置对话框状态
     * @param state 状态类型 1-4，其它值忽略
     */
    public void setState(int state) {
        // Must run after onCreateView, because it writes to messageView and cancelButton found
        // there. States 1 and 2 show progress and warning text with cancel visible, 3 shows
        // failure with cancel hidden, and 4 shows completion before dismissing.
        switch (state) {
            case 1:
                messageView.setTextColor(ContextCompat.getColor(activity, ColorRes.statusProgressText));
                messageView.setText(activity.getString(StringRes.statusInProgress));
                cancelButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                messageView.setTextColor(ContextCompat.getColor(activity, ColorRes.statusAlertText));
                messageView.setText(activity.getString(StringRes.statusWarning));
                cancelButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                messageView.setTextColor(ContextCompat.getColor(activity, ColorRes.statusAlertText));
                messageView.setText(activity.getString(StringRes.statusFailed));
                cancelButton.setVisibility(View.GONE);
                break;
            case 4:
                messageView.setTextColor(ContextCompat.getColor(activity, ColorRes.statusCompletedText));
                messageView.setText(activity.getString(StringRes.statusCompleted));
                cancelButton.setVisibility(View.VISIBLE);
                // Posted on messageView, so dismiss runs on the UI thread 500 ms later and
                // onDismiss then reaches the listener.
                messageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 500);
                break;
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setConfirmVisible(boolean visible) {
        this.confirmVisible = visible;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog returns the dialog built in onCreateDialog, and its window is styled here
        // after the view exists.
        applyWindowStyle(getDialog().getWindow());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity; the Activity overload below stores
        // the same reference.
        this.activity = (Activity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed before any content is set, which requestWindowFeature requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(ColorRes.dialogBackground);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                           Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.statusDialog, container);
        RelativeLayout contentLayout = view.findViewById(IdRes.statusRoot);
        contentLayout.setClickable(false);
        messageView = view.findViewById(IdRes.statusMessage);
        confirmButton = view.findViewById(IdRes.statusConfirm);
        // confirmVisible is applied only here, when the view is built.
        confirmButton.setVisibility(confirmVisible?View.VISIBLE:View.GONE);
        cancelButton = view.findViewById(IdRes.statusCancel);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                // dismiss comes after the listener call, so onConfirm runs before onDismissed.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reached for every dismissal: either button, the state-4 timer, or a dismiss from
        // elsewhere.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
