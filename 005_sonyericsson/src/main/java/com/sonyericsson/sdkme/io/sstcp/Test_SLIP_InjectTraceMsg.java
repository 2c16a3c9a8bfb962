/*
 * Sends a repeating byte pattern through an SSTCP socket on COM2 while trace text is injected into
 * the underlying ESLIP connection, and checks that every received buffer still matches the
 * pattern. main may override the static iteration count, buffer size and delay before the instance
 * is built; runTest then opens the controller and socket, starts a producer thread on the output
 * stream and reads the input stream on the calling thread. The producer and reader share the
 * static settings and the pattern buffers, and both stop after the same iteration count.
 */
package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This test opens a port connection to COM 2 and passes data buffers through
 * the SSTCP layer while trace messages are injected.
 *
 * - Connection Proxy should not be run
 *
 * Arguments: <# of messages> <size of msg.> <delay in milliseconds>
 */
public class Test_SLIP_InjectTraceMsg 
{
	private SerialParameters serialParams;
	SerialSocketController2 connection;
	private SerialSocket2 sstcpConnection;
	private OutputStream outputStream;
	private InputStream inputStream;
	
	static int iterations = 20;
	private int errorCount = 0;
	private int iteration = 0;
	/**
	 * Static so that main can change it before construction; the three arrays below are sized from
	 * it when the instance is created.
	 */
	private static int bufferSize = 4096;
	byte [] sendBuffer = new byte[bufferSize];
	private byte [] receiveBuffer = new byte[bufferSize];
	private byte [] expectedBuffer = new byte[bufferSize];
	
	static int messageDelay = 500;
	
	public static void main(String [] argv)
	{
		if(argv != null)
		{
			if (argv.length > 0)
			{
				try
				{
					// An argument that does not parse as an integer is ignored, and the default
					// stays in force.
					iterations = new Integer(argv[0]).intValue();
				}
				catch(Exception e)
				{
				}
			}
			if (argv.length > 1)
			{
				try
				{
					bufferSize = new Integer(argv[1]).intValue();
				}
				catch(Exception e)
				{
				}						
			}
			if (argv.length > 2)
			{
				try
				{
					messageDelay = new Integer(argv[2]).intValue();
				}
				catch(Exception e)
				{
				}						
			}			
		}
	
		// Must come after the argument parsing, because the buffer arrays take their length from
		// bufferSize at construction.
		Test_SLIP_InjectTraceMsg i = new Test_SLIP_InjectTraceMsg();
		i.runTest();
	}
	
	private void runTest()
	{
		System.out.println("The Connection Proxy should NOT be running.");
		Logger logger = Logger.getLogger();

		serialParams = SerialParameters.loadFromSdkHome();
		serialParams.setInterfaceName("COM2");
		serialParams.parseAtCommand("");
		serialParams.setPingSstcpTimeout(0);
		
		// The pattern wraps every 256 bytes, e.g. j = 300 stores (byte) 300 = 44.
		for(int j=0; j<bufferSize; j++)
		{
			sendBuffer[j] = (byte)j;
			expectedBuffer[j] = (byte)j;
		}
		
		try
		{
			System.out.println("\n\n");
			System.out.println("*******************************************");
			System.out.println("* Testcase: SLIP_InjectTraceMsg");
			System.out.println("* Description: Inject SLIP trace messages and delays while sending");
			System.out.println("*              raw data segments through the SSTCP layer. This test");
			System.out.println("*              opens COM1 and COM2 which must be connected with a cable.");
			System.out.println("* ");
			System.out.println("* SerialParameters: " + serialParams);					
			System.out.println("* Number Iterations: " + iterations);				
			System.out.println("* Buffer Size: " + bufferSize);					
			System.out.println("* Message Delay Time: " + messageDelay + " (milliseconds)");
			System.out.println("* ");
			System.out.println("*******************************************");
			System.out.println("\n\n");
			
			System.out.println("Opening COM2 ...");				
			this.connection = SerialSocketController2.getInstance(serialParams, true, logger);

			System.out.println("SegSize = " + connection.getAddress());
			
			// Open the SSTCP socket and get its streams
			this.sstcpConnection = new SerialSocket2(this.connection, 8);
			
			this.outputStream = sstcpConnection.getOutputStream();
			this.inputStream = sstcpConnection.getInputStream();
			
			//
			// Start our producer thread.
			//
			TraceProducerThread producer = new TraceProducerThread(this, outputStream);
			producer.start();

			// Give the producer a chance to start.
			try
			{
				Thread.sleep(0);
			}
			catch (InterruptedException ie)
			{
			}
			
			try
			{
				for(iteration=0; iteration<iterations; iteration++)
				{
					// A short result means the stream ended partway through a buffer; it is turned
					// into an IOException so the run stops.
					int rc = readBytes(inputStream, receiveBuffer, bufferSize);
					if(rc != bufferSize)
					{
						System.out.println("Error rc = "+rc+" expected: "+bufferSize);
						throw new IOException("readBytes returned: " + rc);
					}
					
					for(int j=0; j<bufferSize; j++)
					{
							if(expectedBuffer[j] != receiveBuffer[j])
							{
								System.out.println("Error (j = " + iteration + ") at byte " +j+ " expected "+expectedBuffer[j]+" found "+receiveBuffer[j]);
								errorCount ++;
								// Stops at the first mismatch, so each buffer adds at most one to
								// errorCount.
								break;
							}
					}
				}
			}
			catch (EOFException e)
			{
				// End of stream is only an error if it comes before all iterations are read; the
				// thrown IOException is caught and printed by the outer handler.
				if (iteration != iterations)
					throw new IOException("Reached EOF at iteration " + iteration);
			}		
		}
		catch(Exception e)
		{
			System.out.println("Caught exception: " + e);
			e.printStackTrace();
		}

		// Each stream is closed on its own with errors ignored, and the null checks cover a
		// failure before that stream was obtained.
		if (inputStream != null) try{ inputStream.close(); 	} catch (IOException i) { }
		if (outputStream != null) try{ outputStream.close(); } catch (IOException i) { }
		if (sstcpConnection != null) try{ sstcpConnection.close(); 	} catch (IOException i) { }

		if (connection != null) connection.closeCommPort();
		
		System.out.println("Done!");
		System.out.flush();
	}
	
