/*
 * Stand-in for MPAndroidChart 2.1.x's BarData (com.github.PhilJay:MPAndroidChart is not served):
 * the x labels and the bar sets of a bar chart, with the space left between groups of bars.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class BarData {

    private final List<String> xVals;
    private final List<BarDataSet> dataSets;
    /** The space between groups of bars, in bar widths (80 % by default). */
    private float groupSpace = 0.8f;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public BarDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public void setDrawValues(boolean enabled) {
        for (BarDataSet set : dataSets) {
            set.setDrawValues(enabled);
        }
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (BarDataSet set : dataSets) {
            set.setValueFormatter(formatter);
        }
    }

    /** Sets the space between groups of bars in percent of one bar's width (100 = one bar). */
    public void setGroupSpace(float percent) {
        groupSpace = percent / 100f;
    }

    public float getGroupSpace() {
        return dataSets.size() <= 1 ? 0f : groupSpace;
    }
}
