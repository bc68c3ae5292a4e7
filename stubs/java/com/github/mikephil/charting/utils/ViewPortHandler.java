/*
 * Stand-in for MPAndroidChart 2.1.x's ViewPortHandler (com.github.PhilJay:MPAndroidChart is not
 * served): the chart's drawing area, handed to value formatters.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    public ViewPortHandler() {
    }
}
