// Stand-in for the MPAndroidChart library (not served here): a helper of this stand-in, not a
// class the app names. What BarDataSet and LineDataSet share: the entries, the label the legend
// shows, the colours and the colour of the value texts drawn at each entry.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class EntrySet<T extends Entry> {

    private final List<T> mEntries;
    private final String mLabel;
    private int mValueTextColor = Color.BLACK;
    protected final List<Integer> mColors = new ArrayList<>();

    protected EntrySet(List<T> entries, String label) {
        mEntries = entries == null ? new ArrayList<T>() : entries;
        mLabel = label;
        mColors.add(Color.rgb(64, 128, 224));
    }

    public List<T> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * The colour of entry index; the colours repeat when there are fewer colours than entries.
     */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }
}
