// Stand-in for the MPAndroidChart library (not served here): a helper of this stand-in, not a
// class the app names. What BarChart and LineChart share, a plain view drawn in onDraw: the legend,
// the description, a y scale with grid lines, the x axis labelled through its formatter, and the
// mapping of entry values to pixels; the subclass draws the entries themselves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.EntrySet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class SimpleChart extends View {

    private static final int GRID_LINES = 5;

    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private String mDescription;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mValueFormat = new DecimalFormat("0.##");
    private final RectF mPlot = new RectF();
    private float mMinX;
    private float mMaxX;
    private float mMinY;
    private float mMaxY;
    protected final float mDensity;

    public SimpleChart(Context context) {
        this(context, null);
    }

    public SimpleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mGridPaint.setColor(Color.LTGRAY);
        mGridPaint.setStrokeWidth(mDensity);
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /**
     * A text drawn at the bottom right; null or empty draws none.
     */
    public void setDescription(String description) {
        mDescription = description;
        invalidate();
    }

    /**
     * The data set to draw, or null when no data has been set.
     */
    protected abstract EntrySet<? extends Entry> getDataSet();

    /**
     * Draws the entries, placed with toPixelX and toPixelY.
     */
    protected abstract void drawEntries(Canvas canvas);

    /**
     * True when the y scale must reach 0, as bars grow from it.
     */
    protected boolean startsAtZero() {
        return false;
    }

    // Each x value from the smallest to the largest owns a slot of equal width; an entry is drawn
    // at the centre of its slot.
    protected float getSlotWidth() {
        return mPlot.width() / (mMaxX - mMinX + 1);
    }

    protected float toPixelX(float x) {
        return mPlot.left + (x - mMinX + 0.5f) * getSlotWidth();
    }

    protected float toPixelY(float y) {
        return mPlot.bottom - (y - mMinY) / (mMaxY - mMinY) * mPlot.height();
    }

    protected String formatValue(float value) {
        return mValueFormat.format(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float gap = 4 * mDensity;

        EntrySet<? extends Entry> set = getDataSet();
        if (set == null || set.getEntries().isEmpty()) {
            mTextPaint.setColor(Color.GRAY);
            mTextPaint.setTextSize(12 * mDensity);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data", (left + right) / 2, (top + bottom) / 2, mTextPaint);
            return;
        }

        float legendHeight = drawLegend(canvas, set, left, top, right, bottom);
        if (mLegend.getPosition() == Legend.LegendPosition.ABOVE_CHART_CENTER) {
            top += legendHeight;
        } else {
            bottom -= legendHeight;
        }

        mTextPaint.setTextSize(10 * mDensity);
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        if (mDescription != null && !mDescription.isEmpty()) {
            mTextPaint.setColor(Color.DKGRAY);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, right, bottom - metrics.descent, mTextPaint);
            bottom -= mTextPaint.getFontSpacing() + gap;
        }

        findRanges(set);

        String[] yLabels = new String[GRID_LINES];
        float yLabelWidth = 0;
        for (int i = 0; i < GRID_LINES; i++) {
            yLabels[i] = formatValue(mMinY + (mMaxY - mMinY) * i / (GRID_LINES - 1));
            yLabelWidth = Math.max(yLabelWidth, mTextPaint.measureText(yLabels[i]));
        }
        float labelHeight = mTextPaint.getFontSpacing();
        boolean labelsBelow = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (labelsBelow) {
            bottom -= labelHeight + gap;
        } else {
            top += labelHeight + gap;
        }
        mPlot.set(left + yLabelWidth + gap, top + labelHeight / 2, right - gap, bottom);
        if (mPlot.width() <= 0 || mPlot.height() <= 0) {
            return;
        }

        // The y scale: grid lines with their values at the left.
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < GRID_LINES; i++) {
            float y = mPlot.bottom - mPlot.height() * i / (GRID_LINES - 1);
            canvas.drawLine(mPlot.left, y, mPlot.right, y, mGridPaint);
            canvas.drawText(yLabels[i], mPlot.left - gap,
                    y - (metrics.ascent + metrics.descent) / 2, mTextPaint);
        }

        // The x labels, one per entry, skipping a label that would overlap the one before it.
        IAxisValueFormatter formatter = mXAxis.getValueFormatter();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float baseline = labelsBelow ? mPlot.bottom + gap - metrics.ascent
                : mPlot.top - gap - metrics.descent;
        float lastRight = Float.NEGATIVE_INFINITY;
        for (Entry entry : set.getEntries()) {
            String label = formatter != null ? formatter.getFormattedValue(entry.getX(), mXAxis)
                    : formatValue(entry.getX());
            if (label == null) {
                continue;
            }
            float width = mTextPaint.measureText(label);
            float x = toPixelX(entry.getX());
            if (x - width / 2 < lastRight + gap) {
                continue;
            }
            canvas.drawText(label, x, baseline, mTextPaint);
            lastRight = x + width / 2;
        }

        drawEntries(canvas);
    }

    private void findRanges(EntrySet<? extends Entry> set) {
        mMinX = Float.POSITIVE_INFINITY;
        mMaxX = Float.NEGATIVE_INFINITY;
        mMinY = startsAtZero() ? 0 : Float.POSITIVE_INFINITY;
        mMaxY = startsAtZero() ? 0 : Float.NEGATIVE_INFINITY;
        for (Entry entry : set.getEntries()) {
            mMinX = Math.min(mMinX, entry.getX());
            mMaxX = Math.max(mMaxX, entry.getX());
            mMinY = Math.min(mMinY, entry.getY());
            mMaxY = Math.max(mMaxY, entry.getY());
        }
        // A flat scale would divide by zero: widen it around the value (from 0 up for bars at 0).
        if (mMaxY - mMinY == 0) {
            if (startsAtZero() && mMinY == 0) {
                mMaxY = 1;
            } else {
                mMinY -= 1;
                mMaxY += 1;
            }
        }
    }

    // Draws the form (a square in the set's first colour) and the label, centred; returns the
    // height taken.
    private float drawLegend(Canvas canvas, EntrySet<? extends Entry> set, float left, float top,
                             float right, float bottom) {
        String label = set.getLabel() == null ? "" : set.getLabel();
        float gap = 4 * mDensity;
        float formSize = mLegend.getFormSize() * mDensity;
        mTextPaint.setTextSize(mLegend.getTextSize() * mDensity);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(Color.BLACK);
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        float height = Math.max(mTextPaint.getFontSpacing(), formSize);
        float width = mTextPaint.measureText(label) + (formSize > 0 ? formSize + gap : 0);

        float x = (left + right - width) / 2;
        float centerY = mLegend.getPosition() == Legend.LegendPosition.ABOVE_CHART_CENTER
                ? top + height / 2 : bottom - height / 2;
        if (formSize > 0) {
            Paint formPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            formPaint.setColor(set.getColor(0));
            canvas.drawRect(x, centerY - formSize / 2, x + formSize, centerY + formSize / 2,
                    formPaint);
            x += formSize + gap;
        }
        canvas.drawText(label, x, centerY - (metrics.ascent + metrics.descent) / 2, mTextPaint);
        return height + gap;
    }
}
