package com.talsaza.femas.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import resource.Layouts;
import resource.ViewIds;

/**
 * New-user guide: shows the images of the extra "image_res_ids" one after another, a tap moves
 * on, and after the last one it finishes with RESULT_OK so the splash opens the main page.
 */
public class FmUserGuideActivity extends FmBaseActivity {

    private int[] imageResIds;
    private int index;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageResIds = getIntent().getIntArrayExtra("image_res_ids");
        imageView = findViewById(ViewIds.guideImage);
        imageView.setOnClickListener(v -> showNext());
        index = -1;
        showNext();
    }

    private void showNext() {
        index++;
        if (imageResIds == null || index >= imageResIds.length) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        imageView.setImageResource(imageResIds[index]);
    }

    @Override
    protected int setContentView() {
        return Layouts.fmActivityUserGuide;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }
}
