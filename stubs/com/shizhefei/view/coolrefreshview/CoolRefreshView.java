/*
 * Replacement for the CoolRefreshView library (not served by any registry): a frame around one
 * scrolling view; pulling it down from its top and letting go asks for a refresh.
 */
package com.shizhefei.view.coolrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class CoolRefreshView extends FrameLayout {
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float downY;

    public CoolRefreshView(Context context) {
        this(context, null);
    }

    public CoolRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        setAlpha(refreshing ? 0.6f : 1f);
    }

    private float pullDistance(MotionEvent event) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null || child.canScrollVertically(-1)) return 0;
        return event.getY() - downY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            return false;
        }
        // Taken at the touch slop, before the scrolling child claims the same move for itself.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing
                && pullDistance(event) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !refreshing
                && pullDistance(event) > 64 * getResources().getDisplayMetrics().density
                && onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
        return true;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
