/*
 * Static helpers that each write one debug line under HybridView.TAG. Each line names a
 * HybridView.Listener callback and the argument values passed to it. Every method only logs and
 * then returns; none of them calls the listener it receives.
 */
package org.syvarel.hybridx;

import android.util.Log;

import org.json.JSONArray;

/**
 * Final class with only static members, so there is no instance state and no ordering between
 * calls.
 */
public final class ListenerLogs {

    public static void progressChanged(HybridView.Listener l, int progress) {
        Log.d(HybridView.TAG, "Listener.onProgressChanged() progress=" + progress);
    }

    public static void pageBack(HybridView.Listener l) {
        Log.d(HybridView.TAG, "Listener.onPageBack()");
    }

    public static void pageSetFullScreen(HybridView.Listener l, boolean isFullScreen) {
        Log.d(HybridView.TAG, "Listener.onPageSetFullScreen() isFullScreen=" + isFullScreen);
    }

    public static void pageEvent(HybridView.Listener l, String name, String data) {
        // Null name or data is printed as "null" by string concatenation, with no exception.
        Log.d(HybridView.TAG, "Listener.onPageEvent() name=" + name + " data=" + data);
    }

    public static void topBarHide(HybridView.Listener l, boolean animation) {
        Log.d(HybridView.TAG, "Listener.onTopBarHide() animate=" + animation);
    }

    public static void topBarShow(HybridView.Listener l, boolean animation) {
        Log.d(HybridView.TAG, "Listener.onTopBarShow() animate=" + animation);
    }

    public static void topBarSetTitle(HybridView.Listener l, String title, String subTitle) {
        Log.d(HybridView.TAG, "Listener.onTopBarSetTitle() title=" + title + " subTitle=" + subTitle);
    }

    public static void topBarSetTitleOptions(HybridView.Listener l, JSONArray optionTitles, int initialIndex) {
        // optionTitles.toString() throws NullPointerException on a null array, so this method
        // needs a non-null optionTitles.
        Log.d(HybridView.TAG, "Listener.onTopBarSetTitleOptions() optionTitles=" + optionTitles.toString() + " index=" + initialIndex);
    }

    public static void topBarSetTitleTabs(HybridView.Listener l, JSONArray titleTabs, int initialIndex) {
        // As above, titleTabs must be non-null; initialIndex is logged as given, without a range
        // check.
        Log.d(HybridView.TAG, "Listener.onTopBarSetTitleTabs() titleTabs=" + titleTabs.toString() + " index=" + initialIndex);
    }

    public static void topBarSetBackgroundColor(HybridView.Listener l, String color) {
        Log.d(HybridView.TAG, "Listener.onTopBarSetBackgroundColor() color=" + color);
    }

    public static void topBarSetForegroundStyle(HybridView.Listener l, String style) {
        Log.d(HybridView.TAG, "Listener.onTopBarSetForegroundStyle() style=" + style);
    }

    public static void topBarMenuInvalidate(HybridView.Listener l) {
        Log.d(HybridView.TAG, "Listener.onTopBarMenuInvalidate()");
    }

}
