/*
 * Lets a pull container work with any content view. It picks which descendant actually scrolls,
 * asks an edge checker whether the content is at its start or end, scrolls that descendant while
 * an animation runs, and translates content and pinned views by the pull distance. rootView,
 * contentView and targetView start as the same view; setFixedViews calls resolveTarget to choose
 * targetView through nested scrolling parents, and may wrap rootView in a FrameLayout that holds
 * the pinned views. onTouch re-picks targetView under each touch, and prepareScroll seeds
 * lastScrollY for onAnimationUpdate.
 */
package org.syvarel.hybridx;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import android.widget.Space;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingParent;
import androidx.viewpager.widget.ViewPager;

import java.util.LinkedList;

public class ViewScrollHelper implements ScrollContent, PluginMarker, ValueAnimator.AnimatorUpdateListener {

    /**
     * 最后的y
     */
    protected int lastScrollY = 0;

    /**
     * 最外层的view
     */
    protected View rootView;

    /**
     * 可以滚动的view
     */
    protected View targetView;

    /**
     * 内容view
     */
    protected View contentView;

    /**
     * 顶部悬浮
     */
    protected View fixedTopView;
    /**
     * 底部悬浮
     */
    protected View fixedBottomView;

    /**
     * 是否允许顶部滚动
     */
    protected boolean topEnabled = true;
    /**
     * 是否允许底部滚动
     */
    protected boolean bottomEnabled = true;

    /**
     * 判断是否是边界状态
     */
    protected ViewHitChecker edgeState = new ViewHitChecker();


    /**
     * 构造函数
     *
     * @param view
     */
    public ViewScrollHelper(View view) {
        // Until setFixedViews runs, this one view is returned by getView, scrolled as target and
        // translated as content.
        this.targetView = view;
        contentView = view;
        rootView = view;
    }

    /**
     * 获得view
     */
    @Override
    public View getView() {
        // After setFixedViews wraps the view, this returns the new FrameLayout rather than the
        // constructor's view.
        return rootView;
    }

    /**
     * 得到滚动视图
     */
    @Override
    public View getTargetView() {
        return this.targetView;
    }

    /**
     * 可以按该方向滚动时返回动画监听
     *
     * @param scrollY
     */
    @Override
    public ValueAnimator.AnimatorUpdateListener prepareScroll(int scrollY) {
        ValueAnimator.AnimatorUpdateListener listener = null;
        View target = this.targetView;
        // Negative scrollY checks ViewUtils.canScrollVertically with 1 and positive with -1; zero,
        // a null target or no room gives null. For -50 with room, lastScrollY becomes -50 and this
        // helper is returned as the listener.
        if (target != null && scrollY != 0 && (scrollY < 0 && ViewUtils.canScrollVertically(target, 1) || scrollY > 0 && ViewUtils.canScrollVertically(target, -1))) {
            lastScrollY = scrollY;
            listener = this;
        }
        return listener;
    }

    /**
     * 设置一些参数是否锁住
     *
     * @param locked
     */
    @Override
    public void setLocked(boolean locked) {
        // Only forwards the flag to the edge checker's strictMode.
        edgeState.strictMode = locked;
    }

    /**
     * 是否可以向上滚动
     */
    @Override
    public boolean canScrollUp() {
        // setRefreshable can clear topEnabled, which blocks this whatever the checker reports.
        return topEnabled && edgeState.isWithinStartArea(rootView);
    }

    /**
     * 是否可以向下滑动
     */
    @Override
    public boolean canScrollDown() {
        return bottomEnabled && edgeState.isWithinEndArea(rootView);
    }

    /**
     * 当有触摸事件的时候
     *
     * @param ev
     */
    @Override
    public void onTouch(MotionEvent ev) {
        // Subtracting rootView's left and top moves the point into rootView's own coordinates when
        // ev is in its parent's space.
        PointF pt = new PointF(ev.getX(), ev.getY());
        pt.offset(-rootView.getLeft(), -rootView.getTop());
        View scrollView = targetView;
        // While targetView is still rootView no search runs; otherwise the child touched under the
        // point becomes the target, with the current target as fallback.
        if (scrollView != rootView) {
            //找到下面的view
            scrollView = findTouchedChild(rootView, pt, scrollView);
        }

        targetView = scrollView;
        // findTouchedChild restores pt after each descent, so the anchor stays root-relative; it
        // is null when the root itself is the target.
        edgeState.anchor = (scrollView == rootView) ? null : pt;
    }

