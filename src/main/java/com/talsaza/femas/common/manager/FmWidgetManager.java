/*
 * Shows UI feedback from any thread: confirm and alert dialogs, toasts, a shared loading dialog
 * and system notifications. Dialog and toast entries drop calls with a null or finishing activity,
 * then hop to the UI thread via runOnUiThread or a main-looper Handler before building the widget.
 * Toasts pass through showThrottledToast, which remembers only the last message's hash and time to
 * suppress repeats within two seconds. showLoading and hideLoading share the weakly held
 * dialogRef, so hideLoading only dismisses the last dialog shown, and only while it is still
 * reachable.
 */
package com.talsaza.femas.common.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.dialog.FmConfirmDialog;

import java.lang.ref.WeakReference;

import core.Layout;
import app.resource.StringRes;
import core.Style;

public class FmWidgetManager {

    /**
     * Held weakly so this static field does not keep the dialog, and its activity, reachable;
     * get() may return null later, which showLoadingDialog and hideLoading both handle.
     */
    private static WeakReference<AlertDialog> dialogRef;

    /**
     * Receives true for the positive button and false for the negative button.
     */
    public interface IConfirmCallback {
        void callBack(boolean isConfirm);
    }

    /**
     * 弹出确认信息
     * @param activity 页面
     * @param title 标题
     * @param message 内容
     * @param callback 回调
     */
    public static void confirm(final Activity activity, final String title, final String message, final IConfirmCallback callback) {

        if (null == activity || activity.isFinishing()) {
            return;
        }
        // A null or empty title becomes "" before reaching the dialog; the message is passed on
        // unchanged, even when null.
        final String confirmTitle = FmStringUtil.isNullOrEmpty(title) ? "" : title;

        // The finishing check runs before posting and is not repeated when the posted lambda runs.
        activity.runOnUiThread(() -> showConfirmDialog(activity, confirmTitle, message, callback));
    }

