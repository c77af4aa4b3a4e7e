/*
 * Builds the femas widgets in a plain Robolectric activity, from attribute sets or builders, and
 * checks their text, sizing and callbacks; native graphics mode lets one test draw its screen to
 * an image. RefreshView is moved between its loading and retry states, and BaseQuickAdapter is
 * laid out with GridLinearLayoutManager in both orientations to check that the items share the
 * extent evenly.
 */
package com.talsaza.femas.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selratra.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.syvarel.hybridx.RecordingWebView;

import resource.ViewIds;

/** The femas widgets, built with their XML attributes and drawn. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * A fresh started activity per test gives the views a real context and window.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void widgetsTakeTheirAttributesAndDraw() throws Exception {
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);

        // The iconText attribute is a hexadecimal code point, so 2605 becomes the single character
        // U+2605, shown in a typeface other than the default.
        FmFontText icon = new FmFontText(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.iconText, "2605").build());
        assertEquals("\u2605", icon.getText().toString());
        assertNotEquals(Typeface.DEFAULT, icon.getTypeface());
        // Empty text stays empty instead of being converted.
        icon.setText("");
        assertEquals("", icon.getText().toString());
        icon.setText("263A");
        icon.setTextSize(40);
        screen.addView(icon);

        // Built with a maximum of 50, so progress 20 is drawn as 20 of 50.
        FmProgressBar bar = new FmProgressBar.Builder(activity).max(50).build();
        bar.setProgress(20);
        screen.addView(bar);

        // maxHeight 120px caps the scroll view even though its child asks for 1000.
        FmScrollView scroll = new FmScrollView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.maxHeight, "120px").build());
        TextView tall = new TextView(activity);
        tall.setHeight(1000);
        scroll.addView(tall);
        screen.addView(scroll);

        // Draws the screen into an image named fm-views; the size checks come after it because
        // nothing earlier lays the screen out.
        RecordingWebView.png(screen, "fm-views");
        assertEquals(120, scroll.getMeasuredHeight());
        // The bar carries top padding of its own.
        assertTrue(bar.getPaddingTop() > 0);
    }

    @Test
    public void refreshViewSpinsThenOffersRetry() {
        RefreshView refresh = new RefreshView(activity);
        int[] taps = {0};
        refresh.setOnRefreshClickListener(() -> taps[0]++);
        activity.setContentView(refresh);
        // Idle runs the posted work so the loading icon's animation has started before it is
        // checked.
        refresh.showLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refresh.isLoading());
        assertNotNull(refresh.findViewById(ViewIds.LOADING_ICON).getAnimation());
        refresh.dismissLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isLoading());
        // The view is made visible before the retry message is checked, so the check does not
        // depend on what dismissLoading did to the view's own visibility.
        refresh.setVisibility(View.VISIBLE);
        View message = refresh.findViewById(ViewIds.MESSAGE);
        assertEquals(View.VISIBLE, message.getVisibility());
        // Tapping the message calls the refresh listener exactly once.
        message.performClick();
        assertEquals(1, taps[0]);
    }

    @Test
    public void quickAdapterBindsClicksAndGridSizesItems() {
        List<String> data = List.of("IF", "IH", "IC");
        List<String> clicked = new ArrayList<>();
        // Binds each string into text1 of the platform one-line layout.
        BaseQuickAdapter<String, Holder> adapter = new BaseQuickAdapter<String, Holder>(data, android.R.layout.simple_list_item_1) {
            @Override
            protected void onBindViewHolder(Holder holder, String item) {
                holder.setText(android.R.id.text1, item);
            }
        };
        // The listener gets the view, the adapter position and the item, so clicking child 2
        // records 2IC.
        adapter.setClickListener((view, position, item) -> clicked.add(position + item));
        RecyclerView list = new RecyclerView(activity);
        // Horizontal with three spans: a 600 px width over three items makes each item 200 wide.
        list.setLayoutManager(new GridLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false, 3));
        list.setAdapter(adapter);
        activity.setContentView(list, new ViewGroup.LayoutParams(600, 200));
        // Measured and laid out by hand at a fixed 600 by 200, so the child sizes are known
        // without waiting for a layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 200);
        assertEquals(3, list.getChildCount());
        assertEquals(200, list.getChildAt(1).getWidth());
        assertEquals("IH", ((TextView) list.getChildAt(1)).getText().toString());
        list.getChildAt(2).performClick();
        assertEquals(List.of("2IC"), clicked);
    }

    @Test
    public void verticalGridSizesItemsToTheHeight() {
        RecyclerView list = new RecyclerView(activity);
        // The two-argument form lays out vertically: a 600 px height over three items makes each
        // item 200 high.
        list.setLayoutManager(new GridLinearLayoutManager(activity, 3));
        list.setAdapter(new BaseQuickAdapter<String, Holder>(List.of("IF", "IH", "IC"), android.R.layout.simple_list_item_1) {
            @Override
            protected void onBindViewHolder(Holder holder, String item) {
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 600);
        assertEquals(3, list.getChildCount());
        assertEquals(200, list.getChildAt(1).getHeight());
    }

    /**
     * Concrete holder type for the adapters' second type argument, taking the item view in its
     * constructor.
     */
    public static class Holder extends BaseViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