    /**
     * 平移一些底部和顶部的view
     *
     * @param pullUpDistance
     * @param topScrollViewId
     * @param bottomScrollViewId
     */
    @Override
    public void translateFixedViews(int pullUpDistance, int topScrollViewId, int bottomScrollViewId) {
        // translated records whether a designated top or bottom view took the offset; if one did,
        // content sits at 0, otherwise the whole content moves. With 80 and a found top view, that
        // view moves 80, content 0, fixed top 80 and fixed bottom 0. With -40 and no bottom id,
        // content moves -40, fixed bottom -40 and fixed top 0.
        boolean translated = false;
        if (topScrollViewId != -1) {
            View tmpView = contentView.findViewById(topScrollViewId);
            if (tmpView != null) {
                if (pullUpDistance > 0) {
                    //如果上拉距离>0
                    tmpView.setTranslationY(pullUpDistance);
                    translated = true;
                } else if (tmpView.getTranslationY() > 0) {
                    tmpView.setTranslationY(0f);
                }
            }
        }
        if (bottomScrollViewId != -1) {
            View tmpView = contentView.findViewById(bottomScrollViewId);
            if (tmpView != null) {
                if (pullUpDistance < 0) {
                    //如果上拉距离<0
                    tmpView.setTranslationY(pullUpDistance);
                    translated = true;
                } else if (tmpView.getTranslationY() < 0) {
                    tmpView.setTranslationY(0f);
                }
            }
        }
        if (!translated) {
            contentView.setTranslationY(pullUpDistance);
        } else {
            contentView.setTranslationY(0f);
        }
        if (fixedTopView != null) {
            fixedTopView.setTranslationY(Math.max(0, pullUpDistance));
        }
        if (fixedBottomView != null) {
            fixedBottomView.setTranslationY(Math.min(0, pullUpDistance));
        }
    }

