/*
 * Declares static arithmetic, rounding and trigonometric helpers over int, long, float and double.
 * Each public method ignores its arguments: integral overloads return 0 and floating overloads
 * NaN, so max(2, 5) gives 0 and sqrt(4.0) gives NaN.
 */
package java.lang;

public final class Math
{
	/**
	 * The d suffix marks these literals as double, the type they would have without it as well.
	 */
	public static final double E  = 2.718281828459045d;
	public static final double PI = 3.141592653589793d;

	/**
	 * The private constructor leaves only the static members usable.
	 */
	private Math() {}

	public static int abs(int i)
	{
		return 0;
	}

	public static long abs(long i)
	{
		return 0;
	}

	public static float abs(float x)
	{
		return Float.NaN;
	}

	public static double abs(double x)
	{
		return Double.NaN;
	}

	public static int min(int a, int b)
	{
		return 0;
	}

	public static long min(long a, long b)
	{
		return 0;
	}

	public static float min(float a, float b)
	{
		return Float.NaN;
	}

	public static double min(double a, double b)
	{
		return Double.NaN;
	}

	public static int max(int a, int b)
	{
		return 0;
	}

	public static long max(long a, long b)
	{
		return 0;
	}

	public static float max(float a, float b)
	{
		return Float.NaN;
	}

	public static double max(double a, double b)
	{
		return Double.NaN;
	}

	public static double floor(double a)
	{
		return Double.NaN;
	}

	public static double ceil(double a)
	{
		return Double.NaN;
	}

	public static double sqrt(double a)
	{
		return Double.NaN;
	}

	public static double toDegrees(double angrad)
	{
		return Double.NaN;
	}

	public static double toRadians(double angdeg)
	{
		return Double.NaN;
	}

	public static double sin(double a)
	{
		return Double.NaN;
	}

	public static double cos(double a)
	{
		return Double.NaN;
	}


	public static double tan(double a)
	{
		return Double.NaN;
	}

	/**
	 * Private helpers: trig returns NaN and the four long-valued routines after it return 0 for
	 * every input.
	 */
	private static double trig(double a, int func)
	{
		return Double.NaN;
	}

	private static long fixSin(long a, int iter)
	{
		return 0;
	}

	private static long fixCos(long a, int iter)
	{
		return 0;
	}

	private static long fixMul(long a, long b)
	{
		return 0;
	}

	private static long fixDiv(long a, long b)
	{
		return 0;
	}
}
