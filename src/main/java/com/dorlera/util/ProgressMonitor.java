package com.dorlera.util;

/**
 * An object used to report a long-running operation's progress.
 */
public interface ProgressMonitor {
	/** The {@code null} monitor. */
	public static final ProgressMonitor NULL = new ProgressMonitor() {
		// Ignores every heartbeat, for callers that need no progress reporting.
		@Override
		public void heartbeat() { }
	};

	/** Signals that an operation is not dead. */
	void heartbeat();
}
