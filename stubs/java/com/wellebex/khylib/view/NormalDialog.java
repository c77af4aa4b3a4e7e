package com.wellebex.khylib.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Stand-in for the account-opening SDK's NormalDialog (not served by any registry): a notice that
 * the des permission (msg is its key) is needed, with one OK button. The type picks the SDK's
 * dialog look, which this stand-in does not have.
 */
public class NormalDialog {
    public static class Builder {
        private final Activity activity;
        private String msg;
        private String des;
        private String ok;
        private DialogInterface.OnClickListener okListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMsg(String msg) {
            this.msg = msg;
            return this;
        }

        public Builder setDes(String des) {
            this.des = des;
            return this;
        }

        public Builder setOk(String ok) {
            this.ok = ok;
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        public Builder setOkListener(DialogInterface.OnClickListener okListener) {
            this.okListener = okListener;
            return this;
        }

        public Dialog create() {
            return new AlertDialog.Builder(activity)
                    .setTitle("权限申请")
                    .setMessage("开户需要使用" + des + "（" + msg + "）权限，请在接下来的系统提示中允许")
                    .setPositiveButton(ok, okListener)
                    .create();
        }
    }
}
