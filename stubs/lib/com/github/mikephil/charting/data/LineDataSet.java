// Stand-in for the MPAndroidChart library (not served here): only the members this app calls. The
// points of a line chart with their label, the line colour and the colours of the circle drawn at
// each point and of its hole.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet extends EntrySet<Entry> {

    private int mCircleColor = Color.rgb(64, 128, 224);
    private int mCircleHoleColor = Color.WHITE;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleHoleColor(int color) {
        mCircleHoleColor = color;
    }

    public int getCircleHoleColor() {
        return mCircleHoleColor;
    }
}
