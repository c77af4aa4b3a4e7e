/*
 * A horizontal RadioGroup whose children are TabButton radio buttons. addTab appends a tab, and
 * selectTab checks one by its position. Each check change is converted from a view id to the
 * child's index and passed to the OnTabSelectedListener. TabButton takes its text colour and
 * background from the current theme.
 */
package org.syvarel.hybridx;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

public class TabsView extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

  private OnTabSelectedListener tabListener = null;

  public TabsView(Context context) {
    super(context);
    setPadding(10,0,10,0);
    setOrientation(RadioGroup.HORIZONTAL); // 设置为水平布局
    setOnCheckedChangeListener(this);
    setGravity(Gravity.CENTER_HORIZONTAL);
  }

  public void selectTab(int tabIndex) {
    // The cast assumes every child is a TabButton. An out-of-range index gets null from getChildAt
    // and is ignored.
    TabButton checkedTab = (TabButton) getChildAt(tabIndex);
    if (null != checkedTab) {
      // RadioGroup unchecks the previously checked tab and calls onCheckedChanged.
      checkedTab.setChecked(true);
    }
  }

  public void addTab(TabButton tabItem) {
    RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
    super.addView(tabItem, layoutParams);
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    Log.d("TabsView", "onCheckedChanged id="+checkedId);
    if (tabListener != null) {
      // checkedId is a view id, so the child is looked up by id and turned into its position.
      // After a clearCheck the id is -1, no child matches, and the listener receives -1.
      int selectedTabIndex = group.indexOfChild(group.findViewById(checkedId));
      tabListener.onTabSelected(selectedTabIndex);
    }
  }

  public interface OnTabSelectedListener {
    void onTabSelected(int index);
  }

  public void setListener(OnTabSelectedListener listener) {
    tabListener = listener;
  }

  public static class TabButton extends AppCompatRadioButton {
    public TabButton(Context context) {
      super(context);
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      setButtonDrawable(android.R.color.transparent); // 去除默认的按钮形状
      TypedValue typedValue = new TypedValue();
      // With resolveRefs true, resourceId holds the referenced resource, which is used here as a
      // colour resource id; the same TypedValue is then reused for the background attribute.
      context.getTheme().resolveAttribute(ResourceIds.TOP_BAR_FOREGROUND, typedValue, true);
      int textColor = typedValue.resourceId;
      setTextColor(context.getResources().getColor(textColor));
      context.getTheme().resolveAttribute(ResourceIds.TAB_BACKGROUND, typedValue, true);
      int bgColor = typedValue.resourceId;
      setBackgroundResource(bgColor);
      setGravity(Gravity.CENTER);
      setPadding(15, 0, 15, 0);
    }
  }

}
