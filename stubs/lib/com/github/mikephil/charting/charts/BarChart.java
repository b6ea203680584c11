// Stand-in for the MPAndroidChart library (not served here): only the members this app calls. A
// plain view drawing one bar per entry, from 0 to its value, each in its data set colour, with
// the value above it in the value text colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.EntrySet;

import java.util.List;

public class BarChart extends SimpleChart {

    private BarData mData;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    /** The data given to setData, or null (as the library's Chart.getData). */
    public BarData getData() {
        return mData;
    }

    @Override
    protected EntrySet<? extends Entry> getDataSet() {
        return mData == null ? null : mData.getDataSet();
    }

    @Override
    protected boolean startsAtZero() {
        return true;
    }

    @Override
    protected void drawEntries(Canvas canvas) {
        BarDataSet set = mData.getDataSet();
        List<BarEntry> entries = set.getEntries();
        float halfWidth = getSlotWidth() * 0.4f;
        float zero = toPixelY(0);
        mValuePaint.setColor(set.getValueTextColor());
        mValuePaint.setTextSize(9 * mDensity);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            BarEntry entry = entries.get(i);
            float x = toPixelX(entry.getX());
            float y = toPixelY(entry.getY());
            mBarPaint.setColor(set.getColor(i));
            canvas.drawRect(x - halfWidth, Math.min(y, zero), x + halfWidth, Math.max(y, zero),
                    mBarPaint);
            canvas.drawText(formatValue(entry.getY()), x, Math.min(y, zero) - 2 * mDensity,
                    mValuePaint);
        }
    }
}
