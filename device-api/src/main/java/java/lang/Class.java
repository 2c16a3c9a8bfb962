/*
 * Declares the class-descriptor type: package-private hooks for id lookup, deregistration and
 * loading by name with an initialize flag, beside public reflection queries. Every body ignores
 * its arguments and returns a fixed value, null for objects and false for tests, so forName and
 * newInstance return null rather than throw the exceptions they declare.
 */
package java.lang;

import java.io.InputStream;

public final class Class
{
	Class(String name) {}

	static Class idToClass(int classId)
	{
		return null;
	}

	void deregister() {}

	boolean isTranslated()
	{
		return false;
	}

	static Class loadedClass(String className, boolean initialize)
		throws Throwable
	{
		return null;
	}

	public static Class forName(String className)
		throws ClassNotFoundException
	{
		return null;
	}

	public boolean isInterface()
	{
		return false;
	}

	public boolean isArray()
	{
		return false;
	}

	public String getName()
	{
		return null;
	}

	public InputStream getResourceAsStream(String name)
	{
		return null;
	}

	boolean inSamePackage(Class other)
	{
		return false;
	}

	Object checkedNewInstance(Class callerClass)
		throws InstantiationException, IllegalAccessException
	{
		return null;
	}

	public Object newInstance()
		throws InstantiationException, IllegalAccessException
	{
		return null;
	}

	public boolean isAssignableFrom(Class sub)
	{
		return false;
	}

	public boolean isInstance(Object o)
	{
		return false;
	}

	public String toString()
	{
		return null;
	}

	static void initClass() {}
}
