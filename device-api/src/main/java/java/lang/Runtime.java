/*
 * The private constructor blocks outside instantiation; getRuntime returns null, both memory
 * queries return 0, and exit and gc do nothing.
 */
package java.lang;

public class Runtime
{
	private Runtime() {}

	public void exit(int value) {}

	public void gc() {}

	public long freeMemory()
	{
		return 0;
	}

	public long totalMemory()
	{
		return 0;
	}

	public static Runtime getRuntime()
	{
		return null;
	}
}
