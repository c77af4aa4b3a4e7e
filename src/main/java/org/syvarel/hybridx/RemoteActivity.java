/*
 * Shows a remote web page in a WebView under a configurable toolbar, with a JavaScript bridge
 * named HybridX and native handling for links, downloads, popup windows, full-screen video and
 * file choosers. onCreate builds the toolbar and WebView from page options inherited from
 * BaseActivity, then restores saved state, loads uri, or shows an error page. The bridge reports a
 * compression level and a pending capture Uri through HybridCallbacks. onActivityResult later
 * reads both to choose, by request code, whether ImageOptimizeTask, MediaInfoTask or the image
 * cropper runs before the bridge gets its reply. Same-origin http(s) links stay in this WebView,
 * and other schemes go to external apps.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.fonts.TextDrawable;
import org.syvarel.hybridx.views.HxWebView;
import org.syvarel.hybridx.views.imagecropper.CropImage;
import org.syvarel.hybridx.views.imagecropper.CropImageView;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 远程网页展示界面
 */
@SuppressLint("setJavaScriptEnabled")
public class RemoteActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

	/**
	 * Set in onCreate and nulled in onDestroy; onActivityResult and onSaveInstanceState check it
	 * for null, while the other callbacks assume it is set.
	 */
	private HxWebView webView;
	private ProgressBar progressBar;
	/**
	 * Shown during a load only when pageLoadingBarEnabled is set; both bars hide when progress
	 * reaches 100.
	 */
	private ProgressBar bottomProgressBar;
	// 内嵌全屏播放时的View
	private View customView = null;
	/**
	 * Pending WebView file-chooser callback, set in onShowFileChooser; the result for request 2000
	 * answers it once and clears it.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	private WebBridge jsBridge;

	/**
	 * Output Uri the bridge supplies through HybridCallbacks.onUriReady before a capture; request
	 * codes 2001 to 2003 read it, and a cancelled capture passes it to FileUtil.deleteUri.
	 */
	private Uri pendingUri = null;
	/**
	 * Level supplied by the bridge through onRequestStart and passed to every ImageOptimizeTask;
	 * it stays 1 until the bridge sets it.
	 */
	private int level = 1;

	/**
	 * 创建图标
	 */
	private TextDrawable createTextIcon(String text, int color, int fontSize) {
		// Draws one centred text glyph as a drawable, sized in sp so it follows the user's font
		// scale; the toolbar uses it for the refresh and close icons.
		TextDrawable icon = new TextDrawable(this);
		icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		icon.setTextColor(color);
		icon.setTextAlign(Layout.Alignment.ALIGN_CENTER);
		icon.setText(text);
		return icon;
	}

	/**
	 * 扫描指定文件，从而保证连接MediaStore之后在相册可以看到该文件
	 */
	private void scanMediaFile(Uri uri) {
		// From Android 7.0 (API 24) on, the method returns at once and does nothing; below that,
		// the media scanner is asked to index the Uri.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return;
		}
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		sendBroadcast(mediaScanIntent);
	}

	/**
	 * Fills the three %s slots in order: title into <title>, then message and reason into the
	 * body, e.g. ("未指定页面", "未指定要载入的页面", "") gives a body of "ERROR: 未指定要载入的页面。" and two line
	 * breaks.
	 */
	private void loadErrorPage(String title, String message, String reason) {
		String html = "<html><head><title>%s</title>";
		html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>";
		html += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\"/>";
		html += "</head>";
		html += "<body>ERROR: %s。<br><br>%s</body>";
		html += "</html>";
		html = String.format(html, title, message, reason);
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	/**
	 * 与所打开页面同源（协议、主机、端口相同）的链接在本界面载入，其他网站交给浏览器，其脚本接触不到HybridX桥接
	 */
	private void loadLink(String url) {
		// Origins match only when scheme, host and port all match. A URL without a port gives -1,
		// so a link that names port 443 counts as a different origin from a page that omits it. A
		// null uri becomes the text "null", which has no scheme or host, so every link then goes
		// out.
		Uri link = Uri.parse(url), page = Uri.parse(String.valueOf(uri));
		if (TextUtils.equals(link.getScheme(), page.getScheme()) && TextUtils.equals(link.getHost(), page.getHost())
			&& link.getPort() == page.getPort()) {
			webView.loadUrl(url);
			return;
		}
		// Cross-origin links go to whatever app handles ACTION_VIEW; if there is none, only a
		// toast appears and nothing loads.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, link));
		} catch (ActivityNotFoundException e) {
			showToast("未找到匹配的浏览器应用");
		}
	}

	/**
	 * 刷新标题
	 */
	private void updateTitle(String title) {
		// Title candidates that look like URLs or page file names are ignored, so the toolbar
		// keeps its earlier title rather than showing an address.
		if (title == null || title.startsWith("file://") || title.startsWith("http://")
			|| title.startsWith("https://") || title.endsWith(".html") || title.endsWith(".htm")) {
			return;
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setTitle(title);
	}

	/**
	 * Dispatches by request code. 2000 answers the file chooser, 2001 optimises a capture, and
	 * 2002 sends a capture to the cropper, whose result returns as 2005 and is then optimised.
	 * 2003 passes a capture to MediaInfoTask. 2007 and 2008 do the same two jobs for a list of
	 * picked media, and 2009 only reports success. Each failure path replies to the bridge with
	 * onResult(code, false, "", "").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("RemoteActivity", String.format("onActivityResult(%d, %d)", requestCode, resultCode));
		// parseResult gives null on cancel, and passing that null still completes the chooser, so
		// WebView can open another one later.
		if (requestCode == 2000) {
			if (filePathCallback != null) {
				Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
				filePathCallback.onReceiveValue(uris);
				filePathCallback = null;
			}
			return;
		}
		// Results that arrive after onDestroy are dropped, because by then the WebView is gone and
		// the bridge has been released.
		if (webView == null) {
			return;
		}
		if (requestCode == 2001) {
			// A cancelled or failed capture may leave the prepared output file behind, so it is
			// deleted before the bridge hears of the failure.
			if (resultCode != RESULT_OK || pendingUri == null) {
				FileUtil.deleteUri(this, pendingUri);
				jsBridge.onResult(requestCode, false, "", "");
				return;
			}
			scanMediaFile(pendingUri);
			// The task receives the stored level, the bridge and the request code, so it can reply
			// to the page once it has finished.
			new ImageOptimizeTask(this, jsBridge, level, requestCode).execute(pendingUri);
		} else if (requestCode == 2002) {
			if (resultCode != RESULT_OK || pendingUri == null) {
				FileUtil.deleteUri(this, pendingUri);
				jsBridge.onResult(requestCode, false, "", "");
				return;
			}
			scanMediaFile(pendingUri);
			// Rectangular crop with guidelines and a requested output of 400 by 400; the cropper's
			// result comes back to this method as request 2005.
			CropImage.activity(pendingUri)
				.setGuidelines(CropImageView.Guidelines.ON)
				.setCropShape(CropImageView.CropShape.RECTANGLE)
				.setRequestedSize(400, 400)
				.start(this, 2005);
		} else if (requestCode == 2003) {
			if (resultCode != RESULT_OK || pendingUri == null) {
				FileUtil.deleteUri(this, pendingUri);
				jsBridge.onResult(requestCode, false, "", "");
				return;
			}
			scanMediaFile(pendingUri);
			MediaInfoTask mediaInfoTask = new MediaInfoTask(this, jsBridge, requestCode);
			mediaInfoTask.execute(pendingUri);
		} else if (requestCode == 2004) {
		} else if (requestCode == 2005) {
			if (resultCode != RESULT_OK) {
				jsBridge.onResult(requestCode, false, "", "");
				return;
			}
			// The cropper writes a new Uri, so the cropped file, not pendingUri, is the one
			// scanned and optimised.
			Uri uri = CropImage.getActivityResult(data).getUri();
			scanMediaFile(uri);
			ImageOptimizeTask imageOptimizeTask = new ImageOptimizeTask(this, jsBridge, level, requestCode);
			imageOptimizeTask.execute(uri);
		} else if (requestCode == 2006) {
		} else if (requestCode == 2007) {
			if (resultCode != RESULT_OK) {
				jsBridge.onResult(requestCode, false, "", "");
				return;
			}
			// The picker returns its choices in the "selected-media-uris" list extra; a missing
			// list counts as failure.
			ArrayList<Uri> uris = data.getParcelableArrayListExtra("selected-media-uris");
			if (uris == null) {
				jsBridge.onResult(requestCode, false, "", "");
				return;
			}
			ImageOptimizeTask imageOptimizeTask = new ImageOptimizeTask(this, jsBridge, level, requestCode);
			// All picked Uris go to a single task, passed as one array.
			imageOptimizeTask.execute(uris.toArray(new Uri[0]));
		} else if (requestCode == 2008) {
			if (resultCode != RESULT_OK) {
				jsBridge.onResult(requestCode, false, "", "");
				return;
			}
			ArrayList<Uri> uris = data.getParcelableArrayListExtra("selected-media-uris");
			if (uris == null) {
				jsBridge.onResult(requestCode, false, "", "");
				return;
			}
			MediaInfoTask mediaInfoTask = new MediaInfoTask(this, jsBridge, requestCode);
			mediaInfoTask.execute(uris.toArray(new Uri[0]));
		} else if (requestCode == 2009) {
			// Only reports whether the launched screen returned RESULT_OK.
			jsBridge.onResult(requestCode, resultCode == RESULT_OK, "", "");
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and leaves the activity only when no history is
		// left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks this as a secondary page, which turns on the up arrow and home button below.
		isMainPage = false;

		setContentView(LayoutRes.ACTIVITY_REMOTE);
		// 创建并设置ActionBar为Toolbar样式
		Toolbar toolbar = this.findViewById(IdRes.TOOLBAR);
		if (toolbar != null) {
			// A colour of 0 is treated as not configured, so the theme's toolbar colour stays.
			if (topBarBackgroundColor != 0) {
				toolbar.setBackgroundColor(topBarBackgroundColor);
			}
			this.setSupportActionBar(toolbar);
		}
		// 设置ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(!isMainPage);
			actionBar.setHomeButtonEnabled(!isMainPage);
			if (title != null) {
				actionBar.setTitle(title);
			}
			if (subTitle != null) {
				actionBar.setSubtitle(subTitle);
			}
			// Any letter case of "hidden" hides the bar; any other value, or null, leaves it
			// shown.
			if ("hidden".equalsIgnoreCase(topBarVisibility)) {
				actionBar.hide();
			}
		}
		// 创建并初始化WebView
		webView = this.findViewById(IdRes.WEB_VIEW);
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		// Keeps the default user agent and appends " HybridX/Android", so servers and scripts can
		// detect this shell.
		webSettings.setUserAgentString(webSettings.getUserAgentString()+" HybridX/Android");
		Log.d("RemoteActivity", "onCreate: UA=" + webSettings.getUserAgentString());
		// 启用支持JavaScript
		webSettings.setJavaScriptEnabled(true);
		// Together with onCreateWindow, these send window.open and target=_blank requests to the
		// chrome client instead of loading them in place.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		// 允许网页使用缩放
		webSettings.setSupportZoom(true);
		// 启用原生的缩放，若不启用则无缩放效果
		webSettings.setBuiltInZoomControls(true);
		// 不显示webview缩放按钮
		webSettings.setDisplayZoomControls(false);
		// 不允许file://类型的页面跨域访问
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		// 设置webview自适应屏幕(没指定宽度的白屏)
		webSettings.setUseWideViewPort(true);
		// With the wide viewport, pages that set no width are zoomed out to fit the screen instead
		// of rendering blank or cut off.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		// 设置支持使用数据库
		webSettings.setDatabaseEnabled(true);
		// 设置Cache（缓存）
		webSettings.setAppCacheEnabled(true);
		// 文字缩放固定为100%
		webSettings.setTextZoom(100);
		// 允许文件访问
		webSettings.setAllowFileAccess(true);
		// 不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Compatibility mode lets an https page load some http subresources that the strict mode
		// would block.
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		CookieManager cookieManager = CookieManager.getInstance();
		// Third-party cookies are off by default for apps targeting Lollipop and later, so they
		// are enabled for this WebView.
		cookieManager.setAcceptThirdPartyCookies(webView, true);
		webView.requestFocusFromTouch();
		// The clients and the download listener are attached before the first load below, so the
		// first navigation already goes through them.
		webView.setWebViewClient(new RemoteWebViewClient());
		webView.setWebChromeClient(new HybridWebChromeClient());
		webView.setDownloadListener(new ExternalDownloadListener());
		RelativeLayout rootLayout = this.findViewById(IdRes.ROOT_LAYOUT);
		rootLayout.setBackgroundColor(pageBackgroundColor);
		webView.setBackgroundColor(pageBackgroundColor);
		// 创建JS桥接对象
		jsBridge = new WebBridge(this, webView, new HybridCallbacks());
		// Exposed to page scripts as window.HybridX; it is added before any page loads, so
		// restored pages can reach it too.
		webView.addJavascriptInterface(jsBridge, "HybridX");
		progressBar = this.findViewById(IdRes.PROGRESS_BAR);
		bottomProgressBar = this.findViewById(IdRes.BOTTOM_PROGRESS_BAR);
		// Unlike the toolbar checks, only the exact lowercase "hidden" turns scroll bars off here.
		if ("hidden".equals(pageScrollBarVisibility)) {
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
		} else {
			webView.setVerticalScrollBarEnabled(true);
			webView.setHorizontalScrollBarEnabled(true);
		}
		// On recreation the saved history is restored instead of reloading uri; a null or empty
		// uri shows the error page.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else if (uri != null && !uri.isEmpty()) {
			webView.loadUrl(uri);
		} else {
			loadErrorPage("未指定页面", "未指定要载入的页面", "");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Resolves the theme's top-bar foreground attribute to a colour, so the glyph icons match
		// the toolbar text.
		TypedValue colorValue = new TypedValue();
		getTheme().resolveAttribute(ResourceIds.TOP_BAR_FOREGROUND, colorValue, true);
		int color = getResources().getColor(colorValue.resourceId);
		// 刷新
		if (!"hidden".equalsIgnoreCase(topBarRefreshVisibility)) {
			// The negative ids -2 and -1 stay clear of android.R.id.home and are matched in
			// onOptionsItemSelected; orders 0 and 1 place refresh before close.
			MenuItem btnRefresh = menu.add(0, -2, 0, "刷新");
			btnRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			btnRefresh.setIcon(createTextIcon("\u27F3", color, 24));
		}
		// 关闭
		if (!"hidden".equalsIgnoreCase(topBarCloseVisibility)) {
			MenuItem btnClose = menu.add(0, -1, 1, "关闭");
			btnClose.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			btnClose.setIcon(createTextIcon("\u2715", color, 18));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The WebView is detached from its parent before destroy. The field is then nulled so
		// later results and state saves see it gone, and the bridge is released after the WebView.
		RelativeLayout rootLayout = this.findViewById(IdRes.ROOT_LAYOUT);
		rootLayout.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
		webView = null;
		jsBridge.release();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The up arrow acts like back: history first, then the activity closes.
		if (itemId == android.R.id.home) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
		} else if (itemId == -1) {
			finish();
		} else if (itemId == -2) {
			// Stopping first drops any load still in progress before the page reloads.
			webView.stopLoading();
			webView.reload();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// The settings screen is offered only when a permission was permanently denied; a plain
		// denial does nothing here.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions passes the outcome on to this activity's onPermissionsGranted or
		// onPermissionsDenied.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		int grant = 0, deny = 0;
		// 统计授权成功与失败的数量
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_GRANTED) {
				grant++;
			} else {
				deny++;
			}
		}
		String text = "授权成功：" + grant + " 失败：" + deny;
		Log.d("RemoteActivity", text);
		// Success needs at least one grant and no denial; an empty result array, as after an
		// interrupted request, counts as failure.
		showToast(grant > 0 && deny == 0 ? "授权成功" : "授权失败");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Stores the WebView's history in the bundle that onCreate passes to restoreState.
			webView.saveState(outState);
		}
	}

	@Override
	protected void onStop() {
		// When pageStopLoadingEnabled is set, leaving the screen halts any load in progress.
		if (pageStopLoadingEnabled) {
			webView.stopLoading();
		}
		super.onStop();
	}

	private class ExternalDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// Nothing is downloaded here; the URL goes to any app that handles ACTION_VIEW for it,
			// and the mimetype is used only in the toast.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				showToast("未找到匹配的应用以打开文件类型：" + mimetype);
			}
		}
	}

	private class HybridCallbacks implements WebBridge.MediaPickerCallback {
		@Override
		public void onRequestStart(int level) {
			// Saved for the ImageOptimizeTask that onActivityResult starts later.
			RemoteActivity.this.level = level;
		}

		@Override
		public void onUriReady(Uri uri) {
			// Kept so onActivityResult can scan, optimise, crop or delete the file once the
			// capture returns.
			pendingUri = uri;
		}
	}

	private class HybridWebChromeClient extends WebChromeClient {
		/**
		 * Callback of the view currently shown by onShowCustomView; onHideCustomView tells it the
		 * view was removed.
		 */
		private CustomViewCallback videoViewCallback = null;

		@Override
		public void onCloseWindow(WebView view) {
			Log.d("RemoteActivity", "HybridWebChromeClient.onCloseWindow()");
			// A page closing its window moves the main WebView back one step when it can;
			// otherwise nothing happens.
			if (webView.canGoBack()) {
				webView.goBack();
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// A temporary WebView, never added to the layout, serves only to catch the new
			// window's first URL. That URL goes through loadLink, and the temporary view is
			// destroyed. Returning true after sendToTarget tells WebView the window was created.
			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			final WebView newWebView = new WebView(view.getContext());
			newWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					handler.cancel();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.d("RemoteActivity", "RemoteWebChromeClient.onCreateWindow() ==> shouldOverrideUrlLoading() url=" + url);
					loadLink(url);
					newWebView.destroy();
					return true;
				}
			});
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onHideCustomView() {
			if (customView == null) {
				return;
			}
			// Undoes onShowCustomView: the video view's parent gets the WebView back at index 0,
			// the callback is told, and full-screen mode ends.
			ViewGroup parent = (ViewGroup) customView.getParent();
			parent.removeView(customView);
			customView = null;
			parent.addView(webView, 0);
			videoViewCallback.onCustomViewHidden();
			setFullscreen(false);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Returning false leaves alert, confirm and prompt to WebView's default handling.
			return false;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return false;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			return false;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// At 100 both bars hide; below that the top bar shows the percentage, and the bottom
			// bar shows only when pageLoadingBarEnabled is set.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
				bottomProgressBar.setVisibility(View.GONE);
			} else {
				if (progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
				bottomProgressBar.setVisibility(pageLoadingBarEnabled ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			updateTitle(title);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second full-screen request while one view is showing is refused at once by telling
			// its callback the view was hidden.
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// 内嵌全屏播放时总是采用黑色背景
			view.setBackgroundColor(Color.BLACK);
			// The video view takes the WebView's place in its parent until onHideCustomView swaps
			// them back.
			ViewGroup parent = (ViewGroup) RemoteActivity.this.webView.getParent();
			parent.removeView(webView);
			parent.addView(view);
			customView = view;
			videoViewCallback = callback;
			setFullscreen(true);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			// Kept until the result for request 2000 arrives. If no app can pick files, it is
			// cleared and false is returned, so WebView treats the chooser as not shown.
			RemoteActivity.this.filePathCallback = filePathCallback;
			Intent intent = fileChooserParams.createIntent();
			try {
				startActivityForResult(intent, 2000);
				return true;
			} catch (ActivityNotFoundException e) {
				RemoteActivity.this.filePathCallback = null;
				return false;
			}
		}
	}

	private class RemoteWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// When zoom is disabled, each finished page gets a viewport meta tag appended to its
			// head that fixes the scale at 1.0 and forbids user scaling.
			if (pageZoomDisabled) {
				String js = "javascript:(function(){";
				js += "var e=document.createElement('meta');";
				js += "e.name='viewport';";
				js += "e.content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,minimum-scale=1.0,user-scalable=no,viewport-fit=cover\";";
				js += "document.getElementsByTagName('head')[0].appendChild(e);";
				js += "})()";
				view.evaluateJavascript(js, null);
			}
			// The title is read again after the load finishes, which covers pages whose title came
			// late or not through onReceivedTitle.
			String pageTitle = view.getTitle();
			updateTitle(pageTitle);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Errors are only shown as a "code: description" toast; no error page is loaded.
			String text = errorCode + ": " + description;
			showToast(text);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the request rather than proceeding.
			handler.cancel();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			WebResourceResponse response = null;
			String urlString = request.getUrl().toString();
			Log.d("RemoteActivity", "shouldInterceptRequest: " + urlString);
			// Only when certificate checking is on does the app's WebRequestListener get to answer
			// the request. A null answer, or no listener, falls back to the default handling.
			if (HybridX.sharedInstance().isCheckSSLCertificate()) {
				WebRequestListener listener = HybridX.sharedInstance().getListener();
				if (listener != null) {
					response = listener.shouldInterceptRequest(view.getContext(), request);
				}
			}
			if (response == null) {
				response = super.shouldInterceptRequest(view, request);
			}
			return response;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// Returning true means the URL was handled here. http and https go through loadLink,
			// and tel, sms, mailto, geo and weixin open external apps. When no app exists, a toast
			// shows but the method still returns true below, so the page does not navigate.
			// Unmatched schemes return false and WebView loads them itself.
			Uri uri = Uri.parse(urlString);
			String scheme = uri.getScheme();
			if ("http".equals(scheme) || "https".equals(scheme)) {
				loadLink(urlString);
			} else if ("tel".equals(scheme)) {
				// 拨打电话
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(urlString));
				try {
					startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					showToast("未找到匹配的拨号应用");
				}
			} else if ("sms".equals(scheme)) {
				// 短信
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(urlString));
				try {
					startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					showToast("未找到匹配的短信应用");
				}
			} else if ("mailto".equals(scheme)) {
				// 发送邮件
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(urlString));
				try {
					startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					showToast("未找到匹配的电子邮件应用");
				}
			} else if ("geo".equals(scheme)) {
				// 地图
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlString));
				try {
					startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					showToast("未找到匹配的地图应用");
				}
			} else if ("weixin".equals(scheme)) {
				// 微信
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlString));
				try {
					startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					showToast("未找到匹配的地图应用");
				}
			} else if (urlString.startsWith("alipays:") || urlString.startsWith("alipay")) {
				try {
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse(urlString)));
				} catch (Exception e) {
					new AlertDialog.Builder(RemoteActivity.this)
							.setMessage("未检测到支付宝客户端，请安装后重试")
							.setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Uri alipayUrl = Uri.parse("https://d.alipay.com");
									startActivity(new Intent("android.intent.action.VIEW", alipayUrl));
								}
							}).setNegativeButton("取消", null).show();
				}
				return true;
			} else {
				return false;
			}
			// 链接已自行处理
			return true;
		}
	}
}