	/**
	 * Repeats reads until len bytes arrive, e.g. len 4096 filled by reads of 1000 and 3096 returns
	 * 4096; end of stream after 1000 bytes returns 1000, and end of stream before any byte throws
	 * EOFException.
	 */
	private static int readBytes(InputStream in, byte [] buf, int len) throws IOException
	{
		int n = 0;
		int c = 0;

		while (n < len)
		{
			c = in.read(buf, n, len - n);
			if (c == -1)
			{
				if (n > 0)
					return n;
				else
					throw new EOFException("Reached EOF!");
			}
			n += c;
		}
		
		return n;
	}
	
	/**
	 * Producer thread; simulates data written by separate producer. Writes
	 * data buffers and injects a trace message into the ESLIP connection
	 * after each buffer.
	 */
	class MyProducer extends Thread
	{
		OutputStream out;
	
		MyProducer(OutputStream out)
		{
			super("MyProducer");
			setDaemon(true);
			this.out = out;
		}
	
		@Override
		public void run()
		{
			try
			{
				System.out.println("Producer running for " + iterations + " iterations!");
				System.out.flush();
				for (int i = 0; i < iterations; ++i)
				{
					out.write(sendBuffer);
					// The running total assumes whole buffers, e.g. 4096 * 3 = 12288 after the
					// third write.
					System.out.println("Producer wrote buffer " + (i+1) + " (total bytes = " + sendBuffer.length * (i+1) + ")");
					out.flush();
					try
					{
						Thread.sleep(messageDelay);
					}
					catch (InterruptedException ie)
					{
					}
					
					// Trace text goes to the ESLIP layer between data buffers; the reader's byte
					// comparison only passes if this text never shows up in the socket's data
					// stream.
					sstcpConnection.getESLIPConnection().injectData("TRACE: " +
							"0xxxxxxxx1xxxxxxxxx2xxxxxxxxx3xxxxxxxxx4xxxxxxxxx5xxxxxxxxx" +
							"6xxxxxxxxx7xxxxxxxxx8xxxxxxxxx9xxxxxxxx10xxxxxxxx11" );
					
					try
					{
						// A second delay separates the injected trace from the next data buffer.
						Thread.sleep(messageDelay);
					}
					catch (InterruptedException ie)
					{
					}
				}
				out.flush();
				System.out.println("***Producer Done writting data!");
				System.out.flush();
			}
			catch (IOException e)
			{
				System.out.println("MyProducer exception: " + e);
				e.printStackTrace();
			}
		}
	}
}
