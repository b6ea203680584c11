// Stand-in for the MPAndroidChart library (not served here): only the members this app calls. The
// legend of a chart: a coloured square (the form) and the data set's label, centred above or below
// the plot. Sizes are in dp.
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition {
        ABOVE_CHART_CENTER, BELOW_CHART_CENTER
    }

    private float mTextSize = 10f;
    private float mFormSize = 8f;
    private LegendPosition mPosition = LegendPosition.BELOW_CHART_CENTER;

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    /**
     * A size of 0 draws no form, only the label.
     */
    public void setFormSize(float size) {
        mFormSize = size;
    }

    public float getFormSize() {
        return mFormSize;
    }

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }

    public LegendPosition getPosition() {
        return mPosition;
    }
}
