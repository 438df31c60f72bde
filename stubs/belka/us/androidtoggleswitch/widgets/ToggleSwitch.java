/* Stand-in for ToggleSwitch (belka.us.androidtoggleswitch.widgets), which no registry serves: a
 * row of labels of which at most one is checked; tapping a label checks it. No label is checked
 * at first, and getCheckedTogglePosition() then returns -1. */
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Label colours here are fixed greys and white, and the constructor's attributes reach only
 * LinearLayout. The library instead reads its toggle labels and its active and inactive colours
 * from its own XML attributes.
 */
public class ToggleSwitch extends LinearLayout {

    private int checkedPosition = -1;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setLabels(ArrayList<String> labels) {
        removeAllViews();
        checkedPosition = -1;
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < labels.size(); i++) {
            final int position = i;
            TextView label = new TextView(getContext());
            label.setText(labels.get(i));
            label.setGravity(Gravity.CENTER);
            label.setPadding(padding, padding, padding, padding);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    check(position);
                }
            });
            addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        check(-1);
    }

    public int getCheckedTogglePosition() {
        return checkedPosition;
    }

    private void check(int position) {
        checkedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            TextView label = (TextView) getChildAt(i);
            boolean checked = i == position;
            label.setSelected(checked);
            label.setBackgroundColor(checked ? Color.DKGRAY : Color.LTGRAY);
            label.setTextColor(checked ? Color.WHITE : Color.DKGRAY);
        }
    }
}
