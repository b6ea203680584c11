// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
// Turns an x value of a chart into the label drawn under it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
