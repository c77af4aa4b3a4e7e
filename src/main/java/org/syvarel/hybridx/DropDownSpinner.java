/*
 * Spinner that restyles the chosen item's TextView when an item is picked: it becomes a centred
 * single-line label with a shrunken down-arrow in the theme's top-bar foreground colour. It then
 * forwards the position to an optional ItemSelectedListener. The spinner registers itself as its
 * own selection listener in the constructor, so calling setOnItemSelectedListener from outside
 * would replace it and stop both the restyling and the forwarding.
 */
package org.syvarel.hybridx;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

public class DropDownSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {

    /**
     * Narrow callback for owners that only need the picked position, not the adapter view.
     */
    public interface ItemSelectedListener {

        void onPositionSelected(int position);

    }

    private ItemSelectedListener listener = null;

    /**
     * Kept so the theme attribute can be resolved on each selection.
     */
    private Context context;

    public DropDownSpinner(Context context){
        super(context);
        this.context = context;
        setBackgroundResource(DrawableIds.DROP_DOWN_BACKGROUND);
        setPopupBackgroundResource(DrawableIds.DROP_DOWN_POPUP_BACKGROUND);
        setOnItemSelectedListener(this);
        setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        setGravity(Gravity.CENTER);
    }

    // Restyles the selected item view and appends a small down arrow to its text.
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("DropDownView", "onItemSelected() position = " + position);
        // The adapter's item views must be TextViews, or this cast throws.
        TextView tv = (TextView) view;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        String text = tv.getText() + " \u25BC";
        int len = text.length();
        SpannableString ss = new SpannableString(text);
        // Only the last character, the arrow, is drawn at 60% size; the space before it keeps full
        // size.
        ss.setSpan(new RelativeSizeSpan(0.6F), len-1, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(ss);

        TypedValue value = new TypedValue();
        // The attribute resolves to a colour resource id, which is then looked up through the
        // view's resources.
        context.getTheme().resolveAttribute(ResourceIds.TOP_BAR_FOREGROUND, value, true);
        tv.setTextColor(getResources().getColor(value.resourceId));

        tv.setLines(1);
        tv.setMaxEms(9);
        tv.setGravity(Gravity.CENTER);
        tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER_VERTICAL);

        // Runs after the restyling, so the listener sees the arrowed label; with no listener set
        // the selection only restyles.
        if(null != listener){
            listener.onPositionSelected(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    public void setListener(ItemSelectedListener listener) {
        this.listener = listener;
    }

}
