/*
 * Formats a byte count, given as an Integer or Long, as a number plus unit name through the
 * localized UnitFormat pattern. getPrefix picks the unit, that unit's getValue scales the count,
 * and a DecimalFormat picks how many digits to show; parsing and character iterators are not
 * supported.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import java.text.AttributedCharacterIterator;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParsePosition;

public class ByteFormat extends Format {

    private static final long serialVersionUID = -3046131302468732610L;

    public enum BytePrefix {
        /**
         * BYTE and BYTES override getValue to return the raw count, since BYTE's unit size of 0
         * would otherwise divide by zero.
         */
        BYTE(Messages.getString("ByteFormat.Byte"), 0) {
            @Override
            double getValue(long value) {
                return value;
            }
        },
        BYTES(Messages.getString("ByteFormat.Bytes"), 1) {
            @Override
            double getValue(long value) {
                return value;
            }
        },
        KILOBYTE(Messages.getString("ByteFormat.Kb"), 1024),
        MEGABYTE(Messages.getString("ByteFormat.Mb"), 1024 * 1024),
        GIGABYTE(Messages.getString("ByteFormat.Gb"), 1024 * 1024 * 1024),
        /**
         * Rotating 1 left by 40 bits gives 2 to the 40th.
         */
        TERABYTE(Messages.getString("ByteFormat.Tb"), Long.rotateLeft(1, 40));

        private final String prefix;
        private final long value;

        BytePrefix(String prefix, long value) {
            this.prefix = prefix;
            this.value = value;
        }

        public String getPrefix() {
            return prefix;
        }

        long getPrefixValue() {
            return value;
        }

        double getValue(long value) {
            return value / (double) this.value;
        }
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        Long bytes;
        // A null count gives an empty number with the BYTES unit; any type other than Integer or
        // Long throws with its class name.
        if (obj == null) {
            bytes = null;
        } else if (obj instanceof Integer) {
            bytes = ((Integer)obj).longValue();
        } else if (obj instanceof Long) {
            bytes = (Long)obj;
        } else {
            throw new IllegalArgumentException(obj.getClass().getName());
        }
        BytePrefix prefix = getPrefix(bytes);
        String value;
        if (bytes == null) {
            value = "";
        } else {
            double result = prefix.getValue(bytes);
            DecimalFormat decimalFormat = new DecimalFormat();
            if (prefix.equals(BytePrefix.BYTE) || prefix.equals(BytePrefix.BYTES)) {
                decimalFormat.setMaximumFractionDigits(0);
            } else {
                // Scaled units show one decimal below 9.95 and none above: 1536 bytes is KILOBYTE,
                // 1536/1024 = 1.5, shown as 1.5; 20480 bytes gives 20.0, shown as 20.
                if (result < 9.95) {
                    decimalFormat.setMaximumFractionDigits(1);
                    decimalFormat.setMinimumFractionDigits(1);
                } else {
                    decimalFormat.setMaximumFractionDigits(0);
                }
            }
            value = decimalFormat.format(result);
        }
        MessageFormat messageFormat = new MessageFormat(Messages.getString("UnitFormat")); //$NON-NLS-1$
        // The pattern gets the number as argument 0 and the unit name as argument 1.
        messageFormat.format(new Object[] { value, prefix.getPrefix() }, toAppendTo, pos);
        return toAppendTo;
    }

    @Override
    public AttributedCharacterIterator formatToCharacterIterator(Object obj) {
        throw new UnsupportedOperationException("Not yet implemented"); //$NON-NLS-1$
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        throw new UnsupportedOperationException("Not yet implemented"); //$NON-NLS-1$
    }

    /**
     * Negative counts throw; 0 maps to BYTES and 1 to BYTE.
     */
    static BytePrefix getPrefix(Long bytes)
    throws IllegalArgumentException {
        BytePrefix result = BytePrefix.BYTES;
        if (bytes == null) {
            //nothing;
        } else if (bytes < 0) {
            throw new IllegalArgumentException("bytes cannot be < 0"); //$NON-NLS-1$
        } else if (bytes == 0) {
            result = BytePrefix.BYTES;
        } else if (bytes == 1) {
            result = BytePrefix.BYTE;
        } else {
            // Units are in ascending declaration order, so the last match is the largest unit not
            // above the count; BYTE's 0 always matches but BYTES's 1 replaces it, so counts of 2
            // or more never get BYTE. For example 5000000 passes KILOBYTE and MEGABYTE (1048576)
            // but not GIGABYTE, giving 4.77, shown as 4.8.
            for (BytePrefix bytePrefix : BytePrefix.values()) {
                if (bytes >= bytePrefix.getPrefixValue()) {
                    result = bytePrefix;
                }
            }
        }
        return result;
    }
}
