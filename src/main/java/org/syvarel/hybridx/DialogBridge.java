/*
 * Serves web-page requests for native UI: handle maps a function name and its JSON arguments to a
 * toast, alert, confirm, prompt, choice list or loading indicator. Each request is posted to the
 * WebView, so the dialog is built on the UI thread. Dialogs report the user's answer by evaluating
 * a script in the page that calls a named window function once and then clears it. The only shared
 * state is progressDialog, so at most one modal loading dialog is tracked at a time, and every
 * show step first checks that the activity exists and is not finishing.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogBridge extends BridgeHandler {
    /**
     * The modal loading dialog currently tracked; showProgressDialog replaces it and
     * dismissProgressDialog clears it, so a second showModalLoading closes the first instead of
     * stacking on top of it.
     */
    private ProgressDialog progressDialog = null;

    public DialogBridge(Activity activity, WebView webView, Bridge.BridgeCallback callback) {
        super(activity, webView, callback);
    }

    /**
     * Does nothing when the activity is gone or finishing, and also leaves the reference set if
     * the dialog was already closed by its own Cancel button.
     */
    private void dismissProgressDialog() {
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Not cancelable, so back presses are ignored and, when a callback name is given, the page
     * always receives true from OK or false from Cancel.
     */
    private void showConfirmDialog(final String message, final String callbackName) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(StringRes.TITLE_CONFIRM));
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(StringRes.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (callbackName != null && !callbackName.isEmpty()) {
                        webView.evaluateJavascript(callbackScript(callbackName, "true"), null);
                    }
                }
            });
            builder.setNegativeButton(activity.getString(StringRes.CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (callbackName != null && !callbackName.isEmpty()) {
                        webView.evaluateJavascript(callbackScript(callbackName, "false"), null);
                    }
                }
            });
            builder.create();
            builder.show();
        }
    }

    // Resolves the (possibly dotted) callback name from window, calls it once and clears it
    private static String callbackScript(String callbackName, String args) {
        // The name is JSON-quoted into a JS string literal, while args is spliced in raw, so
        // callers must pass valid JS expressions. For example, name app.cb with args true runs
        // window.app.cb(true); a missing object or a non-function value is skipped without error.
        return "javascript:(function(){var n=" + JSONObject.quote(callbackName)
                + ".split('.'),o=window;for(var i=0;o&&i<n.length-1;i++){o=o[n[i]];}"
                + "var k=n[n.length-1];if(o&&typeof o[k]==='function'){o[k](" + args + ");o[k]=undefined;}})();";
    }

    /**
     * Only forwards to the host's onShowLoading; no dialog is created here, unlike the modal
     * loading path.
     */
    private void notifyShowLoading() {
        if (activity != null && !activity.isFinishing()) {
            if (callback != null) callback.onShowLoading();
        }
    }

    private void showLoading() {
        // Posting moves the activity check onto the UI thread, where notifyShowLoading runs.
        if (webView != null) webView.post(DialogBridge.this::notifyShowLoading);
    }

    private void hideLoading() {
        if (webView != null) webView.post(DialogBridge.this::notifyHideLoading);
    }

    /**
     * Duration 1 selects LENGTH_LONG; any other value, including the default 0 from handle, gives
     * LENGTH_SHORT. The toast is centered on screen.
     */
    private void showToast(int duration, String message) {
        if (activity != null && !activity.isFinishing()) {
            Toast toast = Toast.makeText(activity, message, duration == 1
                    ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Type 1 shows one field prefilled with text, type 2 a password layout whose field is left
     * empty and read as the second value, and type 3 two fields with the first prefilled; any
     * other type shows a dialog with only a title.
     */
    private void showPromptDialog(int type, String text, final String callbackName) {
        if (activity != null && !activity.isFinishing()) {
            final EditText first;
            final EditText second;

            final View promptView;

            if (type == 1) {
                promptView = LayoutInflater.from(activity).inflate(LayoutRes.PROMPT_SINGLE, null);
                second = null;
                first = promptView.findViewById(IdRes.INPUT_TEXT);
                first.setText(text);
            } else if (type == 2) {
                promptView = LayoutInflater.from(activity).inflate(LayoutRes.PROMPT_PASSWORD, null);
                first = null;
                second = promptView.findViewById(IdRes.INPUT_SINGLE);
            } else if (type == 3) {
                promptView = LayoutInflater.from(activity).inflate(LayoutRes.PROMPT_DOUBLE, null);
                first = promptView.findViewById(IdRes.INPUT_FIRST);
                first.setText(text);
                second = promptView.findViewById(IdRes.INPUT_SECOND);
            } else {
                promptView = null;
                first = null;
                second = null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(StringRes.TITLE_PROMPT));
            // Without a callback name the dialog gets no buttons and keeps the builder's default
            // cancelability, so the page is never told the outcome.
            if (callbackName != null && !callbackName.isEmpty()) {
                builder.setCancelable(false);
                builder.setPositiveButton(activity.getString(StringRes.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // An absent field becomes the text null through String.valueOf, so a type
                        // 2 prompt where the user types abc reports true,"null","abc", and a type
                        // 1 prompt reports its input followed by "null".
                        String firstText = (first != null) ? first.getText().toString() : null;
                        String secondText = (second != null) ? second.getText().toString() : null;
                        // Entered text is passed as quoted JS string literals
                        webView.evaluateJavascript(callbackScript(callbackName, "true,"
                                + JSONObject.quote(String.valueOf(firstText)) + ","
                                + JSONObject.quote(String.valueOf(secondText))), null);
                    }
                });
                builder.setNegativeButton(activity.getString(StringRes.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        webView.evaluateJavascript(callbackScript(callbackName, "false"), null);
                    }
                });
            }
            AlertDialog dialog = builder.create();
            if (promptView != null) dialog.setView(promptView);
            dialog.show();
        }
    }

    /**
     * When the WebView is null the request is dropped silently, and the page gets no callback.
     */
    private void postToast(final String message, final int duration) {
        if (webView == null) return;
        webView.post(() -> showToast(duration, message));
    }

    private void postAlert(final String message, final String callbackName) {
        if (webView == null) return;
        webView.post(() -> showAlertDialog(message, callbackName));
    }

    private void postChoose(final String title, final JSONArray items, final String callbackName) {
        if (webView == null) return;
        webView.post(() -> showChooseDialog(items, title, callbackName));
    }

    /**
     * Any dialog still showing is dismissed first, so only the newest request stays on screen and
     * in the field.
     */
    private void showProgressDialog(final String message, final boolean cancelable, final String callbackName) {
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(activity.getString(StringRes.TITLE_NOTICE));
            progressDialog.setMessage(message);
            // Back presses never close it; the only way for the user to close it is the Cancel
            // button, which is added only when cancelable is true and calls the callback with no
            // arguments.
            progressDialog.setCancelable(false);
            if (cancelable) {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(StringRes.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callbackName != null && !callbackName.isEmpty()) {
                            webView.evaluateJavascript(callbackScript(callbackName, ""), null);
                        }
                    }
                });
            }
            progressDialog.show();
        }
    }

    private void showChooseDialog(JSONArray items, String title, final String callbackName) {
        if (activity != null && !activity.isFinishing()) {
            // A null or empty item list shows nothing and never calls the callback.
            if (items == null || items.length() == 0) return;
            final String[] array = new String[items.length()];
            for (int i = 0; i < array.length; ++i) {
                // optString turns items that are not strings into their text form.
                array[i] = items.optString(i);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setItems(array, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int pos) {
                    dialog.dismiss();
                    if (callbackName != null && !callbackName.isEmpty()) {
                        // Choosing the item at index 2 calls the function with true,2, and
                        // Locale.US keeps the digits ASCII. Dismissing here does not fire the
                        // cancel listener, so a selection is reported only once.
                        webView.evaluateJavascript(callbackScript(callbackName, String.format(Locale.US, "true,%d", pos)), null);
                    }
                }
            });
            builder.setNegativeButton(activity.getString(StringRes.CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel goes through cancel rather than dismiss so that, like the back
                    // button, it reaches the cancel listener and reports false.
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    if (callbackName != null && !callbackName.isEmpty()) {
                        webView.evaluateJavascript(callbackScript(callbackName, "false"), null);
                    }
                }
            });
            builder.create();
            builder.show();
        }
    }

    private void postHideModalLoading() {
        if (webView == null) return;
        webView.post(DialogBridge.this::dismissProgressDialog);
    }

    private void postPrompt(final int type, final String text, final String callbackName) {
        if (webView == null) return;
        webView.post(() -> showPromptDialog(type, text, callbackName));
    }

    private void postConfirm(final String message, final String callbackName) {
        if (webView == null) return;
        webView.post(() -> showConfirmDialog(message, callbackName));
    }

    private void postShowModalLoading(final String message, final boolean cancelable, final String callbackName) {
        if (webView == null) return;
        webView.post(() -> showProgressDialog(message, cancelable, callbackName));
    }

    private void notifyHideLoading() {
        if (activity != null && !activity.isFinishing()) {
            if (callback != null) callback.onHideLoading();
        }
    }

    private void showAlertDialog(final String message, final String callbackName) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(StringRes.TITLE_NOTICE));
            builder.setMessage(message);
            // OK is wired as the negative button and calls cancel, so OK and back both end in the
            // cancel listener, which calls the callback with no arguments.
            builder.setNegativeButton(activity.getString(StringRes.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    if (callbackName != null && !callbackName.isEmpty()) {
                        webView.evaluateJavascript(callbackScript(callbackName, ""), null);
                    }
                }
            });
            builder.create();
            builder.show();
        }
    }

    /**
     * Requests that carry arguments are ignored when data is null, while showLoading, hideLoading
     * and hideModalLoading need none; unknown function names do nothing.
     */
    @Override
    public void handle(String func, JSONObject data) {
        if ("toast".equals(func)) {
            if (data == null) return;
            final String message = data.optString("message");
            // A missing duration defaults to 0, which showToast maps to the short length.
            final int duration = data.optInt("duration", 0);
            postToast(message, duration);
        } else if ("alert".equals(func)) {
            if (data == null) return;
            final String message = data.optString("message");
            // A missing callback key yields an empty string, which every dialog treats as no
            // callback.
            final String callback = data.optString("callback");
            postAlert(message, callback);
        } else if ("confirm".equals(func)) {
            if (data == null) return;
            final String message = data.optString("message");
            final String callback = data.optString("callback");
            postConfirm(message, callback);
        } else if ("prompt".equals(func)) {
            if (data == null) return;
            // Type defaults to 1, the single-field prompt.
            final int type = data.optInt("type", 1);
            final String text = data.optString("text");
            final String callback = data.optString("callback");
            postPrompt(type, text, callback);
        } else if ("choose".equals(func)) {
            if (data == null) return;
            final String title = data.optString("title");
            final JSONArray items = data.optJSONArray("items");
            final String callback = data.optString("callback");
            postChoose(title, items, callback);
        } else if ("showLoading".equals(func)) {
            showLoading();
        } else if ("hideLoading".equals(func)) {
            hideLoading();
        } else if ("showModalLoading".equals(func)) {
            if (data == null) return;
            final String message = data.optString("message");
            // A missing cancelable reads as false, so no Cancel button is added.
            final boolean cancelable = data.optBoolean("cancelable");
            final String callback = data.optString("callback");
            postShowModalLoading(message, cancelable, callback);
        } else if ("hideModalLoading".equals(func)) {
            postHideModalLoading();
        }
    }

    /**
     * Always returns null: this handler answers nothing synchronously and reports results only
     * through the posted dialogs' callbacks.
     */
    @Override
    public String invoke(String func, JSONObject data) {
        return null;
    }
}
