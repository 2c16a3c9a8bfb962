/*
 * Declares the immutable string type: constructors from chars, bytes, encodings and buffers,
 * search and comparison, case and substring operations, value conversions, and private
 * two-argument concat overloads. Several public constructors delegate through this(...) with null
 * and zero arguments and the rest have empty bodies. Queries return 0, false or the NUL char, and
 * every String, char[] or byte[] result is null.
 */
package java.lang;

import com.jbed.io.CharConverter;

import java.io.UnsupportedEncodingException;

public final class String
{
	public String()
	{
	}

	public String(final String original)
	{
	}

	public String(final char[] value, int offset, int count)
	{
	}

	public String(final char[] value)
	{
		// The cast picks the (char[], int, int) constructor; a bare null would fit it and the
		// (byte[], int, int) form alike, an ambiguous call Java rejects. The given array is not
		// passed on.
		this((char[])null, 0, 0);
	}

	public String(final byte[] bytes, int offset, int length)
	{
	}

	public String(final byte[] bytes)
	{
		// The byte[] cast selects the byte-range constructor over the char-range one; the argument
		// is not passed on.
		this((byte[])null, 0, 0);
	}

	public String(StringBuffer buffer)
	{
		// The cast picks String(String) among the four one-argument constructors, so the buffer's
		// content is not read.
		this((String)null);
	}

	final void init(int offset, int count, final char[] value)
	{
	}

	/**
	 * Its (int, int, char[]) order gives this package-private constructor a signature distinct
	 * from the public (char[], int, int) one; its body is empty, like init above.
	 */
	String(int offset, int count, final char[] value)
	{
	}

	private void initISO8859_1(final byte[] bytes, int offset, int length)
	{
	}

	/**
	 * Declares UnsupportedEncodingException, but its empty body throws nothing whatever the
	 * encoding name.
	 */
	public String(final byte[] bytes, int offset, int length, final String encoding)
		throws UnsupportedEncodingException
	{
	}

	public String(final byte[] bytes, final String encoding)
		throws UnsupportedEncodingException
	{
		// Only one constructor takes four parameters, so the untyped nulls need no cast; the bytes
		// and encoding are dropped.
		this(null, 0, 0, null);
	}

	public int length()
	{
		return 0;
	}

	public char charAt(int index)
	{
		return '\0';
	}

	public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin)
	{
	}

	private byte[] getISO8859_1Bytes()
	{
		return null;
	}

	/**
	 * Takes the imported CharConverter but returns null without using it; both getBytes forms also
	 * return null.
	 */
	private byte[] getConvertedBytes(CharConverter c)
	{
		return null;
	}

	public byte[] getBytes()
	{
		return null;
	}

	public byte[] getBytes(final String charsetName)
		throws UnsupportedEncodingException
	{
		return null;
	}

	public boolean equals(Object anObject)
	{
		return false;
	}

	public int compareTo(String anotherString)
	{
		return 0;
	}

	public boolean regionMatches(final boolean ignoreCase, int toffset, final String other, int ooffset, int len)
	{
		return false;
	}

	public boolean equalsIgnoreCase(String anotherString)
	{
		return false;
	}

	public boolean startsWith(final String prefix, int toffset)
	{
		return false;
	}

	public boolean startsWith(final String prefix)
	{
		return false;
	}

	public boolean endsWith(String suffix)
	{
		return false;
	}

	public int hashCode()
	{
		return 0;
	}

	/**
	 * All four indexOf and both lastIndexOf overloads return 0 for any input, so a search never
	 * reports -1.
	 */
	public int indexOf(int searchChar, int beginIndex)
	{
		return 0;
	}

	public int indexOf(int searchChar)
	{
		return 0;
	}

	public int indexOf(final String s, int beginIndex)
	{
		return 0;
	}

	public int indexOf(final String s)
	{
		return 0;
	}

	public int lastIndexOf(int c, int p)
	{
		return 0;
	}

	public int lastIndexOf(int c)
	{
		return 0;
	}

	public String substring(int beginIndex, int endIndex)
	{
		return null;
	}

	public String substring(int beginIndex)
	{
		return null;
	}

	public String concat(String str)
	{
		return null;
	}

	public String replace(char oldChar, char newChar)
	{
		return null;
	}

	public String trim()
	{
		return null;
	}

	public String toString()
	{
		return null;
	}

	public char[] toCharArray()
	{
		return null;
	}

	public static String valueOf(Object obj)
	{
		return null;
	}

	public static String valueOf(final char[] value)
	{
		return null;
	}

	public static String valueOf(final char[] value, int offset, int count)
	{
		return null;
	}

	public static String valueOf(boolean value)
	{
		return null;
	}

	public static String valueOf(char value)
	{
		return null;
	}

	public static String valueOf(int value)
	{
		return null;
	}

	public static String valueOf(long value)
	{
		return null;
	}

	public static String valueOf(float value)
	{
		return null;
	}

	public static String valueOf(double value)
	{
		return null;
	}

	/**
	 * The boolean parameter of this package-private intern is not read; both intern methods return
	 * null, and resetIntern and initString have empty bodies.
	 */
	String intern(boolean foo)
	{
		return null;
	}

	public String intern()
	{
		return null;
	}

	static void resetIntern()
	{
	}

	public String toUpperCase()
	{
		return null;
	}

	public String toLowerCase()
	{
		return null;
	}

	static void initString()
	{
	}

	/**
	 * The 25 private concat overloads cover every ordered pair of Object, int, long, boolean and
	 * char, so a call such as concat(3, 'x') resolves to the (int, char) form; each returns null.
	 */
	private static String concat(Object obj, Object o)
	{
		return null;
	}

	private static String concat(Object obj, int i)
	{
		return null;
	}

	private static String concat(Object obj, long l)
	{
		return null;
	}

	private static String concat(Object obj, boolean z)
	{
		return null;
	}

	private static String concat(Object obj, char c)
	{
		return null;
	}

	private static String concat(int i, Object obj)
	{
		return null;
	}

	private static String concat(int i, int i2)
	{
		return null;
	}

	private static String concat(int i, long l)
	{
		return null;
	}

	private static String concat(int i, boolean z)
	{
		return null;
	}

	private static String concat(int i, char c)
	{
		return null;
	}

	private static String concat(long l, Object obj)
	{
		return null;
	}

	private static String concat(long l, int i)
	{
		return null;
	}

	private static String concat(long l, long l2)
	{
		return null;
	}

	private static String concat(long l, boolean z)
	{
		return null;
	}

	private static String concat(long l, char c)
	{
		return null;
	}

	private static String concat(boolean z, Object obj)
	{
		return null;
	}

	private static String concat(boolean z, int i)
	{
		return null;
	}

	private static String concat(boolean z, long l)
	{
		return null;
	}

	private static String concat(boolean z, boolean z2)
	{
		return null;
	}

	private static String concat(boolean z, char c)
	{
		return null;
	}

	private static String concat(char c, Object obj)
	{
		return null;
	}

	private static String concat(char c, int i)
	{
		return null;
	}

	private static String concat(char c, long l)
	{
		return null;
	}

	private static String concat(char c, boolean z)
	{
		return null;
	}

	private static String concat(char c, char c2)
	{
		return null;
	}
}
