package com.sonyericsson.sdkme.io.eslip;

import java.io.IOException;

/**
 * Reader thread: pulls bytes from the port into port.readBuffer, frames SLIP segments, de-escapes
 * them straight into ring slot port.rbqNextIn and queues their lengths. It is a daemon, so an idle
 * reader does not keep the VM alive.
 */
final class SlipReader extends Thread
{
	// "Monitor" triggers
	private boolean killed = false; // true if reader killed
	private boolean paused = false;
	private boolean resumed = false;
	// True while the reader holds in waitWhilePaused, out of any read.
	private boolean holding = false;

	private EslipConnection port;

	private int segmentLength = 0;
	private int remaining;

	/**
	 * Next unscanned byte in port.readBuffer; port.readPtr marks the end of valid data, and 0 <=
	 * readIndex <= readPtr holds between steps.
	 */
	private int readIndex = 0;

	public SlipReader(EslipConnection port)
	{
		this.port = port;
		setDaemon(true);
	}

	/**
	 * Kill this reader. After this call the reader can not be restarted. All
	 * threads waiting on the segment queue are notified so they can exit.
	 */
	final synchronized void kill()
	{
		if (port.logger != null)
			port.logger.log("SLIP.isReader.kill() called", 0);
		if (killed)
			return;

		killed = true;

		synchronized (port.lock)
		{
			// Every thread waiting on port.lock is woken.
			port.lock.notifyAll(); // wake up all threads waiting on the queue
		}

		notifyAll(); // Gracefully exit the reader loop if paused
		// The interrupt breaks the reader out of the start-up sleep or any wait() in
		// waitWhilePaused or enqueue.
		interrupt();
	}

