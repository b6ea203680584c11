// Stand-in for the MPAndroidChart library (not served here): only the members this app calls. The
// data of a line chart: one data set.
package com.github.mikephil.charting.data;

public class LineData {

    private final LineDataSet mDataSet;

    public LineData(LineDataSet dataSet) {
        mDataSet = dataSet;
    }

    public LineDataSet getDataSet() {
        return mDataSet;
    }
}
