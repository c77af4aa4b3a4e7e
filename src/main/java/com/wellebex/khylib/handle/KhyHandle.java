/*
 * Connects the account-opening WebView with its host Activity through one shared Handler. The host
 * first supplies the activity, layout, WebView and URL, then sends negative message codes. These
 * codes swap a loading view for the WebView, show error dialogs, or store cookies and reload the
 * page. The JavaScript helpers post their WebView calls to the static instance rather than to
 * this, so those calls run on that handler's thread, and getKhyHandle must have created the
 * instance first. Every field is public and the instance is static, so all callers share one
 * WebView, URL and pair of loading flags.
 */
package com.wellebex.khylib.handle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wellebex.khylib.utils.EncodingUtils;
import com.wellebex.khylib.utils.StringUitl;
import com.wellebex.khylib.utils.WriteLogFile;
import com.wellebex.khylib.view.LLoading;

import org.json.JSONObject;

@SuppressWarnings({"unused", "SameParameterValue", "ConstantConditions"})
public class KhyHandle extends Handler {

	public static KhyHandle instance;

	public Activity activity;

	/**
	 * 开户的webview
	 */
	public WebView webView;

	// Set by message -101; together with loadingShown it decides whether message -100 puts the
	// WebView or the loading view into the layout.
	public boolean pageLoaded = false;

	public boolean loadingShown = false;

	public RelativeLayout layout;

	/**
	 * android 的通道号
	 */
	public String channel;
	/**
	 * android 的app版本号
	 */
	public String appVersion;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	// Creates the instance on the first call and returns the same object afterwards; as a
	// no-argument Handler it binds to the Looper of the thread making that first call, where every
	// later message and posted script runs.
	public static KhyHandle getKhyHandle() {
		return instance == null ? instance = new KhyHandle() : instance;
	}

	public String url;

	/**
	 * 设置WebView
	 *
	 * @param url 请求的URL
	 */
	public void setWebView(WebView webView, String url) {
		this.webView = webView;
		// Both flags restart at false for a new page, so the next -100 shows the loading view
		// until -101 reports the load.
		pageLoaded = false;
		loadingShown = false;
		this.url = url;
	}

	public void setLayout(RelativeLayout layout) {
		this.layout = layout;
	}

	/**
	 * 设置渠道号
	 * @param channel 渠道号
	 */
	public void setChannel(String channel){
		this.channel=channel;
	}
	/**
	 * 设置APP版本号
	 * @param appVersion APP版本号
	 */
	public void setAppVersion(String appVersion){
		this.appVersion=appVersion;
	}
	/**
	 * 获取android的通道号
	 * @return android的通道号
	 */
	public String getChannel() {
		return this.channel;
	}

	/**
	 * 获取android的应用版本号
	 * @return android的应用版本号
	 */
	public String getAppVersion() {
		return this.appVersion;
	}

	/**
	 * https 的SSL证书校验
	 * @param sslErrorHandler handler
	 */
	public void setSslErrorHandler(SslErrorHandler sslErrorHandler){
	}

