/*
 * Stand-in for MPAndroidChart 2.1.x's ValueFormatter (com.github.PhilJay:MPAndroidChart is not
 * served): turns a bar's value into the text drawn beside it.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface ValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
