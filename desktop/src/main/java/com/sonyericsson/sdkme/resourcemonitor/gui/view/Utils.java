/*
 * Formats sample values with their unit and makes styled copies of a control's font. A unit that
 * matches the byte prefix (ignoring case) is formatted by ByteFormat, with the raw value added
 * when needed; any other unit uses the localized UnitFormat pattern. createFont returns a new
 * Font, which the caller must dispose.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Control;

public class Utils {

	static String getValueAndUnit(Long value, String unit) {
		String result;
		String byteString = ByteFormat.BytePrefix.BYTES.getPrefix();
		// The unit is compared with the BYTES prefix case-insensitively.
		if (byteString.equalsIgnoreCase(unit)) {
			result = getByteString(value, unit);
		} else {
			result = getValueString(value, unit);
		}
		return result;
	}


	/**
	 * The result is null when the control is disposed or has no font. Otherwise every FontData of
	 * the control's font gets the requested style.
	 */
	static Font createFont(int fontStyle, Control control) {
		Font result = null;
		if (!control.isDisposed()) {
			Font controlFont = control.getFont();
			if (controlFont != null) {
				FontData[] fontDatas = controlFont.getFontData();
				for (FontData fontData : fontDatas) {
					fontData.setStyle(fontStyle);
				}
				result = new Font(control.getDisplay(), fontDatas);
			}
		}
		return result;
	}


	private static String getValueString(Long value, String unit) {
		// A null value is formatted as an empty string before the unit.
		return MessageFormat.format(Messages.getString("UnitFormat"), value != null ? value : "", unit);
	}


	private static String getByteString(Long value, String unit) {
		StringBuilder sb = new StringBuilder();
		ByteFormat byteFormat = new ByteFormat();
		String s = byteFormat.format(value);
		sb.append(s);
		// When the ByteFormat text does not contain the BYTE prefix, the raw value and unit are
		// added in parentheses.
		if (!s.contains(ByteFormat.BytePrefix.BYTE.getPrefix())) {
			sb.append(" (" + getValueString(value, unit) + ")");
		}
		return sb.toString();
	}

}
