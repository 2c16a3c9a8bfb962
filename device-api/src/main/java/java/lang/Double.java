/*
 * Declares the boxed double type with its IEEE 754 limit constants, parsing and bit-conversion
 * entry points. Each method ignores its arguments: object results are null, integral results 0,
 * tests false, and double or float results NaN.
 */
package java.lang;

public final class Double
{
	/**
	 * Floating-point division by zero throws nothing in Java: -1.0 / 0.0 gives negative infinity,
	 * 1.0 / 0.0 positive infinity and 0.0 / 0.0 NaN.
	 */
	public static final double NEGATIVE_INFINITY = -1.0 / 0.0;
	public static final double NaN               = 0.0 / 0.0;
	public static final double MAX_VALUE         = 1.7976931348623157E308;
	public static final double POSITIVE_INFINITY = 1.0 / 0.0;
	public static final double MIN_VALUE         = 5e-324;

	public static String toString(double value)
	{
		return null;
	}
	
	public static double parseDouble(String s)
		throws NumberFormatException
	{
		return 0.0 / 0.0;
	}

	public Double(double value)
	{
	}

	public static Double valueOf(String s)
		throws NumberFormatException
	{
		return null;
	}

	public static boolean isNaN(double v)
	{
		return false;
	}
	
	public static boolean isInfinite(double v)
	{
		return false;
	}
	
	public boolean isNaN()
	{
		return false;
	}
	
	public boolean isInfinite()
	{
		return false;
	}

	public String toString()
	{
		return null;
	}

	public byte byteValue()
	{
		return 0;
	}

	public short shortValue()
	{
		return 0;
	}

	public int intValue()
	{
		return 0;
	}

	public long longValue()
	{
		return 0;
	}

	public float floatValue()
	{
		return Float.NaN;
	}

	public double doubleValue()
	{
		return 0.0 / 0.0;
	}

	/**
	 * Returns 0 for every value, and longBitsToDouble below returns NaN for every bit pattern.
	 */
	public static long doubleToLongBits(double value)
	{
		return 0;
	}

	public static double longBitsToDouble(long bits)
	{
		return 0.0 / 0.0;
	}

	public int hashCode()
	{
		return 0;
	}

	public boolean equals(Object obj)
	{
		return false;
	}
}
