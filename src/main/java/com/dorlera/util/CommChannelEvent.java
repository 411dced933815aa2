package com.dorlera.util;

import java.util.EventObject;

/**
 * CommChannel events are sent when messages are received.
 */
public final class CommChannelEvent extends EventObject {

	private static final long serialVersionUID = -2387221633616861462L;

	/** Message event. */
	public static final int CHANNEL_MESSAGE = 0x3;

	/** Channel error. */
	public static final int CHANNEL_ERROR = 0x2;

	/** Connection closed. */
	public static final int CHANNEL_CLOSED = 0x1;

	/** The event ID. */
	private int id;

	/** The command argument array. */
	private String[] args;

	/** The command string. */
	private String command;

	/** The exception that caused this event. */
	private Exception exception;

	/**
	 * Creates a ChannelEvent. These events pertain to a particular connection
	 * and are kept distinct from the connection itself.
	 *
	 * @param src
	 *            The event source.
	 */
	public CommChannelEvent(Object src) {

		// Leaves the ID at 0, which matches no CHANNEL_ constant. Notifying such an event makes
		// CommChannelNotifier throw.
		super(src);
	}

	/**
	 * Creates a ChannelEvent. These events pertain to a particular connection
	 * and are kept distinct from the connection itself.
	 * 
	 * @param src
	 *            The event source.
	 * @param id
	 *            The event ID.
	 */
	public CommChannelEvent(Object src, int id) {

		this(src);
		// The ID is not checked. Only CHANNEL_CLOSED, CHANNEL_ERROR and CHANNEL_MESSAGE can be
		// dispatched.
		this.id = id;
	}

	/**
	 * Creates an exception event.
	 * 
	 * @param src
	 *            The source of the event.
	 * @param e
	 *            The exception.
	 */
	public CommChannelEvent(Object src, Exception e) {

		this(src);
		exception = e;
		id = CHANNEL_ERROR;
	}

	/**
	 * Creates a ChannelEvent. These events pertain to a particular connection
	 * and are kept distinct from the connection itself.
	 *
	 * @param src
	 *            The event source.
	 * @param cmd
	 *            The command.
	 * @param args
	 *            The command arguments.
	 */
	public CommChannelEvent(Object src, String cmd, String[] args) {

		this(src);
		// The array is stored as given, not copied. It is null when the message had no arguments.
		this.args = args;
		command = cmd;
		id = CHANNEL_MESSAGE;
	}

	/**
	 * Returns the ChannelEvent ID.
	 *
	 * @return the ID.
	 */
	public int getID() {

		return id;
	}

	/**
	 * Returns the received command, if any.
	 *
	 * @return The command or {@code null}.
	 */
	public String getCommand() {

		return command;
	}

	/**
	 * Returns the arguments in the received message, if any.
	 *
	 * @return The arguments received with the command or {@code null}.
	 */
	public String[] getArgs() {

		return args;
	}

	/**
	 * Returns the exception that caused the event, if any.
	 *
	 * @return The exception that caused the event or {@code null}, if the event
	 *         was not caused by an exception.
	 */
	public Exception getException() {

		return exception;
	}

}
