/*
 * Hosts one web page in a HybridView placed below a toolbar. Lifecycle, back, menu, permission and
 * activity-result events go to that view, and the view's top bar requests (title, tabs, dropdown,
 * colors, show or hide, fullscreen) are applied back to the action bar. onCreate adopts the view
 * that HybridX preloaded only for a main page opened without saved state; in every other case that
 * view is destroyed and a new one is built. Back presses go to the page first, and the default
 * back action runs only after the page calls onPageBack, which queues a message for BackHandler.
 */
package org.syvarel.hybridx;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 主容器
 *
 */
public class HybridActivity extends BaseActivity implements HybridView.Listener {
    /**
     * Runs the default back action from the message queue; it holds the activity weakly so a
     * queued message does not keep a finished activity alive.
     */
    private BackHandler backHandler;
    private HybridView hybridView;
    /**
     * Lets onResume skip pageActive on the first resume after creation, so the page hears it only
     * on later returns to this screen.
     */
    private boolean firstResume = true;

    /**
     * Masks with the complement so only the hide-navigation layout flag is dropped and every other
     * system UI flag stays as it was.
     */
    private void clearImmersiveLayoutFlag() {
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION));
    }

    /**
     * Gives BackHandler a way to reach the inherited back behaviour, because onBackPressed below
     * is overridden to ask the page instead.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the field once into a local so the null check and the call use the same reference.
     */
    private void notifyTopBarOptionSelected(int selectedIndex) {
        HybridView hybridView = this.hybridView;
        if (hybridView != null) {
            hybridView.topBarOptionSelectChange(selectedIndex);
        }
    }

    /**
     * The flag is set only briefly: a Handler on the calling thread's looper clears it again after
     * 10 ms, so the lasting flags end up as they were before.
     */
    private void setImmersiveLayoutFlag() {
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        final HybridActivity activity = this;
        new Handler().postDelayed(() -> activity.clearImmersiveLayoutFlag(), 10);
    }

    private void notifyTopBarTabSelected(int index) {
        HybridView hybridView = this.hybridView;
        if (hybridView != null) {
            hybridView.topBarTabSelectChange(index);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first; the page then gets the same request code,
        // result code and intent.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("HybridActivity",
                String.format("onActivityResult(%d, %d)", requestCode, resultCode));
        if (null != this.hybridView) {
            this.hybridView.pageResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Super is not called here, so nothing closes until the page answers through onPageBack;
        // with no view, back does nothing.
        Log.d("HybridActivity", "HybridActivity.onBackPressed()");
        HybridView hybridView = this.hybridView;
        if (hybridView != null) {
            hybridView.pageBackPress();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The page gets the new orientation before the base class handles the change.
        HybridView hybridView = this.hybridView;
        if (hybridView != null) {
            hybridView.pageOrientationChange(newConfig.orientation);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("HybridActivity", "onCreate()");
        setContentView(LayoutRes.ACTIVITY_HYBRID);
        this.backHandler = new BackHandler(this);
        Intent intent = getIntent();
        // The params extra is a String and is handed to the page unchanged; it is null when the
        // intent has no such extra.
        String booleanString = intent.getStringExtra(HybridX.Params.PAGE_PARAMS);
        RelativeLayout pageContainer = findViewById(IdRes.PAGE_CONTAINER);
        Toolbar toolbar = findViewById(IdRes.TOOLBAR);
        if (toolbar != null) {
            // Zero is treated as "no color set", and the toolbar then keeps the color from its
            // layout.
            if (0 != topBarBackgroundColor) {
                toolbar.setBackgroundColor(topBarBackgroundColor);
            }
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayShowCustomEnabled(true);
            // Only non-main pages show the Up arrow; tapping it reaches the android.R.id.home
            // branch of onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(!isMainPage);
            actionBar.setHomeButtonEnabled(!isMainPage);

            if (null != title) {
                actionBar.setTitle(title);
            }
            if (null != subTitle) {
                actionBar.setSubtitle(subTitle);
            }
            if ("hidden".equalsIgnoreCase(topBarVisibility)) {
                actionBar.hide();
            }
        }

        // Remote WebView debugging is switched on only when the app is built debuggable.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Takes the preloaded view and clears it from the singleton at once, so no later activity
        // can pick up the same instance.
        HybridX hybridX = HybridX.sharedInstance();
        HybridView prevView = hybridX.getHybridView();
        hybridX.clearHybridView();

        // A saved state means the activity is being recreated, so the preloaded view is stale: it
        // is destroyed and a fresh view is built below.
        if (isMainPage) {
            if (null == savedInstanceState) {
                /* -- 首次打开，预加载 -- */
                this.hybridView = prevView;
            } else {
                if (null != prevView) {
                    prevView.pageDestroy();
                }
            }
        } else if (null != prevView) {
            prevView.pageDestroy();
        }

        if (null == this.hybridView) {
            this.hybridView = new HybridView(this);
            Log.d("HybridActivity", "No-Preload");
        }
        // Every page setting is applied before load(), so the page starts with this activity's
        // uri, params, colors and options.
        this.hybridView.setPageHost(this);
        this.hybridView.setPageUri(uri);
        this.hybridView.setPageParams(booleanString);
        this.hybridView.setPageBackgroundColor(pageBackgroundColor);
        this.hybridView.setPageRefreshEnabled(pageRefreshEnabled);
        this.hybridView.setPageLoadMoreEnabled(pageLoadMoreEnabled);
        this.hybridView.setPageZoomDisabled(pageZoomDisabled);
        this.hybridView.setPageScrollBarVisibility(pageScrollBarVisibility);
        this.hybridView.setListener(this);
        this.hybridView.load();

        // A preloaded view may still sit in another parent, and Android will not add a view that
        // already has one, so it is detached first.
        ViewGroup parent = (ViewGroup) this.hybridView.getParent();
        if (null != parent) {
            parent.removeView(this.hybridView);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        lp.addRule(RelativeLayout.BELOW, IdRes.TOOLBAR);
        pageContainer.removeView(this.hybridView);
        // Inserted at child index 1 of the container, filling it and laid out below the toolbar.
        pageContainer.addView(this.hybridView, 1, lp);
    }

    protected HybridView getHybridView() {
        return this.hybridView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Log.d("HybridActivity", "onDestroy()");
        // The field is nulled after pageDestroy so any later callback skips the destroyed view.
        if (null != this.hybridView) {
            this.hybridView.pageDestroy();
            this.hybridView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up goes through onBackPressed so it behaves like back and lets the page decide; other
        // ids go to the page, and super runs in both cases.
        if (id == android.R.id.home) {
            onBackPressed();
        } else {
            HybridView hybridView = this.hybridView;
            if (hybridView != null) {
                hybridView.topBarMenuItemSelect(id);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageBack() {
        // The what value 100 is the only one BackHandler acts on; sending it through the handler
        // runs the default back on a later pass of the loop, not inside the page callback.
        Message message = new Message();
        message.what = 100;
        this.backHandler.sendMessage(message);
    }

    @Override
    public void onPageEvent(String event, String message) {
        Log.d("HybridActivity", "onPageEvent() name=" + event + " data=" + message);
    }

    @Override
    public void onPageSetFullScreen(boolean fullScreen) {
        // When fullscreen ends, the bar is shown again only if topBarVisibility is not "hidden",
        // so a bar the page hid stays hidden.
        setFullscreen(fullScreen);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            if (fullScreen) {
                actionBar.hide();
            } else {
                if (!"hidden".equalsIgnoreCase(topBarVisibility)) {
                    actionBar.show();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d("HybridActivity", "onPause()");
        // pageInactive is sent on every pause; pageClose only when the activity is finishing,
        // which comes before onDestroy's pageDestroy.
        if (null != this.hybridView) {
            this.hybridView.pageInactive();
            if (isFinishing()) {
                this.hybridView.pageClose();
            }
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is emptied each time so the page rebuilds it from scratch;
        // onTopBarMenuInvalidate triggers this through invalidateOptionsMenu.
        menu.clear();

        HybridView hybridView = this.hybridView;
        if (hybridView != null) {
            hybridView.topBarMenuPrepare(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onProgressChanged(int progress) {
        ListenerLogs.progressChanged(this, progress);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions hands the results to this activity's callbacks, if any; the page hears them too.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HybridView hybridView = this.hybridView;
        if (hybridView != null) {
            hybridView.requestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("HybridActivity", "onResume()");
        // Only resumes after the first one reach the page.
        if (null != this.hybridView && !this.firstResume) {
            this.hybridView.pageActive();
        }
        if (this.firstResume) {
            this.firstResume = false;
        }
    }

    @Override
    protected void onStop() {
        Log.d("HybridActivity", "onStop()");
        if (null != this.hybridView) {
            this.hybridView.pageStop();
        }
        super.onStop();
    }

    @Override
    public void onTopBarHide(boolean animated) {
        // Does nothing while fullscreen or when the bar is already hidden; the new visibility is
        // stored before applySystemUi runs.
        if (!isFullscreen) {
            if (!"hidden".equalsIgnoreCase(topBarVisibility)) {
                topBarVisibility = "hidden";
                applySystemUi();

                ActionBar actionBar = getSupportActionBar();
                if (null != actionBar) {
                    actionBar.hide();
                }
                setImmersiveLayoutFlag();
            }
        }
    }

    @Override
    public void onTopBarMenuInvalidate() {
        invalidateOptionsMenu();
    }

    @Override
    public void onTopBarSetBackgroundColor(String color) {
        // Ignored while the bar is hidden or the color is null or empty; the status bar gets a
        // color derived from the toolbar color through mapBarColor.
        if (!"hidden".equalsIgnoreCase(topBarVisibility)) {
            if (color != null && !color.isEmpty()) {
                topBarBackgroundColor = ColorUtil.parseColor(color);

                Toolbar toolbar = findViewById(IdRes.TOOLBAR);
                if (null != toolbar) {
                    toolbar.setBackgroundColor(topBarBackgroundColor);
                }

                int statusBarColor = mapBarColor(topBarBackgroundColor);
                getWindow().setStatusBarColor(statusBarColor);
            }
        }
    }

    @Override
    public void onTopBarSetForegroundStyle(String style) {
        // Only "dark", in any letter case, picks the dark title colors; any other value, null
        // included, picks the light ones.
        topBarForegroundStyle = style;

        applySystemUi();

        Toolbar toolbar = findViewById(IdRes.TOOLBAR);
        if (null != toolbar) {
            Resources resources = getResources();
            if ("dark".equalsIgnoreCase(style)) {
                toolbar.setTitleTextColor(resources.getColor(ColorRes.TITLE_DARK));
                toolbar.setSubtitleTextColor(resources.getColor(ColorRes.SUBTITLE_DARK));
            } else {
                toolbar.setTitleTextColor(resources.getColor(ColorRes.TITLE_LIGHT));
                toolbar.setSubtitleTextColor(resources.getColor(ColorRes.SUBTITLE_LIGHT));
            }
        }
    }

    @Override
    public void onTopBarSetTitle(String title, String subTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (null == actionBar) {
            return;
        }

        // Removing the custom view drops any tabs or dropdown so the plain title and subtitle
        // show.
        actionBar.setCustomView(null);
        actionBar.setTitle(title);
        actionBar.setSubtitle(subTitle);
    }

    @Override
    public void onTopBarSetTitleOptions(JSONArray options, int selectedIndex) {
        ActionBar actionBar = getSupportActionBar();
        if (null == actionBar) {
            return;
        }

        // The old custom view is always removed, so null or empty options leave the bar with no
        // custom view at all.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(null);

        if (options != null && options.length() != 0) {
            DropDownSpinner spinner = new DropDownSpinner(this);
            // A choice reaches the page as a zero-based position in options.
            spinner.setListener(index -> notifyTopBarOptionSelected(index));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, LayoutRes.SPINNER_ITEM);
            for (int i = 0; i < options.length(); ++i) {
                adapter.add(options.optString(i));
            }
            spinner.setAdapter(adapter);

            actionBar.setCustomView(spinner, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            ));

            // The selection is set last, after the adapter is attached and the spinner is placed
            // in the bar.
            spinner.setSelection(selectedIndex);
        }
    }

    @Override
    public void onTopBarSetTitleTabs(JSONArray tabs, int selectedIndex) {
        ActionBar actionBar = getSupportActionBar();
        if (null == actionBar) {
            return;
        }

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(null);

        if (tabs != null && tabs.length() != 0) {
            TabsView tabsView = new TabsView(this);
            // A tap reaches the page as the zero-based position of the tab.
            tabsView.setListener(index -> notifyTopBarTabSelected(index));

            TabsView.TabButton tab;
            for (int i = 0; i < tabs.length(); ++i) {
                tab = new TabsView.TabButton(this);
                tab.setText(tabs.optString(i));
                tabsView.addTab(tab);
            }

            // Before the action bar has been laid out its height is 0, so no real minimum is set
            // then.
            tabsView.setMinimumHeight(actionBar.getHeight());

            actionBar.setCustomView(tabsView, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            ));

            tabsView.selectTab(selectedIndex);
        }
    }

    @Override
    public void onTopBarShow(boolean animated) {
        // Mirrors onTopBarHide: it acts only when not fullscreen and the bar is currently hidden.
        if (!isFullscreen) {
            if ("hidden".equalsIgnoreCase(topBarVisibility)) {
                topBarVisibility = "visible";
                applySystemUi();

                ActionBar actionBar = getSupportActionBar();
                if (null != actionBar) {
                    actionBar.show();
                }

                setImmersiveLayoutFlag();
            }
        }
    }

    private static class BackHandler extends Handler {
        private WeakReference<HybridActivity> activityReference;

        BackHandler(HybridActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already be gone by the time the message is handled; the message is
            // then dropped.
            HybridActivity activity = this.activityReference.get();
            if (null == activity) {
                return;
            }

            // Messages with any other what value are ignored.
            if (100 == msg.what) {
                activity.superOnBackPressed();
            }
        }
    }

}
