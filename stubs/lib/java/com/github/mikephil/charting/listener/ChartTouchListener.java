// Stand-in for the chart library's touch handling: a tap highlights the nearest entry and reaches
// the gesture listener as a single tap; a drag (when enabled) moves the highlight along.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.charts.LineChart;

public class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, SINGLE_TAP }

    private final LineChart chart;
    private final int touchSlop;
    private float downX, downY;
    private ChartGesture lastGesture = ChartGesture.NONE;

    public ChartTouchListener(LineChart chart) {
        this.chart = chart;
        touchSlop = ViewConfiguration.get(chart.getContext()).getScaledTouchSlop();
    }

    /**
     * Only gesture start, gesture end and single tap reach the listener here, while the library's
     * handler also reports long press, double tap, fling, scale and translate, and zooms and pans
     * the chart.
     */
    public boolean onTouch(MotionEvent me) {
        OnChartGestureListener listener = chart.getOnChartGestureListener();
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = me.getX();
                downY = me.getY();
                lastGesture = ChartGesture.NONE;
                if (listener != null) listener.onChartGestureStart(me, lastGesture);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(me.getX() - downX, me.getY() - downY) > touchSlop) {
                    lastGesture = ChartGesture.DRAG;
                }
                if (lastGesture == ChartGesture.DRAG && chart.isDragEnabled()) {
                    chart.highlightTouch(me.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (lastGesture == ChartGesture.NONE) {
                    lastGesture = ChartGesture.SINGLE_TAP;
                    chart.highlightTouch(me.getX());
                    if (listener != null) listener.onChartSingleTapped(me);
                }
                if (listener != null) listener.onChartGestureEnd(me, lastGesture);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onChartGestureEnd(me, lastGesture);
                break;
        }
        return true;
    }
}
