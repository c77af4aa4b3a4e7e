/*
 * Base screen for pages described by a "uri" and a JSON "options" intent extra, turning those
 * settings into theme, bar colors, orientation and system UI flags. onCreate fills the protected
 * fields from options first, then fills still-unset fields from application and activity manifest
 * meta-data. Only after that does it apply theme, bar colors, orientation, fullscreen and system
 * UI, in that order. A stopped flag is set from saving state or stopping until the next start or
 * resume, and back presses and key events are swallowed while it is set. Subclasses read the
 * fields and may override mapBarColor.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SourceLockedOrientationActivity")
public class BaseActivity extends AppCompatActivity {
  /**
   * Strings read from options with optString become "" rather than null when the key is absent,
   * which is why the manifest fallbacks test for both null and empty.
   */
  protected String uri = null;
  protected String options = null;
  protected String title = null;
  protected String subTitle = null;
  protected String topBarVisibility = null;
  protected String statusBarVisibility = null;
  protected String topBarForegroundStyle = null;
  /**
   * A color of 0 means unset: only then does onCreate consult the manifest, and the bars fall back
   * to black.
   */
  protected int topBarBackgroundColor = 0;
  protected int naviBarBackgroundColor = 0;
  /**
   * Code for applyOrientation: 1 portrait, 2 landscape, 3 unspecified; 0 and any other value leave
   * the requested orientation untouched.
   */
  protected int orientations = 0;
  protected boolean isMainPage = false;
  protected boolean isFullscreen = false;
  protected int pageBackgroundColor = 0;
  protected boolean pageRefreshEnabled = false;
  protected boolean pageLoadMoreEnabled = false;
  protected boolean pageLoadingBarEnabled = false;
  protected boolean pageZoomDisabled = false;
  protected boolean pageStopLoadingEnabled = true;
  protected String pageScrollBarVisibility = null;
  protected String topBarRefreshVisibility = null;
  protected String topBarCloseVisibility = null;
  /**
   * True from onSaveInstanceState or onStop until the next onCreate, onStart or onResume; while it
   * is true, onBackPressed and onKeyDown do not reach the superclass.
   */
  private boolean stopped = false;

  /**
   * Applied to status-bar colors only; the base returns the color unchanged, and navigation-bar
   * colors are set without it.
   */
  protected int mapBarColor(int color) {
    return color;
  }

  protected void applySystemUi() {
    // Returning early in fullscreen keeps the immersive flags from setFullscreen, because
    // setSystemUiVisibility below replaces the whole flag set.
    if (isFullscreen) {
      return;
    }

    Window window = this.getWindow();
    // Apply Top TopBar Style
    int systemUiVisibility = 0;
    // With the top bar hidden, an explicit "visible" status bar keeps the bar color; otherwise the
    // bar turns transparent and LAYOUT_FULLSCREEN lets content draw beneath it. A shown top bar
    // always gets the mapped color.
    if ("hidden".equalsIgnoreCase(topBarVisibility)) {
      if (statusBarVisibility != null && !statusBarVisibility.isEmpty() &&
        statusBarVisibility.equalsIgnoreCase("visible")) {
        window.setStatusBarColor(mapBarColor(topBarBackgroundColor));
      } else {
        window.setStatusBarColor(Color.TRANSPARENT);
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      }
    } else {
      window.setStatusBarColor(mapBarColor(topBarBackgroundColor));
    }
    // dark时状态条使用深色前景；其他情况下使用浅色前景。
    if ("dark".equalsIgnoreCase(topBarForegroundStyle)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      }
      if (naviBarBackgroundColor == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      }
    } else {
      // Non-dark styles keep the default light icons and only add LAYOUT_STABLE.
      systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
      if (naviBarBackgroundColor == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      }
    }
    window.getDecorView().setSystemUiVisibility(systemUiVisibility);
  }

  protected void showToast(String text) {
    Context context = this;
    Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
    // Places the toast at the screen center instead of its default position.
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  protected void setFullscreen(boolean fullscreen) {
    this.isFullscreen = fullscreen;
    // Turning fullscreen on hides the status and navigation bars in sticky immersive mode; turning
    // it off rebuilds the flags from the bar settings through applySystemUi.
    if (fullscreen) {
      View view = this.getWindow().getDecorView();
      view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    } else {
      applySystemUi();
    }
  }

  protected void applyOrientation(int orientation) {
    // 0是Auto。
    if (orientation == 1) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else if (orientation == 2) {
      // Landscape also enters immersive mode and sets FLAG_FULLSCREEN on the window, whatever
      // isFullscreen holds.
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      View decorView = this.getWindow().getDecorView();
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else if (orientation == 3) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

  @Override
  public void onBackPressed() {
    // While stopped, the back press is dropped instead of reaching the superclass.
    if (!stopped) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(BaseActivity.class.getSimpleName(), "onCreate()");
    this.stopped = false;
    // Get uri and options from intent
    Intent intent = this.getIntent();
    this.uri = intent.getStringExtra("uri");
    this.options = intent.getStringExtra("options");
    // MainPage从AndroidManifest.xml中得到，详见后面。
    if (this.uri == null && this.options == null) {
      this.isMainPage = true;
    }
    // 从options中提取相关参数
    if (options != null && !options.isEmpty()) {
      try {
        // Malformed options are logged, and fields assigned before the failing call keep their new
        // values; the manifest fallbacks below still run.
        JSONObject jsonObject = new JSONObject(this.options);
        this.title = jsonObject.optString("title");
        this.subTitle = jsonObject.optString("subTitle");
        this.topBarVisibility = jsonObject.optString("topBarVisibility");
        this.statusBarVisibility = jsonObject.optString("statusBarVisibility");
        // The topBarItem key wins, the older visibility key is the fallback, and with both absent
        // the field becomes "".
        this.topBarRefreshVisibility = jsonObject.optString("topBarItemRefreshVisible",
          jsonObject.optString("topBarRefreshVisibility"));
        this.topBarCloseVisibility = jsonObject.optString("topBarItemCloseVisible",
          jsonObject.optString("topBarCloseVisibility"));
        this.topBarForegroundStyle = jsonObject.optString("topBarForegroundStyle");
        // A 0 result from parseColor, for whatever input, leaves the color to the manifest
        // fallback.
        this.topBarBackgroundColor = ColorUtil.parseColor(
          jsonObject.optString("topBarBackgroundColor"));
        this.naviBarBackgroundColor = ColorUtil.parseColor(
          jsonObject.optString("naviBarBackgroundColor"));
        // 0: Auto
        // 1: Portrait
        // 2: Landscape
        // 3: Unspecified
        this.orientations = jsonObject.optInt("orientations", 0);
        // 是否是主页…
        this.isMainPage = jsonObject.optBoolean("isMainPage", false);
        // Page
        this.isFullscreen = jsonObject.optBoolean("isFullscreen", false);
        this.pageBackgroundColor = ColorUtil.parseColor(
          jsonObject.optString("pageBackgroundColor"));
        this.pageRefreshEnabled = jsonObject.optBoolean("pageRefreshEnabled", false);
        this.pageLoadMoreEnabled = jsonObject.optBoolean("pageLoadMoreEnabled", false);
        // Each lookup tries the newer key, then the older one, then the field's initial value, so
        // the loading bar defaults to off and stop-loading defaults to on.
        this.pageLoadingBarEnabled = jsonObject.optBoolean("pageLoadingBarEnabled",
          jsonObject.optBoolean("pageLoadBarEnabled", pageLoadingBarEnabled));
        this.pageStopLoadingEnabled = jsonObject.optBoolean("pageStopLoadingEnabled",
          jsonObject.optBoolean("pageStopLoadEnabled", pageStopLoadingEnabled));
        this.pageZoomDisabled = jsonObject.optBoolean("pageZoomDisabled", false);
        this.pageScrollBarVisibility = jsonObject.optString("pageScrollBarVisibility");
      } catch (JSONException e) {
        Log.e(BaseActivity.class.getSimpleName(), Log.getStackTraceString(e));
      }
    }
    // 从AndroidManiest.xml中提取相关参数
    ApplicationInfo applicationInfo = null;
    try {
      applicationInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(),
        PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if (applicationInfo != null && applicationInfo.metaData != null) {
      // The application-wide "main-page" entry is used only when the intent supplied no uri.
      if (uri == null) {
        this.uri = applicationInfo.metaData.getString("main-page", null);
      }
    }
    ActivityInfo activityInfo = null;
    try {
      activityInfo = this.getPackageManager().getActivityInfo(this.getComponentName(),
        PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // Activity meta-data fills only settings the options left unset (null, empty or 0), so a value
    // given in options always wins.
    if (activityInfo != null && activityInfo.metaData != null) {
      if (this.topBarVisibility == null || this.topBarVisibility.isEmpty()) {
        this.topBarVisibility = activityInfo.metaData.getString("topbar-visibility", null);
      }
      if (this.statusBarVisibility == null || this.statusBarVisibility.isEmpty()) {
        this.statusBarVisibility = activityInfo.metaData.getString("statusbar-visibility", null);
      }
      if (this.topBarForegroundStyle == null || this.topBarForegroundStyle.isEmpty()) {
        this.topBarForegroundStyle = activityInfo.metaData.getString("topbar-foreground-style",
          null);
      }
      if (this.topBarBackgroundColor == 0) {
        this.topBarBackgroundColor = ColorUtil.parseColor(
          activityInfo.metaData.getString("topbar-background-color", null));
      }
      if (this.naviBarBackgroundColor == 0) {
        this.naviBarBackgroundColor = ColorUtil.parseColor(
          activityInfo.metaData.getString("navibar-background-color", null));
      }
      if (this.pageBackgroundColor == 0) {
        this.pageBackgroundColor = ColorUtil.parseColor(
          activityInfo.metaData.getString("page-background-color", null));
      }
      // The manifest can switch fullscreen on but never off.
      if (!this.isFullscreen) {
        this.isFullscreen = activityInfo.metaData.getBoolean("fullscreen", false);
      }
      // Page Scroll Bar Visibility
      if (this.pageScrollBarVisibility == null || this.pageScrollBarVisibility.isEmpty()) {
        this.pageScrollBarVisibility = activityInfo.metaData.getString(
          "page-scrollbar-visibility", null);
      }
    }
    // 按前景样式应用主题
    int themeId = "dark".equalsIgnoreCase(topBarForegroundStyle) ? StyleIds.darkTheme :
      StyleIds.defaultTheme;
    // Selects the dark theme id only for a "dark" foreground style; every other style gets the
    // default theme.
    setTheme(themeId);
    // 状态条、导航栏颜色
    if (topBarBackgroundColor != 0) {
      this.getWindow().setStatusBarColor(this.mapBarColor(topBarBackgroundColor));
    } else {
      this.getWindow().setStatusBarColor(Color.BLACK);
    }
    if (naviBarBackgroundColor != 0) {
      this.getWindow().setNavigationBarColor(naviBarBackgroundColor);
    } else if (pageBackgroundColor != 0) {
      this.getWindow().setNavigationBarColor(pageBackgroundColor);
    } else {
      this.getWindow().setNavigationBarColor(Color.BLACK);
    }
    // 应用方向
    this.applyOrientation(this.orientations);
    // 全屏
    this.setFullscreen(this.isFullscreen);
    // 应用状态条前景色
    this.applySystemUi();
    Log.d(BaseActivity.class.getSimpleName(), "BaseActivity.onCreate() " +
      "isMainPage=" + this.isMainPage);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(BaseActivity.class.getSimpleName(), "onDestroy() isMainPage=" + this.isMainPage);
    // Only logs; nothing here ends the process.
    if (this.isMainPage) {
      Log.d(BaseActivity.class.getSimpleName(), "MainPage Destroyed, App Exit...");
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true marks the key as handled, so it never reaches the superclass while stopped.
    if (this.stopped) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume() {
    super.onResume();
    this.stopped = false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The flag is set only after the superclass has saved its state.
    this.stopped = true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.stopped = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    this.stopped = true;
  }
}
