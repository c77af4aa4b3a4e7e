/*
 * Bridge handler for the native top bar. handle() maps each JavaScript method name to a post*
 * method, which queues the matching apply* step on the WebView's UI thread, where it is forwarded
 * to the BridgeCallback. invoke() answers getStatusBarHeight synchronously. Menu items take two
 * steps: setMenuItems stores the JSON in menuJson and notifies onMenuItemsChanged, and buildMenu
 * turns the stored JSON into Menu items when called, so the last stored value wins.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.fonts.TextDrawable;

// ********************************************************************************
// 原生方法：标题栏管理
// ********************************************************************************
public class TopBarManager extends BridgeHandler {

    /**
     * JSON array text of menu entries, written by postMenuItems and read by buildMenu; null or
     * empty means buildMenu adds nothing.
     */
    private String menuJson = null;

    // 构造函数
    public TopBarManager(Activity activity, WebView webView, Bridge.BridgeCallback callback) {
        // 调用父类方法
        super(activity, webView, callback);
    }

    //////////////////////////////////////////////////////////////////////
    // 私有方法：处理回调事件

    // 事件回调：postShow(显示标题栏)
    private void postShow(boolean animated) {
        // Each post* method does nothing when the WebView is null; otherwise View.post runs the
        // apply* step later on the UI thread.
        if (webView != null){
            webView.post(() -> applyShow(animated));
        }
    }

    // 事件回调：postHide(隐藏标题栏)
    private void postHide(boolean animated) {
        if (webView != null){
            webView.post(() -> applyHide(animated));
        }
    }

    // 事件回调：postTitle(设置标题)
    private void postTitle(String title) {
        if (webView != null){
            webView.post(() -> applyTitle(title));
        }
    }

    // 事件回调：postTitles(设置标题)
    private void postTitles(String title, String subTitle) {
        if (webView != null){
            webView.post(() -> applyTitles(title, subTitle));
        }
    }

    // 事件回调：postTitleTabs(设置标题选项卡)
    private void postTitleTabs(JSONArray tabs, int index) {
        if (webView != null){
            webView.post(() -> applyTitleTabs(tabs, index));
        }
    }

    // 事件回调：postTitleOptions(设置标题选项)
    private void postTitleOptions(JSONArray opts, int index) {
        if (webView != null){
            webView.post(() -> applyTitleOptions(opts, index));
        }
    }

    // 事件回调：postMenuItems(设置菜单项)
    private void postMenuItems(String menu) {
        if (webView != null){
            // 保存菜单信息
            menuJson = menu;
            // 刷新菜单
            webView.post(() -> notifyMenuItemsChanged());
        }
    }

    // 事件回调：postBackgroundColor(设置背景颜色)
    private void postBackgroundColor(String color) {
        if (webView != null){
            webView.post(() -> applyBackgroundColor(color));
        }
    }

    // 事件回调：postForegroundStyle(设置前景(导航)样式)
    private void postForegroundStyle(String style) {
        if (webView != null){
            webView.post(() -> applyForegroundStyle(style));
        }
    }

    //////////////////////////////////////////////////////////////////////

    // 菜单项构建
    public void buildMenu(Menu menu){
        // Each array element is an object. It holds id (default 0), mode (1 means always shown and
        // anything else never; default 1), content as the title, icon as a hex code point, color,
        // and name as the icon font.
        if (activity == null || menu == null || (menuJson == null || menuJson.isEmpty())){
            return;
        }

        try{
            int menuId = 0;
            int showAsAction = 0;
            String menuTitle = "";
            String menuIcon = "";
            String iconfont = "";
            String iconColor = "";
            // 解析JSON字符串
            JSONArray menuArray = new JSONArray(menuJson);
            // 创建菜单项
            for(int i = 0, size = menuArray.length(); i < size; i++) {
                JSONObject menuObject = menuArray.getJSONObject(i);
                if (menuObject == null){
                    continue;
                }
                // 获取菜单数据
                menuId = menuObject.optInt("id");
                showAsAction = menuObject.optInt("mode", 1);
                menuTitle = menuObject.optString("content");
                menuIcon = menuObject.optString("icon");
                iconColor = menuObject.optString("color");
                iconfont = menuObject.optString("name");
                // 添加菜单项
                MenuItem item = menu.add(0, menuId, 0, menuTitle);
                // 解析颜色字符串
                int color = Color.TRANSPARENT;
                // An empty color falls back to the theme attribute refProgressLayout, resolved to
                // a color resource; an unparsable color logs a warning and leaves the color
                // transparent.
                if (iconColor.isEmpty()){
                    // 获取theme的ref
                    TypedValue value = new TypedValue();
                    // With resolveRefs true, references are followed, so value.resourceId names
                    // the final color resource.
                    activity.getTheme().resolveAttribute(R.attr.refProgressLayout, value, true);
                    // 取R.color.xxx的值
                    color = activity.getResources().getColor(value.resourceId);
                }else{
                    try{
                        color = Color.parseColor(iconColor);
                    }catch (Exception ignore){
                        Log.w("TopBarManager", "Invalid Color Value: " + iconColor);
                    }
                }
                // 设置图标与标题
                if (showAsAction == 1){
                    // Only an always-shown item without an icon gets its title tinted, through a
                    // span over the whole title; overflow items keep the plain title.
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // 设置标题文字颜色
                    if (menuIcon.isEmpty()){
                        // 解析富文本标题
                        SpannableStringBuilder ssb = new SpannableStringBuilder(menuTitle);
                        // 设置标题文字颜色
                        ssb.setSpan(new ForegroundColorSpan(color), 0, menuTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        item.setTitle(ssb);
                    }
                }else{
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
                // 优先采用图标显示
                if (!menuIcon.isEmpty()){
                    // 字体名默认图标字体
                    if (iconfont.isEmpty()){
                        iconfont = "iconfont";
                    }
                    // 构建图标drawable
                    android.graphics.Typeface typeface = TypefaceCache.getInstance().get(iconfont);
                    // Without a cached typeface for the font name no icon is set, and the item
                    // shows only its title.
                    if (typeface != null){
                        // The icon string is hex, so "e6a0" becomes code point 59040. A non-hex
                        // value throws NumberFormatException, an IllegalArgumentException, which
                        // the outer catch takes; the remaining entries are skipped while items
                        // already added stay.
                        String symbol = new String(Character.toChars(Integer.parseInt(menuIcon, 16)));
                        // 构建文本drawable
                        TextDrawable drawable = new TextDrawable(activity);
                        // The icon is drawn as text at 22 dip, centered, in the same color used
                        // for title tinting.
                        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                        drawable.setTextColor(color);
                        drawable.setTextAlign(android.text.Layout.Alignment.ALIGN_CENTER);
                        drawable.setTypeface(typeface);
                        drawable.setText(symbol);
                        // 设置菜单图标
                        item.setIcon(drawable);
                    }
                }
            }
        }catch (JSONException | IllegalArgumentException e){
            // A malformed array or a non-object element also ends the loop here, and earlier items
            // remain in the menu.
            Log.e("TopBarManager", Log.getStackTraceString(e));
        }
    }

    //////////////////////////////////////////////////////////////////////
    // 重载方法：处理异步/同步调用

    // 重载方法：处理异步调用
    @Override
    public void handle(String method, JSONObject result){
        // 检查参数对象
        if (result == null){
            return;
        }
        // optBoolean defaults to false and optInt index to 0. optJSONArray passes null when tabs
        // or options are missing, and optString passes "" for missing text. Unknown names and a
        // null argument object are ignored.
        if ("show".equals(method)) {
            postShow(result.optBoolean("animated"));
        }else if ("hide".equals(method)) {
            postHide(result.optBoolean("animated"));
        }else if ("setTitle".equals(method)) {
            postTitle(result.optString("title"));
        }else if ("setTitles".equals(method)) {
            postTitles(result.optString("title"), result.optString("subTitle"));
        }else if ("setTitleTabs".equals(method)) {
            postTitleTabs(result.optJSONArray("tabs"), result.optInt("index",0));
        }else if ("setTitleOptions".equals(method)) {
            postTitleOptions(result.optJSONArray("options"), result.optInt("index",0));
        }else if ("setMenuItems".equals(method)) {
            postMenuItems(result.optString("items"));
        }else if ("setBackgroundColor".equals(method)) {
            postBackgroundColor(result.optString("color"));
        }else if ("setForegroundStyle".equals(method)) {
            postForegroundStyle(result.optString("style"));
        }
    }

    // 重载方法：执行同步调用
    @Override
    public String invoke(String method, JSONObject result){
        // Only getStatusBarHeight is answered synchronously; the argument object is not read, and
        // other names return null.
        if ("getStatusBarHeight".equals(method)) {
            return statusBarHeight();
        }else{
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////
    // 实例方法：获取状态栏高度
    private String statusBarHeight() {
        try {
            // 获取状态栏高度的资源ID
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // A resource id of 0 means the dimen is missing, which gives ""; any exception also
            // returns "".
            if (resourceId > 0) {
                // 获取像素(px)值
                int heightPx = activity.getResources().getDimensionPixelSize(resourceId);
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // 转换为逻辑(dp)值
                int heightDp = (int)(heightPx / metrics.density);
                return heightDp + "px";
            }
        }catch (Exception e) {
            // 发生异常输出默认值
            return "";
        }
        // 资源获取失败输出默认值
        return "";
    }

    //////////////////////////////////////////////////////////////////////
    // 事件处理：回调上级接口

    // 事件回调：show(显示标题栏)
    private void applyShow(boolean animated) {
        // Each apply* method runs on the UI thread and drops the event when no BridgeCallback is
        // set.
        if (callback != null){
            callback.onTopBarShow(animated);
        }
    }

    // 事件回调：hide(隐藏标题栏)
    private void applyHide(boolean animated) {
        if (callback != null){
            callback.onTopBarHide(animated);
        }
    }

    // 事件回调：setTitle(设置标题)
    private void applyTitle(String title) {
        // Single-line titles pass null as the subtitle; applyTitles passes both texts through the
        // same callback.
        if (callback != null){
            callback.onTopBarSetTitle(title, null);
        }
    }

    // 事件回调：setTitles(设置多行标题)
    private void applyTitles(String titleText, String summaryText) {
        if (callback != null){
            callback.onTopBarSetTitle(titleText, summaryText);
        }
    }

    // 事件回调：setTitleTabs(设置标题选项卡)
    private void applyTitleTabs(JSONArray tabs, int index) {
        if (callback != null){
            callback.onTopBarSetTitleTabs(tabs, index);
        }
    }

    // 事件回调：setTitleOptions(设置标题选项)
    private void applyTitleOptions(JSONArray opts, int index) {
        if (callback != null){
            callback.onTopBarSetTitleOptions(opts, index);
        }
    }

    // 事件回调：setBackgroundColor(设置背景颜色)
    private void applyBackgroundColor(String color) {
        if (callback != null){
            callback.onTopBarSetBackgroundColor(color);
        }
    }

    // 事件回调：setForegroundStyle(设置前景(导航)样式)
    private void applyForegroundStyle(String style){
        if (callback != null){
            callback.onTopBarSetForegroundStyle(style);
        }
    }

    // 事件回调：notifyMenuItemsChanged(刷新菜单项)
    private void notifyMenuItemsChanged() {
        if (callback != null){
            callback.onMenuItemsChanged();
        }
    }


}
