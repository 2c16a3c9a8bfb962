/*
 * Reads a font file in a fixed order: an 8-byte header, a lookup table of
 * SEMCFontData.NBR_OF_CHARACTERS unsigned 16-bit entries, a glyph count followed by one width byte
 * per glyph, and finally an image that ImageIO decodes from the rest of the stream. Each read
 * method sets a flag that the next stage checks, so calling the stages out of order throws
 * IOException. The plain InputStream methods pass straight through to the wrapped DataInputStream
 * and leave these flags alone.
 */
package com.sonyericsson.font;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class SEMCFontDataInputStream extends InputStream
{
	/**
	 * Progress flags, each set only after its stage has finished, so a stage that throws part way
	 * leaves every later stage blocked.
	 */
	private boolean m_headerRead = false;
	private boolean m_lookupRead = false;
	private boolean m_offsetsRead = false;
	private DataInputStream m_dis;

	public SEMCFontDataInputStream(InputStream is)
	{
		m_dis = new DataInputStream(is);
	}

	public String readHeader() throws IOException
	{
		// The header is exactly 8 bytes, and each byte is cast to one char of the returned string.
		byte[] header = new byte[8];
		int bytesRead = m_dis.read(header);
		if (bytesRead < 8)
			throw new IOException("Unexpected end of file when reading header");

		char[] headerChars = new char[8];
		for (int i = 0; i < headerChars.length; i++)
			headerChars[i] = (char) header[i];
		m_headerRead = true;
		return new String(headerChars);
	}

	public int[] readLookupTable() throws IOException
	{
		if (!m_headerRead)
			throw new IOException("Header must be read before the lookup table");
		// DataInputStream reads big-endian unsigned shorts, so each entry lies in 0..65535.
		int[] lookupTable = new int[SEMCFontData.NBR_OF_CHARACTERS];
		for (int i = 0; i < lookupTable.length; i++)
		{
			int key = m_dis.readUnsignedShort();
			if (key == -1)
				throw new IOException("Unexpected end of file when reading lookup table");
			lookupTable[i] = key;
		}
		m_lookupRead = true;
		return lookupTable;
	}

	public int[] readOffsets() throws IOException
	{
		if (!m_headerRead)
			throw new IOException("Header and lookup table must be read before the offsets");
		if (!m_lookupRead)
			throw new IOException("Lookup table must be read before the offsets");
		int nbrOfChars = m_dis.readUnsignedShort();
		if (nbrOfChars == -1)
			throw new IOException("Unexpected end of file when reading number of glyphs");
		int pos = 0;
		// The widths become running sums with one extra slot, so glyph i spans offsets[i] to
		// offsets[i+1]; widths 3, 5, 2 give 0, 3, 8, 10. A count of 0 yields the single entry 0.
		int[] offsets = new int[nbrOfChars + 1];
		offsets[0] = 0;
		for (int i = 0; i < nbrOfChars; i++)
		{
			int width = m_dis.readUnsignedByte();
			if (width == -1)
				throw new IOException("Unexpected end of file when reading glyph widths");

			pos += width;
			offsets[i + 1] = pos;
		}
		m_offsetsRead = true;
		return offsets;
	}

	public BufferedImage readImage() throws IOException
	{
		if (!m_headerRead)
			throw new IOException("Header and lookup table and offsets must be read before the image");
		if (!m_lookupRead)
			throw new IOException("Lookup table and offsets must be read before the image");
		if (!m_offsetsRead)
			throw new IOException("Offsets must be read before the image");
		// The image starts right after the last width byte, so no other bytes may be read from the
		// stream between readOffsets and this call.
		return ImageIO.read(m_dis);
	}

	@Override
	public int read() throws IOException
	{
		return m_dis.read();
	}

	@Override
	public void close() throws IOException
	{
		m_dis.close();
	}

	@Override
	public int available() throws IOException
	{
		return m_dis.available();
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		m_dis.mark(readlimit);
	}

	@Override
	public boolean markSupported()
	{
		return m_dis.markSupported();
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return m_dis.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return m_dis.read(b, off, len);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		m_dis.reset();
	}

	@Override
	public long skip(long n) throws IOException
	{
		return m_dis.skip(n);
	}
}
