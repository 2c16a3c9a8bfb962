/*
 * Declares system statics for output streams, time, array copying, hashing, properties and exit.
 * Nothing here assigns err or out, so they start as null; queries return 0 or null and void calls
 * do nothing.
 */
package java.lang;

import java.io.PrintStream;

public final class System
{
	public static PrintStream err;
	public static PrintStream out;

	private System() {}

	private static PrintStream nullPrintStream()
	{
		return null;
	}

	public static long currentTimeMillis()
	{
		return 0L;
	}

	public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length)
	{
	}

	public static int identityHashCode(Object x)
	{
		return 0;
	}

	public static void gc()
	{
	}

	public static String getProperty(String key)
	{
		return null;
	}

	/**
	 * Declared native, so its body lies outside Java code.
	 */
	private static native String getProperty0(String key);

	public static void exit(int status)
	{
	}
}
