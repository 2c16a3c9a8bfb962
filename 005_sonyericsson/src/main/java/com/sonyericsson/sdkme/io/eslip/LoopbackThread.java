package com.sonyericsson.sdkme.io.eslip;

import java.io.IOException;

/**
 * This class implements a simple loopback test thread that reads data
 * segments and echoes them back over the ESLIP connection.
 */
final class LoopbackThread extends Thread
{
	private EslipConnection port;
	private byte[] buffer = new byte[1024];
	private int count;

	/**
	 * Holds the connection whose segments are echoed.
	 */
	public LoopbackThread(TestESLIPConnection tester, EslipConnection port)
	{
		this.port = port;
		count=0;
	}

	@Override
	public final void run()
	{
		try
		{
			// Count = total segments (packets). Length = length of a single message.
			int length;
			
			while (true)
			{
				// Only a positive length is echoed; otherwise the loop polls again at once. Only
				// an IOException ends it.
				if ((length = port.receiveSegment(buffer)) > 0)
				{
					port.sendSegment(buffer, length);
					count++;
				}
			}
		}
		catch (IOException e)
		{
			System.out.println("Caught exception in loopback: " + e);
			e.printStackTrace();
		}
	}
}
