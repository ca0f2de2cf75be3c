// Stand-in for the chart library's YAxis: value range (from the data or set by hand), evenly spread
// labels (mEntries / mEntryCount), a value formatter and limit lines.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private static final YAxisValueFormatter DEFAULT_FORMATTER = new YAxisValueFormatter() {
        private final DecimalFormat format = new DecimalFormat("0.##");

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            return format.format(value);
        }
    };

    /** Label values from bottom to top, and their number. */
    public float[] mEntries = new float[0];
    public int mEntryCount;

    private final AxisDependency dependency;
    private final List<LimitLine> limitLines = new ArrayList<>();
    private YAxisValueFormatter valueFormatter;
    private boolean startAtZero = true;
    private int labelCount = 6;
    private float customMin = Float.NaN, customMax = Float.NaN;
    private float axisMin, axisMax = 1;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return dependency;
    }

    public void setStartAtZero(boolean enabled) {
        startAtZero = enabled;
    }

    /** The labels are always spread evenly over the whole range, so force changes nothing here. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public YAxisValueFormatter getValueFormatter() {
        return valueFormatter == null ? DEFAULT_FORMATTER : valueFormatter;
    }

    public void setAxisMaxValue(float max) {
        customMax = max;
    }

    public void setAxisMinValue(float min) {
        customMin = min;
    }

    public float getAxisMinimum() {
        return axisMin;
    }

    public float getAxisRange() {
        return axisMax - axisMin;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public boolean isDrawTopYLabelEntryEnabled() {
        return true;
    }

    public String getFormattedLabel(int index) {
        return index < 0 || index >= mEntryCount ? "" : getValueFormatter().getFormattedValue(mEntries[index], this);
    }

    /** Sets the range from the data's range (padded by a tenth unless set by hand) and the labels. */
    public void calculate(float dataMin, float dataMax) {
        float min = startAtZero ? Math.min(0, dataMin) : dataMin;
        float max = startAtZero ? Math.max(0, dataMax) : dataMax;
        float space = (max - min) == 0 ? Math.max(1, Math.abs(max)) * 0.1f : (max - min) * 0.1f;
        axisMin = !Float.isNaN(customMin) ? customMin : (startAtZero && min == 0 ? 0 : min - space);
        axisMax = !Float.isNaN(customMax) ? customMax : max + space;
        if (axisMax <= axisMin) {
            axisMax = axisMin + 1;
        }
        mEntryCount = labelCount;
        mEntries = new float[mEntryCount];
        for (int i = 0; i < mEntryCount; i++) {
            mEntries[i] = axisMin + i * (axisMax - axisMin) / (mEntryCount - 1);
        }
    }
}
