/* Stand-in for MaterialRefreshLayout (com.cjj), which no registry serves: a FrameLayout around
 * one scrollable child. Pulling down while the child is at its top starts a refresh
 * (onRefresh); pulling up while the child is at its end, with load-more enabled, starts a
 * load-more (onRefreshLoadMore). A small progress bar shows while either runs, until
 * finishRefresh() / finishRefreshLoadMore(). Load-more is enabled by the
 * XML attribute isLoadMore="true", as in the library. */
package com.cjj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * This stub shows plain indeterminate ProgressBars, 48 dp square, and only shifts the child by
 * half the drag, capped at twice that size. Of the XML attributes it reads only isLoadMore. The
 * library instead draws its own wave and circular progress header, and also takes overlay, wave
 * and progress colour settings from attributes.
 */
public class MaterialRefreshLayout extends FrameLayout {

    private static final int NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private final ProgressBar header;
    private final ProgressBar footer;
    private final int touchSlop;
    private final float triggerDistance;

    private MaterialRefreshListener listener;
    private boolean loadMore;
    private boolean refreshing;
    private boolean loadingMore;
    private float startY;
    private int dragMode = NONE;

    public MaterialRefreshLayout(Context context) {
        this(context, null);
    }

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 48 * getResources().getDisplayMetrics().density;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("isLoadMore".equals(attrs.getAttributeName(i))) {
                    loadMore = attrs.getAttributeBooleanValue(i, false);
                }
            }
        }
        header = addIndicator(context, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        footer = addIndicator(context, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private ProgressBar addIndicator(Context context, int gravity) {
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        bar.setVisibility(GONE);
        int size = (int) triggerDistance;
        addView(bar, new LayoutParams(size, size, gravity));
        return bar;
    }

    public void setMaterialRefreshListener(MaterialRefreshListener listener) {
        this.listener = listener;
    }

    /** Starts a refresh as if the user had pulled down. */
    public void autoRefresh() {
        if (refreshing || loadingMore) {
            return;
        }
        refreshing = true;
        show(header);
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    /** Starts a load-more as if the user had pulled up at the end; needs load-more enabled. */
    public void autoRefreshLoadMore() {
        if (!loadMore) {
            throw new IllegalStateException("load-more is not enabled: call setLoadMore(true)");
        }
        if (refreshing || loadingMore) {
            return;
        }
        loadingMore = true;
        show(footer);
        if (listener != null) {
            listener.onRefreshLoadMore(this);
        }
    }

    public void finishRefresh() {
        header.setVisibility(GONE);
        if (refreshing) {
            refreshing = false;
            if (listener != null) {
                listener.onfinish();
            }
        }
    }

    public void finishRefreshLoadMore() {
        footer.setVisibility(GONE);
        if (loadingMore) {
            loadingMore = false;
            if (listener != null) {
                listener.onfinish();
            }
        }
    }

    private void show(ProgressBar indicator) {
        indicator.setVisibility(VISIBLE);
        indicator.bringToFront();
    }

    /** The scrollable child: the first child that is not one of the two indicators. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    /** Which pull a vertical move of dy would start, given where the child is scrolled to. */
    private int pullFor(float dy) {
        if (refreshing || loadingMore) {
            return NONE;
        }
        View content = content();
        if (dy > touchSlop && (content == null || !content.canScrollVertically(-1))) {
            return PULL_DOWN;
        }
        if (dy < -touchSlop && loadMore && (content == null || !content.canScrollVertically(1))) {
            return PULL_UP;
        }
        return NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                dragMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                dragMode = pullFor(ev.getY() - startY);
                break;
            default:
                break;
        }
        return dragMode != NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = content();
        float offset = (ev.getY() - startY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                dragMode = NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == NONE) {
                    dragMode = pullFor(ev.getY() - startY);
                }
                if (content != null && dragMode == PULL_DOWN) {
                    content.setTranslationY(Math.max(0, Math.min(offset, 2 * triggerDistance)));
                } else if (content != null && dragMode == PULL_UP) {
                    content.setTranslationY(Math.min(0, Math.max(offset, -2 * triggerDistance)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (content != null) {
                    content.setTranslationY(0);
                }
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (released && dragMode == PULL_DOWN && offset >= triggerDistance) {
                    autoRefresh();
                } else if (released && dragMode == PULL_UP && -offset >= triggerDistance) {
                    autoRefreshLoadMore();
                }
                dragMode = NONE;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
