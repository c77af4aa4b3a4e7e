/*
 * Ties a CoordinatorLayout's app bars to a PluginMarker. For a CoordinatorLayout it first calls
 * setFullScreen(false) on the built animator. It then gives each direct AppBarLayout child an
 * offset listener that calls setRefreshable(true) on the marker only while that bar is fully
 * expanded. Other views are left untouched.
 */
package org.syvarel.hybridx;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarHelper {

    public static void attachAppBarListener(View view, AnimatorBuilder builder, PluginMarker marker){
        try{
            if (view instanceof CoordinatorLayout){
                // 非透明顶栏,隐藏透明标题栏
                builder.build().setFullScreen(false);
                // 遍历子视图查找AppBarLayout
                ViewGroup layout = (ViewGroup) view;
                // 增加appBar滚动事件监听
                for(int i = layout.getChildCount() - 1; i >= 0; i--) {
                    View child = layout.getChildAt(i);
                    // AppBarLayout
                    if (child instanceof AppBarLayout){
                        final AppBarLayout appBar = (AppBarLayout) child;
                        // 添加AppBar滚动事件监听器
                        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                            @Override
                            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                                // 设置RecyclerView是否可以使用SwipeRefreshLayout
                                if (marker != null){
                                    // verticalOffset is 0 when the bar is fully expanded and
                                    // negative while it collapses, so an offset of -120 gives
                                    // false.
                                    marker.setRefreshable(verticalOffset == 0);
                                }
                            }
                        });
                    }
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

}
