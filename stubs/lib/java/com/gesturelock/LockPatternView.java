// Stand-in for the gesture-lock pattern view library: a 3x3 grid of cells; touching and dragging
// across the cells draws a pattern and reports it to an OnPatternListener.
package com.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

    public enum DisplayMode { Correct, Animate, Wrong }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /** One dot of the grid, equal to another with the same row and column. */
    public static class Cell {
        private final int row, column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            return row * 3 + column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    /** Cells as digits 0-8 (row * 3 + column) in drawing order. */
    public static String patternToString(List<Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        if (pattern != null) {
            for (Cell cell : pattern) {
                sb.append(cell.row * 3 + cell.column);
            }
        }
        return sb.toString();
    }

    private final ArrayList<Cell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inProgress;
    private float touchX, touchY;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    private float centerX(int column) {
        return (column + 0.5f) * getWidth() / 3f;
    }

    private float centerY(int row) {
        return (row + 0.5f) * getHeight() / 3f;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 3f * 0.35f;
    }

    private Cell hit(float x, float y) {
        float r = radius();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column), dy = y - centerY(row);
                if (dx * dx + dy * dy <= r * r) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        if (pattern.contains(cell)) {
            return;
        }
        if (pattern.isEmpty()) {
            inProgress = true;
            if (listener != null) listener.onPatternStart();
        } else {
            // A stroke straight across an unused cell takes that cell too.
            Cell last = pattern.get(pattern.size() - 1);
            int r = last.row + cell.row, c = last.column + cell.column;
            if (r % 2 == 0 && c % 2 == 0) {
                Cell middle = new Cell(r / 2, c / 2);
                if (!pattern.contains(middle)) {
                    pattern.add(middle);
                    if (listener != null) listener.onPatternCellAdded(new ArrayList<>(pattern));
                }
            }
        }
        pattern.add(cell);
        if (listener != null) listener.onPatternCellAdded(new ArrayList<>(pattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean hadPattern = !pattern.isEmpty();
                clearPattern();
                if (hadPattern && listener != null) listener.onPatternCleared();
                track(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    track(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                track(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                track(event.getX(), event.getY());
                inProgress = false;
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                boolean cleared = !pattern.isEmpty();
                clearPattern();
                if (cleared && listener != null) listener.onPatternCleared();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void track(float x, float y) {
        touchX = x;
        touchY = y;
        Cell cell = hit(x, y);
        if (cell != null) {
            addCell(cell);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = displayMode == DisplayMode.Wrong ? 0xFFE53935 : displayMode == DisplayMode.Animate ? 0xFF43A047 : 0xFF2196F3;
        float r = radius();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 8f);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean on = pattern.contains(new Cell(row, column));
                paint.setColor(on ? color : 0xFFB0B0B0);
                canvas.drawCircle(centerX(column), centerY(row), r, paint);
                if (on) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX(column), centerY(row), r / 3f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
            }
        }
        if (pattern.isEmpty()) {
            return;
        }
        path.reset();
        for (int i = 0; i < pattern.size(); i++) {
            Cell cell = pattern.get(i);
            if (i == 0) path.moveTo(centerX(cell.column), centerY(cell.row));
            else path.lineTo(centerX(cell.column), centerY(cell.row));
        }
        if (inProgress) {
            path.lineTo(touchX, touchY);
        }
        paint.setColor(color);
        paint.setStrokeWidth(r / 5f);
        canvas.drawPath(path, paint);
    }
}