	/**
	 * Tell the SLIP reader thread to pause
	 */
	final synchronized void pause()
	{
		paused = true;
		// The interrupt also aborts an enqueue that is waiting on a full ring, and that segment is
		// dropped. A read in progress ends only with data or at the receive timeout, so this waits
		// up to that timeout for the reader to hold; else it could take the caller's reply.
		interrupt();
		long end = System.currentTimeMillis() + port.getParams().getReceiveTimeout();
		while (!holding && !killed && isAlive() && currentThread() != this
				&& System.currentTimeMillis() < end)
		{
			try
			{
				wait(Math.max(1, end - System.currentTimeMillis()));
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	/**
	 * Tell the SLIP reader thread to start again
	 */
	final synchronized void resumeReader()
	{
		if (!paused)
			return;

		resumed = true;
		paused = false;
		// There is no notify here; the interrupt is what wakes wait() in waitWhilePaused.
		interrupt();
	}

	/**
	 * Wait if the paused flag is set.
	 */
	private synchronized void waitWhilePaused()
	{
		// Re-checks the flag after every wake-up, interrupts included.
		while (paused)
		{
			try
			{
				if (port.logger != null)
					port.logger.log("SLIP.isReader.PAUSED", 0);
				// The notify tells pause() the reader holds.
				holding = true;
				notifyAll();
				wait();
			}
			catch (InterruptedException e)
			{
			}
		}
		holding = false;
		if (resumed)
		{
			// We may just have come back from a pause, debug output
			if (port.logger != null)
				port.logger.log("SLIP.isReader.RESUMED", 0);
			resumed = false;
			// Clear an interrupt left by pause or resume so a later enqueue can wait.
			Thread.interrupted();
		}
	}

	/**
	 * The segment bytes are already in readBuffers[rbqNextIn]; this only records the length and
	 * advances the index. The ring of 10 keeps one slot empty, so it holds at most 9 segments. An
	 * early return leaves rbqNextIn unchanged, so the next segment overwrites the slot.
	 */
	private void enqueue(int length)
	{
	// Insert the buffer into the ring buffer queue. Wait while the queue is
	// full; if interrupted while waiting the buffer is lost!

		// First wait until we are ready.
		synchronized (port.lock)
		{
			port.readBufferLengths[port.rbqNextIn] = length;

			// With rbqNextIn = 9 and rbqNextOut = 0, tmp = 0, so the ring is full.
			int tmp = (port.rbqNextIn + 1) % 10;
			while (tmp == port.rbqNextOut)
			{
				try
				{
					port.lock.wait();
				}
				catch (InterruptedException e)
				{
					// Interrupted; give up on this segment.
					return;
				}
			}
			port.rbqNextIn = (port.rbqNextIn + 1) % 10;
			port.lock.notify();
		}
	}

	/**
	 * Copies the oldest segment into buffer and returns its length, or -1 if none is there after a
	 * single wait. msTimeout 0 waits without limit, and a negative value makes Object.wait throw.
	 * buffer must fit the segment length.
	 */
	final int dequeue(byte[] buffer, int msTimeout)
	{
		// Remove a data segment from the ring buffer
		int rc = -1;
		synchronized (port.lock)
		{
			if (port.rbqNextOut == port.rbqNextIn)
				try
				{
					port.lock.wait(msTimeout);
				}
				catch (InterruptedException e)
				{
					// Interrupted; report that no segment is available.
					return rc;
				}
			if (port.rbqNextOut != port.rbqNextIn)
			{
				System.arraycopy(port.readBuffers[port.rbqNextOut], 0, buffer, 0, port.readBufferLengths[port.rbqNextOut]);
				rc = port.readBufferLengths[port.rbqNextOut];
				port.rbqNextOut = (port.rbqNextOut + 1) % 10;
				// Frees a slot and wakes an enqueue blocked on a full ring.
				port.lock.notify();
			}
		}
		return rc;
	}

	/**
	 * Moves the unscanned bytes [readIndex, readPtr) to the front. Example: readPtr 100 and
	 * readIndex 60 give 40 bytes moved, readPtr 40 and readIndex 0.
	 */
	private void compactBuffer()
	{
		remaining = port.readPtr - readIndex;
		if (remaining > 0)
		{
			System.arraycopy(port.readBuffer, readIndex, port.readBuffer, 0, remaining);
			port.readPtr = remaining;
		}
		else
		{
			port.readPtr = 0;
		}
		readIndex = 0;
	}

	/**
	 * Process data from the COM port. We look for SLIP segments, pull valid
	 * segments out of the data stream, de-escape and queue them up as
	 * appropriate.
	 */
	@Override
	public final void run()
	{
		if (port.logger != null)
			port.logger.log("SLIP.isReader.run() called", 0);

		try
		{
			// Delay before the first read; an interrupt cuts it short.
			Thread.sleep(1000);
		}
		catch (Exception e)
		{
		}

		// Log levels are sampled once; later level changes are not seen by this thread.
		boolean debugOutput = (port.logger != null && port.logger.acceptsLog(1)?true:false);
		boolean warningOutput = (port.logger != null && port.logger.acceptsLog(2)?true:false);
		boolean finestOutput = (port.logger != null && port.logger.acceptsLog(3)?true:false);
		boolean loggerOutput = (port.logger != null && port.logger.acceptsLog(0)?true:false);

		try
		{
			port.readPtr = 0;

			while (!killed)
			{
				waitWhilePaused();
				if (killed)
					break;

				// We will move incoming bytes into the SLIP buffers, and, if
				// a valid segment is recognized, queue it up after the end of
				// that segment based on port.rbqNextIn
				while (true)
				{
					// Scan one step of the buffered data, unless it ends with an
					// escape whose successor has not been read yet.
					if ((readIndex < port.readPtr && (port.readPtr <= 0 || port.readPtr >= port.readBuffer.length || port.readBuffer[port.readPtr - 1] != (byte) 0xDB)) || killed || paused)
					{
						// The block is also entered when killed or paused with nothing to scan.
						// The break at the end then lets the outer loop stop or wait.
						if (readIndex < port.readPtr)
						{
							// After we read data, we need to collect and build slip
							// segments as they arrive...
							if (!port.readFoundStartCode)
							{
								// Look for a start code (11h - 17h) at the start of the buffer
								if (readIndex == 0
										&& (port.readBuffer[readIndex] >= 0x11 && port.readBuffer[readIndex] <= 0x17))
								{
									// A start code at the buffer start is not consumed; the next
									// step copies it as the first data byte.
									port.readFoundStartCode = true;
									segmentLength = 0;
								}
								else
								{
									// Skip to (double) start of segment (192), log any
									// other data that is found along the way and then
									// compact the buffer!
									int skippedFrom = readIndex;
									while (readIndex < port.readPtr && port.readBuffer[readIndex] != (byte) 0xC0)
									{
										readIndex++;
									}
									if (skippedFrom != readIndex)
									{
										if (debugOutput)
											port.logger.log("Non-slip data: " + new String(port.readBuffer, skippedFrom, readIndex
													- skippedFrom), 1);
										// Drops the skipped bytes, so any 0xC0 found now sits at
										// index 0.
										compactBuffer();
										// No 0xC0 was found and all data was dropped, so the loop
										// reads more.
										if (port.readPtr == 0)
											break;
									}

									// Reached only with the 0xC0 at readIndex.
									if (port.readBuffer[readIndex] == (byte) 0xC0)
									{
										port.readFoundStartCode = true;
										// The opening 0xC0 is framing, not data.
										readIndex++;
										segmentLength = 0;
									}
								}
							}
							else
							{
								// Process a slip segment
								switch (port.readBuffer[readIndex])
								{
								case (byte) 0xC0: // Possible segment end or 2nd segment start
									// src value
									{
										// Back-to-back 0xC0 bytes are skipped, so an empty segment
										// is never queued.
										if (segmentLength > 0) // probably the end of
											// full segment
										{
											readIndex++; // Move past the segment
											// end.

											// Compact the read data buffer
											this.compactBuffer();

											// Queue up the filled buffer and keep reading.
											if (debugOutput)
												port.logger.log("SLIP buffer is ready. Size = " + segmentLength + " bytes: " +
														new String(port.readBuffers[port.rbqNextIn], 0, segmentLength), 1);
											// Blocks while the ring is full, which stops port
											// reads until a consumer dequeues.
											enqueue(segmentLength);

											// Look for next segment.
											if (debugOutput)
												port.logger.log("SLIP continue, look for next buffer ...", 1);
											port.readFoundStartCode = false;
											segmentLength = 0;
										}
										else
										// ignore duplicates
										{
											readIndex++;
										}
										break;
									}

								case (byte) 0xDB: // Possible transmission escape
									// If the escaped byte is not buffered yet, readIndex stays on
									// the 0xDB so the pair is decoded after the next read.
									if (readIndex + 1 < port.readPtr) // Ensure char is in
									// buffer before attempt to
									// read!
									{
										// Strip off escapes
										readIndex++;
										switch (port.readBuffer[readIndex])
										{
										// DB DC gives C0 and DB DD gives DB. Any other byte after
										// DB is copied and the DB is dropped.
										case (byte) 0xDC: // Probably 0xC0
											port.readBuffers[port.rbqNextIn][segmentLength] = (byte) 0xC0;
											break;

										case (byte) 0xDD: // Probably 0xDB
											port.readBuffers[port.rbqNextIn][segmentLength] = (byte) 0xDB;
											break;

										default: // Just pass-through
											port.readBuffers[port.rbqNextIn][segmentLength] = port.readBuffer[readIndex];
											break;
										}
										segmentLength++;
										readIndex++;
									}
									break;

								default: // Regular processing, just shift it to the buffer.
									// Bytes are written before the size check below, so each
									// readBuffers slot needs room for maxSegmentSize + 1 bytes.
									port.readBuffers[port.rbqNextIn][segmentLength] = port.readBuffer[readIndex];

									segmentLength++;
									readIndex++;
									break;
								}
							}

							// Make sure we're not overflowing our buffers.
							if ((readIndex >= port.readBuffer.length) || (segmentLength > port.maximumSegment))
							{
								if (debugOutput)
								{
									port.logger.log("SLIP.isReader.run() *** DATA SEGMENT DROPPED ***", 1);
									port.logger.log("SLIP.isReader.run() readBufIdx=" + readIndex + " idx = " + segmentLength + " readPtr = " + port.readPtr, 1);
									port.logger.log("Non-slip data: " + new String(port.readBuffer, 0, readIndex), 1);
									port.logger.log("SLIP buffer: " + new String(port.readBuffers[port.rbqNextIn], 0, segmentLength), 1);
								}

								// The partial segment is discarded, unscanned input is kept, and
								// the search for a new start begins.
								port.numDroppedSegments++;

								this.compactBuffer();
								port.readFoundStartCode = false;
								segmentLength = 0;
							}
						}
						// Each scan step leaves the inner loop, so kill and pause are checked
						// between bytes.
						break;
					}

					if (debugOutput)
						port.logger.log("SLIP.isReader.run() calling read, readPtr=" + port.readPtr + " readBufIdx=" + readIndex, 1);

					int readCount=0;
					// New bytes are appended after readPtr. A count of 0 or less retries at once.
					if ((readCount = port.readFromPort(port.readBuffer, port.readPtr, port.readBuffer.length - port.readPtr)) > 0)
					{
						// Yes, we actually read some data...
						if (debugOutput)
							port.logger.log("SLIP.isReader.run() read " + readCount + " bytes: " +
									new String(port.readBuffer, port.readPtr, readCount), 1);

						// Good!  Advance the read pointer and go to scanning.
						port.readPtr+=readCount;

						if (debugOutput)
							port.logger.log("SLIP.isReader.run() readPtr=" + port.readPtr + " readBufIdx=" + readIndex, 1);
					}
					else
					{
						// No...
						if (debugOutput)
							port.logger.log("SLIP.isReader.run read 0 bytes.",
									1);

						// Try again
						continue;
					}
				}
			}
		}
		catch (IOException e)
		{
			if (finestOutput)
				port.logger.log("SLIP.isReader.run() Exception: " + e , 3);
		}
		catch (Throwable e)
		{
			if (finestOutput)
				port.logger.log("SLIP.isReader.run() Exception: " + e , 3);
		}
		finally
		{
			if (warningOutput)
				port.logger.log("SLIP.isReader.run() closing COM port ", 2);

			// Runs however the loop ends, kill and exceptions included.
			port.closeCommPort();

			if (loggerOutput)
				port.logger.log("SLIP.isReader.run() return", 0);
		}
	}
}
