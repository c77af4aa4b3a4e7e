package com.wellebex.khylib.view;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the account-opening SDK's loading view (not served by any registry): a spinner and
 * a word, centred in the given size.
 */
public class LLoading extends LinearLayout {
    public LLoading(Activity activity, int width, int height) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setMinimumWidth(width);
        setMinimumHeight(height);
        addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText("加载中…");
        addView(text);
    }
}
