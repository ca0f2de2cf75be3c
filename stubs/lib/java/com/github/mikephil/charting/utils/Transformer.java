// Stand-in for the chart library's Transformer: maps (x index, value) pairs to pixels in the
// content rectangle for one y axis.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private float xRange = 1, yMin, yRange = 1;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /** x indices run from 0 to xRange, values from yMin to yMin + yRange. */
    public void prepare(float xRange, float yMin, float yRange) {
        this.xRange = xRange > 0 ? xRange : 1;
        this.yMin = yMin;
        this.yRange = yRange > 0 ? yRange : 1;
    }

    /** Converts x,y pairs in place. */
    public void valuesToPixels(float[] pts) {
        RectF r = viewPortHandler.getContentRect();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = r.left + pts[i] / xRange * r.width();
            pts[i + 1] = r.bottom - (pts[i + 1] - yMin) / yRange * r.height();
        }
    }

    public float pixelToXIndex(float x) {
        RectF r = viewPortHandler.getContentRect();
        return (x - r.left) / r.width() * xRange;
    }
}
