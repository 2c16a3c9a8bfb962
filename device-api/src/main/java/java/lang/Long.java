/*
 * Declares the boxed long type with radix formatting and parsing; each method ignores its input
 * and returns null, 0 or NaN by its return type.
 */
package java.lang;

public final class Long
{
	/**
	 * The L suffix is required, since without it these hex values are out of range for an int
	 * literal.
	 */
	public static final long MIN_VALUE = 0x8000000000000000L; // -9223372036854775808L;
	public static final long MAX_VALUE = 0x7fffffffffffffffL; //  9223372036854775807L;

	public static String toString(long i, int radix)
	{
		return null;
	}

	public static String toString(long i)
	{
		return null;
	}

	public static long parseLong(String s, int radix)
		throws NumberFormatException
	{
		return 0;
	}

	public static long parseLong(String s)
		throws NumberFormatException
	{
		return 0;
	}

	public Long(long value)
	{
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
		return Double.NaN;
	}
	
	public String toString()
	{
		return null;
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
