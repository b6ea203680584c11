// Stand-in for the MPAndroidChart library (not served here): only the members this app calls. The
// data of a bar chart: one data set.
package com.github.mikephil.charting.data;

public class BarData {

    private final BarDataSet mDataSet;

    public BarData(BarDataSet dataSet) {
        mDataSet = dataSet;
    }

    public BarDataSet getDataSet() {
        return mDataSet;
    }
}
