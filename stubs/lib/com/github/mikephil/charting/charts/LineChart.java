// Stand-in for the MPAndroidChart library (not served here): only the members this app calls. A
// plain view drawing a line through the entries in their order, a circle with a hole at each
// entry, and the value above it in the value text colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.EntrySet;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends SimpleChart {

    private LineData mData;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    /** The data given to setData, or null (as the library's Chart.getData). */
    public LineData getData() {
        return mData;
    }

    @Override
    protected EntrySet<? extends Entry> getDataSet() {
        return mData == null ? null : mData.getDataSet();
    }

    @Override
    protected void drawEntries(Canvas canvas) {
        LineDataSet set = mData.getDataSet();
        List<Entry> entries = set.getEntries();

        Path path = new Path();
        for (int i = 0; i < entries.size(); i++) {
            float x = toPixelX(entries.get(i).getX());
            float y = toPixelY(entries.get(i).getY());
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2 * mDensity);
        mLinePaint.setColor(set.getColor(0));
        canvas.drawPath(path, mLinePaint);

        mValuePaint.setColor(set.getValueTextColor());
        mValuePaint.setTextSize(9 * mDensity);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        float radius = 4 * mDensity;
        for (Entry entry : entries) {
            float x = toPixelX(entry.getX());
            float y = toPixelY(entry.getY());
            mCirclePaint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, radius, mCirclePaint);
            mCirclePaint.setColor(set.getCircleHoleColor());
            canvas.drawCircle(x, y, radius / 2, mCirclePaint);
            canvas.drawText(formatValue(entry.getY()), x, y - radius - 2 * mDensity, mValuePaint);
        }
    }
}
