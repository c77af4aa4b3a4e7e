/*
 * Holds one process-wide stack of live activities, which the lifecycle callbacks fill and empty,
 * and passes each call straight through to java.util.Stack.
 */
package org.syvarel.hybridx;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用程序Activity堆栈管理器
 */
public class ActivityStack {
    private Stack<Activity> activities = new Stack<>();

    private ActivityStack() {
    }

    /**
     * The holder class is initialized only on the first getInstance call, which gives lazy
     * creation without explicit locking.
     */
    private static class InstanceHolder {
        private static final ActivityStack INSTANCE = new ActivityStack();
    }

    public static ActivityStack getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Activity push(Activity activity) {
        return activities.push(activity);
    }

    /**
     * peek and pop throw EmptyStackException when no activity is on the stack.
     */
    public Activity peek() {
        return activities.peek();
    }

    public boolean remove(Activity activity) {
        return activities.remove(activity);
    }

    public Activity pop() {
        return activities.pop();
    }

    public int size() {
        return activities.size();
    }
}
