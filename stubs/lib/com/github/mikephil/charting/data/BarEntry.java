// Stand-in for the MPAndroidChart library (not served here): only the members this app calls. One
// bar of a bar chart: its x position and its height y.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
