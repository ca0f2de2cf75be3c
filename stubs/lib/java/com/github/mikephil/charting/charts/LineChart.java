// Stand-in for the chart library's LineChart: keeps its data, axes, renderers, marker and
// listeners; draws the data through its renderers (line renderer, y-axis renderers) and the marker
// over the highlighted entry; a tap highlights the nearest entry and reaches the gesture listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChart extends View implements LineDataProvider {
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Transformer leftTransformer = new Transformer(viewPortHandler);
    private final Transformer rightTransformer = new Transformer(viewPortHandler);
    /**
     * Held for its settings only: onDraw never draws a legend, whereas the library's chart draws
     * one unless the legend is disabled.
     */
    private final Legend legend = new Legend();
    private final ChartAnimator animator = new ChartAnimator(a -> postInvalidate());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final ChartTouchListener touchListener;
    private LineChartRenderer renderer;
    private YAxisRenderer rendererLeftYAxis, rendererRightYAxis;
    private LineData data;
    /**
     * Only one highlight is held, and setData and clear drop it; the library's chart keeps an
     * array of highlights.
     */
    private Highlight highlight;
    private MarkerView markerView;
    private OnChartGestureListener gestureListener;
    /**
     * Empty by default, so no description is drawn until one is set; the library's chart starts
     * with a default description text.
     */
    private String description = "";
    private String noDataText = "No chart data available.";
    private boolean drawGridBackground = true, touchEnabled = true, dragEnabled = true, scaleEnabled = true, autoScaleMinMax;
    private float extraLeft, extraTop, extraRight, extraBottom;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * density);
        renderer = new LineChartRenderer(this, animator, viewPortHandler);
        rendererLeftYAxis = new YAxisRenderer(viewPortHandler, axisLeft, leftTransformer);
        rendererRightYAxis = new YAxisRenderer(viewPortHandler, axisRight, rightTransformer);
        touchListener = new ChartTouchListener(this);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public ChartAnimator getAnimator() {
        return animator;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    @Override
    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? leftTransformer : rightTransformer;
    }

    public void setRenderer(LineChartRenderer renderer) {
        this.renderer = renderer;
    }

    public LineChartRenderer getRenderer() {
        return renderer;
    }

    public void setRendererLeftYAxis(YAxisRenderer renderer) {
        rendererLeftYAxis = renderer;
    }

    public void setRendererRightYAxis(YAxisRenderer renderer) {
        rendererRightYAxis = renderer;
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    @Override
    public LineData getLineData() {
        return data;
    }

    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public MarkerView getMarkerView() {
        return markerView;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return gestureListener;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /** Kept only: the stand-in chart never zooms. */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** Kept only: without zooming the whole data range is always in view. */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMax = enabled;
    }

    /** Extra space around the content, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    public void animateX(int durationMillis) {
        animator.animateX(durationMillis);
    }

    public void highlightValue(Highlight highlight) {
        this.highlight = highlight;
        invalidate();
    }

    public Highlight getHighlight() {
        return highlight;
    }

    /** Highlights the entry of the first data set nearest to the x pixel. */
    public void highlightTouch(float x) {
        if (!hasEntries()) {
            return;
        }
        prepare();
        Entry e = data.getDataSetByIndex(0).getEntryForXIndex(Math.round(leftTransformer.pixelToXIndex(x)));
        highlightValue(e == null ? null : new Highlight(e.getXIndex(), 0));
    }

    public PointF getPosition(Entry e, YAxis.AxisDependency axis) {
        prepare();
        float[] pt = {e.getXIndex(), e.getVal()};
        getTransformer(axis).valuesToPixels(pt);
        return new PointF(pt[0], pt[1]);
    }

    private boolean hasEntries() {
        return data != null && data.getEntryCount() > 0;
    }

    private float widestLabel(YAxis axis) {
        float width = 0;
        for (int i = 0; i < axis.mEntryCount; i++) {
            width = Math.max(width, paint.measureText(axis.getFormattedLabel(i)));
        }
        return axis.isEnabled() ? width + 10 * density : 5 * density;
    }

    /** Sets the axis ranges, the content rectangle and the value-to-pixel mapping. */
    private void prepare() {
        float min = hasEntries() ? data.getYMin() : 0, max = hasEntries() ? data.getYMax() : 1;
        axisLeft.calculate(min, max);
        axisRight.calculate(min, max);
        float textHeight = paint.getTextSize() + 5 * density;
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        viewPortHandler.setContentRect(extraLeft * density + widestLabel(axisLeft),
                extraTop * density + (xAxis.isEnabled() && !bottom ? textHeight : 5 * density),
                getWidth() - extraRight * density - widestLabel(axisRight),
                getHeight() - extraBottom * density - (xAxis.isEnabled() && bottom ? textHeight : 5 * density));
        float xRange = data == null ? 1 : data.getXValCount() - 1;
        leftTransformer.prepare(xRange, axisLeft.getAxisMinimum(), axisLeft.getAxisRange());
        rightTransformer.prepare(xRange, axisRight.getAxisMinimum(), axisRight.getAxisRange());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled ? touchListener.onTouch(event) : super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasEntries()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF7BD11);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        prepare();
        RectF r = viewPortHandler.getContentRect();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(r, paint);
        }
        rendererLeftYAxis.renderGridLines(canvas);
        rendererRightYAxis.renderGridLines(canvas);
        drawXAxis(canvas, r);
        boolean limitsBehind = axisLeft.isDrawLimitLinesBehindDataEnabled();
        if (limitsBehind) drawLimitLines(canvas, r);
        renderer.drawData(canvas);
        if (!limitsBehind) drawLimitLines(canvas, r);
        if (highlight != null) renderer.drawHighlighted(canvas, highlight);
        rendererLeftYAxis.renderAxisLabels(canvas);
        rendererRightYAxis.renderAxisLabels(canvas);
        if (description != null && !description.isEmpty()) {
            paint.setColor(0xFF000000);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - 5 * density, getHeight() - 5 * density, paint);
        }
        if (markerView != null && highlight != null) {
            LineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
            Entry e = set == null ? null : set.getEntryForXIndex(highlight.getXIndex());
            if (e != null) {
                PointF p = getPosition(e, YAxis.AxisDependency.LEFT);
                markerView.draw(canvas, e, highlight, p.x, p.y);
            }
        }
    }

    private void drawLimitLines(Canvas canvas, RectF r) {
        paint.setStyle(Paint.Style.STROKE);
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            for (LimitLine line : axis.getLimitLines()) {
                float[] pt = {0, line.getLimit()};
                getTransformer(axis.getAxisDependency()).valuesToPixels(pt);
                paint.setColor(line.getLineColor());
                paint.setStrokeWidth(line.getLineWidth() * density);
                canvas.drawLine(r.left, pt[1], r.right, pt[1], paint);
            }
        }
    }

    private void drawXAxis(Canvas canvas, RectF r) {
        if (!xAxis.isEnabled()) {
            return;
        }
        List<String> labels = data.getXVals();
        float widest = 0;
        for (String label : labels) widest = Math.max(widest, paint.measureText(label));
        int skip = xAxis.getLabelsToSkip();
        if (skip < 0) {
            skip = (int) Math.ceil(widest * 1.5f * labels.size() / r.width()) - 1;
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float textY = bottom ? r.bottom + paint.getTextSize() + 2 * density : r.top - 3 * density;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < labels.size(); i += Math.max(1, skip + 1)) {
            float[] pt = {i, 0};
            leftTransformer.valuesToPixels(pt);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(xAxis.getGridColor());
                paint.setStrokeWidth(xAxis.getGridLineWidth() * density);
                paint.setPathEffect(xAxis.getGridDashPathEffect());
                canvas.drawLine(pt[0], r.top, pt[0], r.bottom, paint);
                paint.setPathEffect(null);
            }
            float half = paint.measureText(labels.get(i)) / 2;
            float x = xAxis.isAvoidFirstLastClippingEnabled() ? Math.max(half, Math.min(getWidth() - half, pt[0])) : pt[0];
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.getTextColor());
            canvas.drawText(labels.get(i), x, textY, paint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF808080);
            paint.setStrokeWidth(density);
            float y = bottom ? r.bottom : r.top;
            canvas.drawLine(r.left, y, r.right, y, paint);
        }
    }
}
