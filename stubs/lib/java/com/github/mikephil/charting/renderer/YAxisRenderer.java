// Stand-in for the chart library's y-axis renderer: grid lines, axis line and the labels, which it
// places beside the content and draws through drawYLabels.
package com.github.mikephil.charting.renderer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class YAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final YAxis mYAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = Resources.getSystem().getDisplayMetrics().density;

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mYAxis = yAxis;
        mTrans = trans;
        // The label size is always 10 density pixels here; the library's renderer sets it from the
        // axis's own text size when it draws the labels.
        mAxisLabelPaint.setTextSize(10 * density);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /** Label positions: x,y pixel pairs, the y of label i at index i * 2 + 1. */
    private float[] positions() {
        float[] positions = new float[mYAxis.mEntryCount * 2];
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            positions[i * 2 + 1] = mYAxis.mEntries[i];
        }
        mTrans.valuesToPixels(positions);
        return positions;
    }

    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled()) {
            return;
        }
        RectF r = mViewPortHandler.getContentRect();
        if (mYAxis.isDrawGridLinesEnabled()) {
            linePaint.setColor(mYAxis.getGridColor());
            linePaint.setStrokeWidth(mYAxis.getGridLineWidth() * density);
            linePaint.setPathEffect(mYAxis.getGridDashPathEffect());
            float[] positions = positions();
            for (int i = 1; i < positions.length; i += 2) {
                c.drawLine(r.left, positions[i], r.right, positions[i], linePaint);
            }
            linePaint.setPathEffect(null);
        }
        // The library draws the axis line in renderAxisLine, in the axis's line colour and width;
        // this stub draws it from renderGridLines, in fixed grey one density pixel wide.
        if (mYAxis.isDrawAxisLineEnabled()) {
            float x = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT ? r.left : r.right;
            linePaint.setColor(0xFF808080);
            linePaint.setStrokeWidth(density);
            c.drawLine(x, r.top, x, r.bottom, linePaint);
        }
    }

    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled()) {
            return;
        }
        RectF r = mViewPortHandler.getContentRect();
        boolean left = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        mAxisLabelPaint.setColor(mYAxis.getTextColor());
        mAxisLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? r.left - 5 * density : r.right + 5 * density;
        drawYLabels(c, x, positions(), mAxisLabelPaint.getTextSize() / 3f);
    }

    protected void drawYLabels(Canvas c, float fixedPosition, float[] positions, float offset) {
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            if (!mYAxis.isDrawTopYLabelEntryEnabled() && i >= mYAxis.mEntryCount - 1) {
                return;
            }
            c.drawText(mYAxis.getFormattedLabel(i), fixedPosition, positions[i * 2 + 1] + offset, mAxisLabelPaint);
        }
    }
}
