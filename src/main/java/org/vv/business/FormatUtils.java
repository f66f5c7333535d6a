/*
 * Formats a date as two-digit year, month and day without zero padding, joined by hyphens.
 */
package org.vv.business;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {
    public static String convertDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yy-M-d", Locale.getDefault());
        return formatter.format(date);
    }
}
