package com.sonyericsson.sdkme.common;

import java.util.Calendar;

/**
 * Make names with date in them.
 */
final class TimestampedName {
    private String name;

    /**
     * Constructor.
     * 
     * @param originalName the name to make into timestamped one
     */
    TimestampedName(final String originalName) {
        final String fullName = originalName;

        // Splits at the last dot so the stamp comes before the extension: "log.txt" becomes
        // "log-YYYYMMDD-HHMMSS.txt". A name without a dot gets only the stamp appended.
        int n = fullName.lastIndexOf('.');

        String baseName = null;
        String extension = null;

        if (n == -1) {
            baseName = fullName;
        } else {
            baseName = fullName.substring(0, n);
            extension = fullName.substring(n + 1);
        }

        // All fields are read from this one Calendar, so they describe the same instant in the
        // default time zone.
        Calendar c = Calendar.getInstance();

        StringBuffer sb = new StringBuffer(baseName);

        sb.append('-');
        sb.append(c.get(Calendar.YEAR));
        // Calendar.MONTH starts at 0, hence the +1.
        sb.append(padTwoDigits(c.get(Calendar.MONTH) + 1));
        sb.append(padTwoDigits(c.get(Calendar.DAY_OF_MONTH)));

        sb.append('-');
        sb.append(padTwoDigits(c.get(Calendar.HOUR_OF_DAY)));
        sb.append(padTwoDigits(c.get(Calendar.MINUTE)));
        sb.append(padTwoDigits(c.get(Calendar.SECOND)));

        if (extension != null) {
            sb.append('.');
            sb.append(extension);
        }

        name = sb.toString();
    }

    /**
     * Get the time stamped name.
     * 
     * @return the name including time stamp
     */
    @Override
    public final String toString() {
        return name;
    }

    /**
     * Help method for padding dates so that the name is always sorted on
     * time value.
     * 
     * @param number The small number, 0 - 99
     * @return The same number nicely aligned ("01", "09", ...)
     */
    private static String padTwoDigits(final int number) {
        if (number >= 10) {
            return Integer.toString(number);
        }
        StringBuffer buf = new StringBuffer("0");
        buf.append(number);
        return buf.toString();
    }
}
