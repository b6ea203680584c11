// Stand-in for the MPAndroidChart library (not served here): only the members this app calls. The
// bars of a bar chart with their label and colours.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends EntrySet<BarEntry> {

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    /**
     * Bar i gets colors[i % colors.length].
     */
    public void setColors(int... colors) {
        if (colors == null || colors.length == 0) {
            return;
        }
        mColors.clear();
        for (int color : colors) {
            mColors.add(color);
        }
    }
}
