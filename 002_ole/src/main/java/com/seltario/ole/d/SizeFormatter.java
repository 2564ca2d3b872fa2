package com.seltario.ole.d;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats a size in pixels as the points of a VML shape style.
 */
public class SizeFormatter {

    public static String format(int width, int height, double dpi) {
        DecimalFormat points = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return "width:" + points.format(width * 72 / dpi) + "pt;height:" + points.format(height * 72 / dpi) + "pt";
    }
}