    /**
     * 弹出提示框
     * @param activity 页面
     * @param message 信息
     */
    public static void alert(final Activity activity, final String message) {

        if (null == activity || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(() -> showAlertDialog(activity, message));
    }

    /**
     * 弹出toast
     * @param context 当前上下文
     * @param message 显示信息 居中 0 s
     */
    public static void toast(final Context context, final String message) {
        toast(context, message, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * 弹出toast
     * @param activity 当前页面
     * @param message 显示信息 居中 0 s
     */
    public static void toast(final Activity activity, final String message) {
        // Resolves to the Context overload, which sees the Activity and checks isFinishing there.
        toast(activity, message, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * 弹出toast
     * @param context 当前上下文
     * @param message 显示信息
     * @param duration 持续时长
     * @param gravity 重力位置
     */
    public static void toast(final Context context, final String message, final int duration, final int gravity) {

        // A null context or a null or empty message shows nothing.
        if (null == context || TextUtils.isEmpty(message)) {
            return;
        }

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return;
            }
            // Even for an activity the toast is built with the application context, after the hop
            // to the UI thread.
            activity.runOnUiThread(() -> showToastOnAppContext(context, message, duration, gravity));
        } else if (FmSystemInfoUtil.isMainThread()) {
            showThrottledToast(context.getApplicationContext(), message, duration, gravity);
        } else {
            // 非主线程交给主线程显示
            new Handler(Looper.getMainLooper()).post(
                    () -> showThrottledToast(context.getApplicationContext(), message, duration, gravity));
        }
    }

    private static void showConfirmDialog(Activity activity, String title, String content, final IConfirmCallback callback) {

        // Both button labels are passed as null; each listener dismisses the dialog before
        // reporting the choice.
        new FmConfirmDialog.Builder<>(activity).setTitle(title).setContent(content)
                .setPositiveButton(null,
                        (dialog, which) -> onConfirmPositive(callback, dialog, which))
                .setNegativeButton(null,
                        (dialog, which) -> onConfirmNegative(callback, dialog, which)).build().show();
    }

    /**
     * Dismisses first, then reports false; a null callback only closes the dialog.
     */
    private static void onConfirmNegative(IConfirmCallback callback, DialogInterface dialog, int which) {

        dialog.dismiss();
        if (null != callback) {
            callback.callBack(false);
        }
    }

    /**
     * Same as onConfirmNegative but reports true.
     */
    private static void onConfirmPositive(IConfirmCallback callback, DialogInterface dialog, int which) {

        dialog.dismiss();
        if (null != callback) {
            callback.callBack(true);
        }
    }

    private static void showAlertDialog(Activity activity, String message) {

        // Single-button dialog: the positive button is hidden and the negative button, labelled
        // from StringRes.alertButton, is given no listener here.
        new FmConfirmDialog.Builder<>(activity).setTitle(activity.getString(StringRes.alertTitle)).setContent(message)
                .setNegativeButton(activity.getString(StringRes.alertButton)).setPositiveButtonVisibility(View.GONE).build().show();
    }

    private static void showToastOnAppContext(Context context, String message, int duration, int gravity) {
        showThrottledToast(context.getApplicationContext(), message, duration, gravity);
    }

    /** 存放Toast信息显示时间记录 Key:文本信息的哈希值 Value:显示时间 */
    private static final SparseArray<Long> toastTimes = new SparseArray<Long>(1);

    /**
     * 用以显示Toast信息，相同信息2秒内不重复显示
     * @param context 上下文
     * @param message 消息内容
     * @param duration 持续时长
     * @param gravity 显示位置，gravity
     */
    private static void showThrottledToast(Context context, String message, int duration, int gravity) {

        // Messages are keyed by hashCode, so two different texts with equal hashes count as a
        // repeat.
        final int key = message.hashCode();
        final long currentTime = System.currentTimeMillis();
        final Long lastTime = toastTimes.get(key);

        // Example: "Saved" shown at 10000 ms; another "Saved" at 11500 is dropped (1500 < 2000),
        // one at 12000 is shown. A different message in between replaces the record, so "Saved"
        // could then show again at once.
        if (lastTime == null || currentTime - lastTime >= 2000) {
            Toast toast = Toast.makeText(context, message, duration);
            // 顶部显示时取偏移量的绝对值，非顶部、底部显示时不偏移
            int yoffset = toast.getYOffset();
            // TOP uses the absolute default offset, BOTTOM keeps the default, any other gravity
            // such as CENTER gets 0. Example: a default of -64 gives 64 for TOP and 0 for CENTER.
            yoffset = Gravity.TOP == gravity ? Math.abs(yoffset) : yoffset;
            yoffset = Gravity.TOP == gravity || Gravity.BOTTOM == gravity ? yoffset : 0;
            toast.setGravity(gravity, 0, yoffset);
            toast.show();

            // 只保留最近一条信息的显示时间
            toastTimes.clear();
            toastTimes.put(key, currentTime);
        }
    }

    /**
     * 显示加载层
     * @param activity 当前页面
     */
    public static void showLoading(final Activity activity) {

        if (null == activity || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> showLoadingDialog(activity));
    }

    /**
     * 显示加载层
     * @param context 上下文
     */
    private static void showLoadingDialog(Activity context) {

        // First call creates the dialog; later calls reuse it unless it was collected or its owner
        // activity differs from the caller.
        if (null == dialogRef) {
            dialogRef = new WeakReference<>(createLoadingDialog(context));
        }
        AlertDialog dialog = dialogRef.get();
        // 活动变化时，重置dialog
        if (null != dialog && context != dialog.getOwnerActivity()) {
            dialog.dismiss();
            dialog = null;
        }
        if (null == dialog) {
            dialog = createLoadingDialog(context);
            dialogRef = new WeakReference<>(dialog);
        }
        // Overrides the non-cancelable setting from createLoadingDialog, so the back key can close
        // the dialog.
        dialog.setCancelable(true);
        // 点击外面不消失
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 创建加载层
     * @param context 上下文
     * @return 层
     */
    private static AlertDialog createLoadingDialog(Context context) {

        // Builds a fresh dialog on each call; showLoadingDialog decides when one is needed and
        // keeps it in dialogRef.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, Style.loadingDialog);
        dialogBuilder.setView(Layout.loading);

        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }

    /**
     * 关闭加载层
     */
    public static void hideLoading() {
        // Dismisses without clearing dialogRef, so the next showLoading on the same activity
        // reuses the dialog.
        if (null != dialogRef) {
            AlertDialog dialog = dialogRef.get();
            if (null != dialog) {
                dialog.dismiss();
            }
        }
    }

    /**
     * 显示系统通知
     * @param context
     * @param title
     * @param text
     */
    public static void showNotification(Context context, String title, String text) {
        showNotification(context, title, text, null);
    }

    /**
     * 显示系统通知
     * @param context
     * @param title
     * @param text
     * @param intent
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void showNotification(Context context, String title, String text, Intent intent) {
        // 为Notification指定一个PendingIntent，当用户点击该Notification时系统会自动触发该PendingIntent对应的Intent
        Context appContext = context.getApplicationContext();

        // The id defaults to the current time cast to int, so separate calls normally post
        // separate notifications instead of replacing one.
        long time = System.currentTimeMillis();
        int msgId = (int) time;
        PendingIntent pi = null;

        if (intent != null) {
            // A "msgId" extra overrides that id and is also the PendingIntent request code;
            // reusing a msgId replaces the earlier notification and, with FLAG_UPDATE_CURRENT,
            // updates the pending intent's extras.
            msgId = intent.getIntExtra("msgId", msgId);
            pi = PendingIntent.getActivity(appContext, msgId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Notification.Builder builder = null;
        Notification notification;
        NotificationManager mNM = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = appContext.getResources();
        String packageName = appContext.getPackageName();
        // Icons are looked up by resource name, launcher mipmap first, then the transparent
        // drawable; getIdentifier returns 0 when not found.
        int iconId = res.getIdentifier("ic_launcher", "mipmap", packageName);
        if (iconId == 0) {
            iconId = res.getIdentifier("fm_bg_transparent", "drawable", packageName);
        }
        // 无可用图标时不显示通知
        if (0 == iconId) {
            return;
        }
        // From Android O a channel is required; the package name serves as channel id, and the
        // channel is created before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = appContext.getPackageName();
            builder = new Notification.Builder(appContext, channelId).setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            notification = builder.build();

            NotificationChannel notificationChannel = new NotificationChannel(channelId, "消息通知", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            mNM.createNotificationChannel(notificationChannel);
        } else {
            // Without channels, vibration, sound and high priority go on the notification itself;
            // DEFAULT_ALL also requests default sound, vibration and lights.
            Notification.Builder nBuilder = new Notification.Builder(appContext);
            nBuilder.setVibrate(new long[]{300, 300, 300, 300});
            nBuilder.setSound(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
            nBuilder.setPriority(Notification.PRIORITY_HIGH);
            nBuilder.setDefaults(Notification.DEFAULT_ALL);
            nBuilder.setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            notification = nBuilder.build();
        }
        // Posting with an existing msgId replaces that notification.
        mNM.notify(msgId, notification);
    }
}