	/**
	 * 调用js方法
	 *
	 * @param jsFunc js方法体
	 */
	@SuppressWarnings("unchecked")
	public void callJSFunc(String jsFunc) {
		// Turns the script into a javascript: URL, e.g. "alert(1)" becomes "javascript:alert(1)",
		// which loadUrl runs in the current page.
		final StringBuffer script = new StringBuffer("javascript:");
		script.append(jsFunc);
		instance.post(new Runnable() {
			@Override
			public void run() {
				try {
					webView.loadUrl(script.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 调用js方法
	 *
	 * @param jsFunc js方法体
	 */
	public void callJsByEvaluate(final String jsFunc) {
		instance.post(new Runnable() {
			@Override
			public void run() {
				try {
					webView.evaluateJavascript(jsFunc, null);
				} catch (Exception e) {
					// If evaluateJavascript throws, the same script is retried through
					// callPostJSFunc.
					callPostJSFunc(jsFunc);
				}
			}
		});
	}

	/**
	 * 调用js方法
	 *
	 * @param jsFunc js方法体
	 */
	public void callJsonJSFunc(final String jsFunc, final JSONObject json) {
		instance.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Calls the function with the fixed first argument '81' and the JSON text
					// second, e.g. jsFunc "cb" with {"a":1} gives javascript:cb('81',{"a":1}).
					webView.loadUrl("javascript:" + jsFunc + "('81'," + json + ")");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 调用js
	 *
	 * @param jsFunc
	 */
	public void callPostJSFunc(String jsFunc) {
		final StringBuffer script = new StringBuffer("javascript:");
		script.append(jsFunc);
		instance.post(new Runnable() {
			@Override
			public void run() {
				try {
					webView.postUrl(script.toString(), EncodingUtils.getBytes("", "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Runs at once on the calling thread, before the posted postUrl above has had a chance to
		// run.
		webView.clearHistory();
	}

	@Override
	public void handleMessage(Message msg) {
		AlertDialog.Builder builder;
		switch (msg.what) {
			case -101://页面加载完成
				Log.d("handle", "页面加载完成");
				pageLoaded = true;
				// If the loading view is already up, -100 is sent to replace it; otherwise a later
				// -100 finds pageLoaded set and shows the WebView directly.
				if (loadingShown) {
					sendEmptyMessage(-100);
				}
				break;
			case -100://显示WebView或加载中页面
				// The layout holds one child at a time: the WebView once loaded, otherwise a
				// loading view sized to the full display.
				layout.removeAllViews();
				if (pageLoaded) {
					layout.addView(webView);
					loadingShown = false;
					break;
				}
				WindowManager wm = activity.getWindowManager();
				int width = wm.getDefaultDisplay().getWidth();
				int height = wm.getDefaultDisplay().getHeight();
				View loadingView = new LLoading(activity, width, height);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				loadingView.setLayoutParams(params);
				layout.addView(loadingView);
				loadingShown = true;
				break;
			case -102://页面加载失败
				// The dialog's only button finishes the activity, so a failed load ends the
				// screen.
				builder = new AlertDialog.Builder(activity);
				builder.setMessage("页面加载错误，请检查网络重试");
				builder.setTitle("提示");
				builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				});

				builder.create().show();
				break;
			case -104://本地存储cookies
				String cookie;
				// Before Lollipop, CookieSyncManager has to be created before its getInstance is
				// used for the sync further down.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					CookieSyncManager.createInstance(activity);
				}
				CookieManager cookieManager = CookieManager.getInstance();
				cookie = msg.getData().getString("cookies");
				// A blank cookie is only logged; the steps below still run with it.
				if (StringUitl.isBlank(cookie)) {
					WriteLogFile.witeLog("cookies为空");
				}
				// Cookies are stored against the URL without its query, e.g. "host/open?x=1" gives
				// "host/open"; this.url must be non-null here.
				String url=this.url.split("\\?")[0];
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					cookieManager.setAcceptThirdPartyCookies(webView,true);
				}
				cookieManager.setAcceptCookie(true);
				cookieManager.removeAllCookie();
				cookieManager.setCookie(url, cookie);
				// Persists the cookie before reloading: sync on older versions, flush on Lollipop
				// and later.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					CookieSyncManager.getInstance().sync();
				} else {
					CookieManager.getInstance().flush();
				}
				// Reloads the full URL, query included, after the cookie has been written.
				webView.loadUrl(this.url);
				break;
			case -103://页面加载
				if (webView != null) {
					webView.getUrl();
				}
				break;
			case -105://证书错误
				// As with -102, the dialog's one button finishes the activity.
				builder = new AlertDialog.Builder(activity);
				builder.setMessage("服务器证书错误或已过期，请联系开户机构确认，是否忽略此问题继续开户（建议咨询开户机构意见）？");
				builder.setTitle("警告");
				builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				});
				builder.create().show();
				break;

			default:
				break;
		}
	}

}
