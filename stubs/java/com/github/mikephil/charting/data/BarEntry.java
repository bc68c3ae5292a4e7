/*
 * Stand-in for MPAndroidChart 2.1.x's BarEntry (com.github.PhilJay:MPAndroidChart is not served):
 * one bar's value at one x index.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
