// Stand-in for the chart library's XAxis: label position, edge clipping and label spacing.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping;
    private int labelsToSkip = -1;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }

    /** Draws a label, then skips the given number of x values. */
    public void setLabelsToSkip(int count) {
        labelsToSkip = Math.max(0, count);
    }

    /** Back to spacing the labels so they don't overlap. */
    public void resetLabelsToSkip() {
        labelsToSkip = -1;
    }

    /** The set spacing, or -1 for automatic. */
    public int getLabelsToSkip() {
        return labelsToSkip;
    }
}
