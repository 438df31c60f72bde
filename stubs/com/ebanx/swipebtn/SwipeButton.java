/* Stand-in for SwipeButton (com.ebanx.swipebtn), which no registry serves: a track with a
 * sliding thumb. Dragging the thumb right across most of the track (85 %) makes the button
 * active; when active, dragging it back left makes it inactive. Each change is reported to the
 * OnStateChangeListener. toggleState() does the same as a completed swipe. */
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class SwipeButton extends RelativeLayout {

    private static final float COMPLETE_FRACTION = 0.85f;

    private final View thumb;
    private final int touchSlop;
    private OnStateChangeListener listener;
    private boolean active;
    private float startX;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(Color.LTGRAY);
        thumb = new View(context);
        thumb.setBackgroundColor(Color.DKGRAY);
        int width = (int) (56 * getResources().getDisplayMetrics().density);
        addView(thumb, new LayoutParams(width, LayoutParams.MATCH_PARENT));
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void toggleState() {
        active = !active;
        thumb.setTranslationX(active ? travel() : 0);
        if (listener != null) {
            listener.onStateChange(active);
        }
    }

    /** How far the thumb can move along the track. */
    private float travel() {
        return Math.max(0, getWidth() - thumb.getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float dx = event.getX() - startX;
        float base = active ? travel() : 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                thumb.setTranslationX(Math.max(0, Math.min(travel(), base + dx)));
                return true;
            case MotionEvent.ACTION_UP:
                float needed = Math.max(touchSlop, travel() * COMPLETE_FRACTION);
                if (active ? -dx >= needed : dx >= needed) {
                    toggleState();
                } else {
                    thumb.setTranslationX(base);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                thumb.setTranslationX(base);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
