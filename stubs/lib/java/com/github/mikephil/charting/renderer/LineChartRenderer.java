// Stand-in for the chart library's line renderer: draws each data set as a polyline (one colour per
// segment), its filled area through drawFilledPath, circles, values and the highlight lines.
package com.github.mikephil.charting.renderer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChartRenderer {
    protected final LineDataProvider mChart;
    protected final ChartAnimator mAnimator;
    protected final ViewPortHandler mViewPortHandler;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = Resources.getSystem().getDisplayMetrics().density;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setTextAlign(Paint.Align.CENTER);
        mRenderPaint.setTextSize(9 * density);
    }

    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                drawDataSet(c, set);
            }
        }
    }

    private void drawDataSet(Canvas c, LineDataSet set) {
        List<Entry> entries = set.getEntries();
        if (entries.isEmpty()) {
            return;
        }
        // During animateX only the first phaseX share of the entries is drawn.
        int count = Math.max(1, (int) Math.ceil(entries.size() * mAnimator.getPhaseX()));
        float[] pts = new float[count * 2];
        for (int i = 0; i < count; i++) {
            pts[i * 2] = entries.get(i).getXIndex();
            // The value is not scaled by the animator's y phase, which the library applies during
            // animateY.
            pts[i * 2 + 1] = entries.get(i).getVal();
        }
        // Always uses the left axis transformer, while the library uses the transformer for the
        // data set's own axis dependency.
        mChart.getTransformer(YAxis.AxisDependency.LEFT).valuesToPixels(pts);
        if (set.isDrawFilledEnabled()) {
            // Fills down to the bottom of the content area, while the library fills to the level
            // its fill formatter gives.
            float bottom = mViewPortHandler.getContentRect().bottom;
            Path filled = new Path();
            filled.moveTo(pts[0], bottom);
            for (int i = 0; i < count; i++) {
                filled.lineTo(pts[i * 2], pts[i * 2 + 1]);
            }
            filled.lineTo(pts[count * 2 - 2], bottom);
            filled.close();
            drawFilledPath(c, filled, set.getFillColor(), set.getFillAlpha());
        }
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setStrokeWidth(density);
        // Always draws straight segments, even when cubic drawing is on, while the library draws a
        // cubic curve then.
        for (int i = 1; i < count; i++) {
            mRenderPaint.setColor(set.getColor(i - 1));
            c.drawLine(pts[i * 2 - 2], pts[i * 2 - 1], pts[i * 2], pts[i * 2 + 1], mRenderPaint);
        }
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            mRenderPaint.setColor(set.getColor(i));
            if (set.isDrawCirclesEnabled()) {
                c.drawCircle(pts[i * 2], pts[i * 2 + 1], 3 * density, mRenderPaint);
            }
            if (set.isDrawValuesEnabled()) {
                // Uses String.valueOf rather than a value formatter, so the text can differ from
                // the library's formatted values.
                c.drawText(String.valueOf(entries.get(i).getVal()), pts[i * 2], pts[i * 2 + 1] - 5 * density, mRenderPaint);
            }
        }
        mRenderPaint.setStyle(Paint.Style.STROKE);
    }

    /** Fills the area under the line with the fill colour at the fill alpha. */
    protected void drawFilledPath(Canvas c, Path filledPath, int fillColor, int fillAlpha) {
        Paint.Style previous = mRenderPaint.getStyle();
        mRenderPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setColor((fillAlpha << 24) | (fillColor & 0x00FFFFFF));
        c.drawPath(filledPath, mRenderPaint);
        mRenderPaint.setStyle(previous);
    }

    /** Cross lines through the highlighted entry, if its data set draws them. */
    public void drawHighlighted(Canvas c, Highlight highlight) {
        LineDataSet set = mChart.getLineData().getDataSetByIndex(highlight.getDataSetIndex());
        if (set == null || !set.isDrawHighlightIndicatorsEnabled() || set.getEntryCount() == 0) {
            return;
        }
        Entry e = set.getEntryForXIndex(highlight.getXIndex());
        float[] pt = {e.getXIndex(), e.getVal()};
        mChart.getTransformer(YAxis.AxisDependency.LEFT).valuesToPixels(pt);
        RectF r = mViewPortHandler.getContentRect();
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setColor(0xFFFFBB73);
        c.drawLine(pt[0], r.top, pt[0], r.bottom, mRenderPaint);
        c.drawLine(r.left, pt[1], r.right, pt[1], mRenderPaint);
    }
}
