/*
 * Declares the boxed int type with radix formatting, parsing and conversion methods. Every method
 * ignores its arguments: String and Integer results are null, int values 0, and floatValue and
 * doubleValue return NaN, so parseInt("42") gives 0.
 */
package java.lang;

public final class Integer
{
	/**
	 * Hex literals may set the sign bit, so 0x80000000 is the two's-complement minimum; negating
	 * it overflows back to the same value.
	 */
	public static final int MIN_VALUE = 0x80000000; //  -2147483648;
	public static final int MAX_VALUE = 0x7fffffff; //  2147483647;

	public static String toString(int i, int radix)
	{
		return null;
	}

	public static String toHexString(int i)
	{
		return null;
	}

	public static String toOctalString(int i)
	{
		return null;
	}

	public static String toBinaryString(int i)
	{
		return null;
	}

	/**
	 * Private helper that returns null for every input.
	 */
	private static String toUnsignedString(int i, int shift)
	{
		return null;
	}

	public static String toString(int i)
	{
		return null;
	}

	public static int parseInt(String s, int radix)
		throws NumberFormatException
	{
		return 0;
	}

	public static int parseInt(String s)
		throws NumberFormatException
	{
		return 0;
	}

	public static Integer valueOf(String s, int radix)
		throws NumberFormatException
	{
		return null;
	}

	public static Integer valueOf(String s)
		throws NumberFormatException
	{
		return null;
	}

	public Integer(int value)
	{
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
