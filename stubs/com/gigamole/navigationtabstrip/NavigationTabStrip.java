/* Stand-in for NavigationTabStrip (com.gigamole.navigationtabstrip), which no registry serves: a
 * row of titles with a line under the selected one. Tapping a title selects it and moves the
 * attached ViewPager to that page; paging the ViewPager selects the matching title. No
 * animation: the strip factor and animation duration are accepted and not used. */
package com.gigamole.navigationtabstrip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The library's strip extends View and draws its titles itself; this stub instead holds one
 * TextView child per title, so its child views and getChildCount differ from the library.
 */
public class NavigationTabStrip extends LinearLayout {

    private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF stripBounds = new RectF();
    private float stripWeight;
    private float cornersRadius;
    private Typeface typeface;
    private ViewPager viewPager;
    private int tabIndex = -1;

    public NavigationTabStrip(Context context) {
        this(context, null);
    }

    public NavigationTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        stripPaint.setColor(Color.RED);
        stripWeight = 10;
    }

    public void setTitles(String... titles) {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView title = new TextView(getContext());
            title.setText(titles[i]);
            title.setGravity(Gravity.CENTER);
            if (typeface != null) {
                title.setTypeface(typeface);
            }
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        tabIndex = -1;
        selectTab(0);
    }

    public void setStripColor(int color) {
        stripPaint.setColor(color);
        invalidate();
    }

    public void setStripWeight(float stripWeight) {
        this.stripWeight = stripWeight;
        invalidate();
    }

    public void setStripFactor(float stripFactor) {
    }

    /**
     * Ignored, so the strip is always a line; the library also offers StripType.POINT.
     */
    public void setStripType(StripType stripType) {
    }

    /**
     * Ignored, so the strip always sits at the bottom; the library also offers StripGravity.TOP.
     */
    public void setStripGravity(StripGravity stripGravity) {
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTypeface(typeface);
        }
    }

    public void setCornersRadius(float cornersRadius) {
        this.cornersRadius = cornersRadius;
        invalidate();
    }

    public void setAnimationDuration(int animationDuration) {
    }

    public void setViewPager(ViewPager viewPager, int index) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        selectTab(index);
    }

    /** Marks the title at index as selected and, if a ViewPager is attached, shows that page. */
    private void selectTab(int index) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        tabIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        if (viewPager != null && viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index, true);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (tabIndex >= 0 && tabIndex < getChildCount()) {
            View title = getChildAt(tabIndex);
            stripBounds.set(title.getLeft(), getHeight() - stripWeight, title.getRight(), getHeight());
            canvas.drawRoundRect(stripBounds, cornersRadius, cornersRadius, stripPaint);
        }
    }

    public enum StripType {
        LINE
    }

    public enum StripGravity {
        BOTTOM
    }
}