    /**
     * 设置顶部和底部悬浮的view
     *
     * @param builder
     * @param topFixedView
     * @param bottomFixedView
     */
    @Override
    public void setFixedViews(AnimatorBuilder builder, View topFixedView, View bottomFixedView) {
        //找到滚动view
        resolveTarget(rootView, builder);
        // resolveTarget runs first, so targetView is chosen even when neither pinned view is given
        // and nothing is re-parented.
        if (topFixedView != null || bottomFixedView != null) {
            this.fixedTopView = topFixedView;
            this.fixedBottomView = bottomFixedView;

            ViewGroup parent = new FrameLayout(rootView.getContext());
            // The index is read before removal, so the wrapper takes rootView's old slot in the
            // layout from builder.build().getLayout().
            int index = builder.build().getLayout().indexOfChild(rootView);
            builder.build().getLayout().removeView(rootView);//移除从父view
            parent.addView(rootView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // addView has just given rootView the match-parent params, so these are what the
            // wrapper gets in the outer layout.
            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            builder.build().getLayout().addView(parent, index, params);

            //用新建的FrameLayout包住原来的rootView
            rootView = parent;

            if (topFixedView != null) {
                topFixedView.setTag("fixed-top");
                ViewGroup.LayoutParams topParams = topFixedView.getLayoutParams();
                ViewGroup topParent = (ViewGroup) topFixedView.getParent();
                // A Space sharing the params, with height set to the measured height, keeps the
                // top view's slot, and the view itself goes into the wrapper at index 1 above
                // rootView.
                int topIndex = topParent.indexOfChild(topFixedView);
                topParent.removeView(topFixedView);
                // create a placeholder view;
                topParams.height = ViewUtils.measureHeight(topFixedView);
                View placeHolder = new Space(rootView.getContext());
                topParent.addView(placeHolder, topIndex, topParams);

                parent.addView(topFixedView, 1, topParams);
            }

            if (bottomFixedView != null) {
                bottomFixedView.setTag("fixed-bottom");
                ViewGroup.LayoutParams bottomParams = bottomFixedView.getLayoutParams();
                ViewGroup bottomParent = (ViewGroup) bottomFixedView.getParent();
                int bottomIndex = bottomParent.indexOfChild(bottomFixedView);
                bottomParent.removeView(bottomFixedView);
                //如果是底部显示那就转换一下类型
                FrameLayout.LayoutParams tmpFlLayoutParams = new FrameLayout.LayoutParams(bottomParams);//复制出来一个新的
                // create a placeholder view;
                bottomParams.height = ViewUtils.measureHeight(bottomFixedView);
                View placeHolder = new Space(rootView.getContext());
                bottomParent.addView(placeHolder, bottomIndex, bottomParams);//占位View添加上

                // The copy made before height was overwritten keeps the bottom view's original
                // height, and gravity pins it to the wrapper's bottom. Inserted at index 1, it
                // pushes an already added top view to index 2.
                tmpFlLayoutParams.gravity = Gravity.BOTTOM;//底部显示
                parent.addView(bottomFixedView, 1, tmpFlLayoutParams);
            }
        }
    }

    /**
     * 广度遍历,找到可以滚动的 view
     *
     * @param root
     * @param includeRoot
     */
    protected View findScrollableChild(View root, boolean includeRoot) {
        // Breadth-first, so the shallowest view that ViewUtils.isScrollableView accepts wins over
        // deeper ones. With includeRoot false the root itself is not accepted but its children are
        // still searched. If nothing is found the root comes back, which resolveTarget uses as its
        // signal to stop.
        LinkedList<View> searchList = new LinkedList<View>();

        searchList.add(root);
        View foundChild = null;
        while (searchList.size() > 0 && foundChild == null) {
            View child = searchList.poll();
            if (child == null) {
                continue;
            }
            if ((!includeRoot && child == root) || !ViewUtils.isScrollableView(child)) {
                if (child instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) child;
                    int childCount = parent.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        searchList.add(parent.getChildAt(i));
                    }
                }
            } else {
                foundChild = child;
            }
        }
        return foundChild != null ? foundChild : root;
    }

    /**
     * 寻找触摸的子view,最后返回子view
     *
     * @param root
     * @param pt
     * @param defaultView
     * @return 返回触摸到的子view
     */
    protected View findTouchedChild(View root, PointF pt, View defaultView) {
        // A view that is not a group, or a null point, gives defaultView.
        if (!(root instanceof ViewGroup) || pt == null) {
            return defaultView;
        }
        ViewGroup parent = (ViewGroup) root;
        int childCount = parent.getChildCount();
        PointF ptChild = new PointF();
        //这里采用的是递归
        for (; childCount > 0; childCount--) {
            // Children are checked last to first, so the one drawn on top wins, and the first hit
            // ends the search.
            View child = parent.getChildAt(childCount - 1);
            //判断是否在范围
            if (ViewUtils.isTouchPointInView(parent, child, pt.x, pt.y, ptChild)) {
                //ViewPager或者不可滚动的view继续向下查找
                if (child instanceof ViewPager || !ViewUtils.isScrollableView(child)) {
                    //查找孩子
                    pt.offset(ptChild.x, ptChild.y);
                    // A ViewPager or non-scrollable hit is searched inside with pt shifted by the
                    // offset that isTouchPointInView wrote into ptChild, then pt is restored. A
                    // hit on a non-scrollable leaf therefore returns defaultView, not the leaf.
                    child = findTouchedChild(child, pt, defaultView);
                    pt.offset(-ptChild.x, -ptChild.y);
                }
                return child;
            }
        }//end for
        return defaultView;
    }

    /**
     * 得到滚动的view
     *
     * @param appbarLayout
     */
    protected void resolveTarget(final View appbarLayout, AnimatorBuilder builder) {
        boolean layoutInited = rootView.isInEditMode();
        View scrollView = appbarLayout;
        View finalView;
        // The loop keeps descending while the found view is a NestedScrollingParent that is not a
        // NestedScrollingChild. The first pass may return the start view itself, later passes only its
        // descendants. The loop stops when no new view turns up.
        for (finalView = null; finalView == null || finalView instanceof NestedScrollingParent && !(finalView instanceof NestedScrollingChild); finalView = scrollView) {
            scrollView = findScrollableChild(scrollView, finalView == null);
            if (scrollView == finalView) {
                //没有找到新的可滚动view
                break;
            }
            // Each newly found view, including intermediate parents, gets an app bar listener,
            // except in edit mode.
            if (!layoutInited) {
                AppBarHelper.attachAppBarListener(scrollView, builder, this);
            }
        }
        // After the first pass finalView holds the last view found, so targetView ends as the
        // deepest view reached.
        if (finalView != null) {
            targetView = finalView;
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value is cast to Integer, so the animator must produce ints; a failed cast
        // throws outside the try.
        int tmpScrollY = (Integer) animation.getAnimatedValue();
        try {
            // Scrolls by the change since the last frame, scaled by scaleY and truncated. From -50
            // to -30 at scale 1 it scrolls 20; a change of 3 at scale 0.5 scrolls 1, and the
            // dropped half is not carried over.
            float scrollOffset = (tmpScrollY - lastScrollY) * targetView.getScaleY();
            if (targetView instanceof AbsListView) {
                ViewUtils.scrollListBy((AbsListView) targetView, (int) scrollOffset);
            } else {
                targetView.scrollBy(0, (int) scrollOffset);//scrollBy 相对于上次 继续偏移
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        // Advances even after a swallowed error, so a failed frame is not retried.
        lastScrollY = tmpScrollY;
    }

    /**
     * An app bar that is not fully expanded stops the pull to refresh.
     */
    @Override
    public void setRefreshable(boolean refreshable) {
        // Only the top side is gated; canScrollUp then returns false.
        topEnabled = refreshable;
    }

    /**
     * 设置边界判断
     *
     * @param checker
     */
    @Override
    public void setEdgeState(ViewFilter checker) {
        // A ViewHitChecker replaces the current checker together with its strictMode, anchor and
        // delegate. Any other filter, or null, becomes the delegate of the existing checker.
        if (checker instanceof ViewHitChecker) {
            edgeState = (ViewHitChecker) checker;
        } else {
            edgeState.delegate = checker;
        }
    }
}
