/*
 * Mirrors the double wrapper for float, with a second constructor taking a double. Each method
 * ignores its arguments and returns null, 0, false or NaN by its return type; doubleValue yields
 * Double.NaN and floatValue a float NaN.
 */
package java.lang;

public final class Float
{
	/**
	 * The F suffix keeps each division in float arithmetic, so -1.0F / 0.0F, 1.0F / 0.0F and 0.0F
	 * / 0.0F give the float infinities and NaN without an exception.
	 */
	public static final float  NEGATIVE_INFINITY = -1.0F / 0.0F;
	public static final float  NaN               = 0.0F / 0.0F;
	public static final float  MIN_VALUE         = 1.4E-45F;
	public static final float  MAX_VALUE         = 3.4028235E38F;
	public static final float  POSITIVE_INFINITY = 1.0F / 0.0F;

	public static String toString(float value)
	{
		return null;
	}

	public static float parseFloat(String str)
		throws NumberFormatException
	{
		return 0.0F / 0.0F;
	}

	public Float(float value)
	{
	}

	public Float(double value)
	{
	}

	public static Float valueOf(String s)
		throws NumberFormatException
	{
		return null;
	}

	public static boolean isNaN(float v)
	{
		return false;
	}
	
	public static boolean isInfinite(float v)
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
		return 0.0F / 0.0F;
	}
	
	public double doubleValue()
	{
		return Double.NaN;
	}
	
	public static int floatToIntBits(float value)
	{
		return 0;
	}

	public static float intBitsToFloat(int bits)
	{
		return 0.0F / 0.0F;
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
