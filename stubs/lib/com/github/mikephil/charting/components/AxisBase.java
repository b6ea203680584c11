// Stand-in for the MPAndroidChart library (not served here): only the members this app calls. An
// axis of a chart, holding the formatter that labels its values.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {

    private IAxisValueFormatter mValueFormatter;

    /**
     * With no formatter (null) the chart draws the plain value.
     */
    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}
