package com.dorlera.util;

/**
 * Stopwatch for timing.
 *
 */
public class StopWatch {

	/** The start time. */
	private Long startTime = null;

	/** The last split time. */
	private Long splitTime = null;

	/**
	 * Start the stop watch.
	 */
	public void start() {
		// Calling start twice without stop throws.
		if (startTime == null) {
			startTime = Date.ticks();
		} else {
			throw new IllegalStateException("Stop watch already started");
		}
	}

	/**
	 * Record the current time as a split.
	 * @return the time elapsed between this split and the previous one (or the start)
	 */
	public long split() {
		if (null == startTime) throw new IllegalStateException("Start has not yet been called.");
		Long newSplit = Date.ticks();
		if (splitTime == null) {
			// The first split is measured from the start.
			splitTime = startTime;
		} 
		long calcSplit = newSplit - splitTime;
		splitTime = newSplit;
		return calcSplit;
	}

	/**
	 * Stop the stop watch.
	 * @return the time elapsed since the start
	 */
	public long stop() {
		if (null == startTime) throw new IllegalStateException("Start has not yet been called.");
		long total = Date.ticks() - startTime;
		// Clearing both times lets start be called again.
		startTime = null;
		splitTime = null;
		return total;
	}
}
