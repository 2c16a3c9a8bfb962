/*
 * total is baseTime plus the last increment only, so adding 300 and then 200 gives 200.
 */
package com.sonyericsson.sdkme.tools;

public final class TimeCounter {
	private long baseTime = 0;
	private long increment = 0;
	private long total = 0;

	public final void addIncrement(long ms) {
		increment = ms;
		total = baseTime + increment;
	}
	public final long getTotal() {
		return total;
	}
}
