package com.dorlera.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CommChannel provides a socket connection for communicating with some other
 * process. It also works within a process. CommChannel provides listener
 * services via CommChannelListener.
 */
public final class CommChannel {

	/**
	 * Stream status.
	 */
	public static final String CMD_STREAM_STATUS = "StreamStatus";

	/**
	 * Register command.
	 */
	public static final String CMD_REGISTER = "Register";

	/**
	 * Request to report status.
	 */
	public static final String CMD_REPORT_STATUS = "ReportStatus";

	/**
	 * Reply when an unknown command is received.
	 */
	public static final String CMD_WHAT = "What?";

	/**
	 * Status command.
	 */
	public static final String CMD_GET_STATUS = "GetStatus";

	/**
	 * Stop command.
	 */
	public static final String CMD_STOP = "Stop";

	/**
	 * Stopped message.
	 */
	public static final String CMD_STOPPED = "Stopped";

	/**
	 * Resume processing command.
	 */
	public static final String CMD_RESUME = "Resume";

	/**
	 * Pause processing command.
	 */
	public static final String CMD_PAUSE = "Pause";

	/**
	 * Error reported by some module.
	 */
	public static final String CMD_ERROR = "Error";

	/**
	 * Identifies a process command.
	 */
	public static final String CMD_IDENTIFY = "Identify";

	/**
	 * Reconfigure command.
	 */
	public static final String CMD_RECONFIGURE = "Reconfigure";

	/**
	 * Sends a command to some module.
	 * 
	 * <pre>
	 * Command to_module arguments*
	 * </pre>
	 */
	public static final String CMD_COMMAND = "Command";

	/** Running state. */
	public static final String STATE_RUNNING = "running";
	/** Paused state. */
	public static final String STATE_PAUSED = "paused";
	/** Hung state. */
	public static final String STATE_HUNG = "hung";
	/** Dead state. */
	public static final String STATE_DEAD = "dead";

	/** No restart on thread failure. */
	public static final int NO_RESTART = 999;
	/** Restart on thread failure. */
	public static final int RESTART = 0;

	/**
	 * The number of ports to search from, starting at START_PORT.
	 */
	public static final int PORTS = 100;

	/** Starting port for the TCP connection. */
	public static final int START_PORT = 62355;

	/** Next unique channel identifier to assign. */
	private static final AtomicInteger nextID = new AtomicInteger(1);

	/** Arbitrary user properties. */
	private final Map<String, Object> properties = new Hashtable<>();

	/** Accepts connections on the server socket. */
	private static class ListenerJob extends Job {

		/**
		 * Accepts one connection per perform() call. A connection arriving while one is already
		 * attached is refused by closing it.
		 */
		private final CommChannelNotifier ccNotifier;

		private final CommChannel commChannel;

		private final ServerSocket serverSock;

		ListenerJob(CommChannelNotifier notifier, CommChannel commChannel,
				ServerSocket serverSock) {

			ccNotifier = notifier;
			this.serverSock = serverSock;
			this.commChannel = commChannel;
		}

		/** {@inheritDoc} */
		@Override
		protected long perform() {

			Socket sock;
			try {
				// Blocks until a peer connects. Closing serverSock makes this throw, and that is
				// reported below.
				sock = serverSock.accept();
				if (sock != null) {
					// Only one connection is served at a time. commandListener returns false while
					// a socket is attached, so the extra socket is closed here.
					boolean result = commChannel.commandListener(sock);
					if (!result)
						sock.close();
				}
			} catch (IOException e) {
				// The event carries no exception, so getException() is null for accept failures.
				ccNotifier.notify(new CommChannelEvent(commChannel,
						CommChannelEvent.CHANNEL_ERROR));
			}

			return 0L;
		}
	}

	/**
	 * Handles message listener notification.
	 */
	private final static class CommChannelNotifier {

		/** Listeners of the CommChannel. */
		private final Set<CommChannelListener> listeners = new CopyOnWriteArraySet<>();

		/**
		 * Registers the listener.
		 *
		 * @param listener
		 *            The CommChannelListener.
		 */
		public synchronized void addListener(CommChannelListener listener) {

			listeners.add(listener);
		}

		/**
		 * Deregisters the listener.
		 * 
		 * @param listener
		 *            The CommChannelListener.
		 */
		public synchronized void removeListener(CommChannelListener listener) {

			listeners.remove(listener);
		}

		/**
		 * Notifies that a CommChannelEvent has occurred.
		 *
		 * @param evt
		 *            The CommChannelEvent to notify.
		 */
		public void notify(CommChannelEvent evt) {

			// The copy-on-write set is iterated over a snapshot, so a listener may add or remove
			// listeners inside a callback without a ConcurrentModificationException. Such changes
			// take effect from the next event.
			for (CommChannelListener l : listeners) {
				switch (evt.getID()) {

				case CommChannelEvent.CHANNEL_CLOSED:
					l.channelClosed(evt);
					break;
				case CommChannelEvent.CHANNEL_ERROR:
					l.errorOccurred(evt);
					break;
				case CommChannelEvent.CHANNEL_MESSAGE:
					l.receivedMessage(evt);
					break;
				default:
					// Thrown for any other ID, including 0 from the one-argument event
					// constructor. With no listeners registered, nothing is thrown.
					throw new IllegalArgumentException(
							"Illegal CommChannel ID");
				}
			}
		}

		/** Creates a CommChannelNotifier. */
		CommChannelNotifier() {

		}
	}

	/**
	 * Runs as a listener for the CommChannel.
	 */
	private static final class Receiver implements Runnable {

		/** The notifier of the CommChannel's listeners. */
		private final CommChannelNotifier notifier;

		/** The CommChannel to listen on. */
		private final CommChannel commChannel;

		/** From the socket. */
		private final InputStream input;

		/** Arbitrary initial maximum message length. */
		private int maxMsgSize = 128;

		/** The received message to parse. */
		private String message;

		/** The parsed command. */
		private String command;

		/** The command arguments. */
		private String[] args;

		/**
		 * Runs the receiver.
		 */
		@Override
		public void run() {

			// The buffer and maxMsgSize persist across messages, so growth is kept and never
			// shrinks: 128, then 192, 288, 432 bytes.
			byte[] msg = new byte[maxMsgSize];
			try {
				for (;;) {
					int index = 0;
					int ch;
					for (;;) {
						ch = input.read();
						// An interrupt ends the current message
						if (Thread.interrupted())
							break;
						// End of stream drops any partial line. The finally block then closes the
						// channel and reports CHANNEL_CLOSED.
						if (ch == -1)
							return;
						// The newline terminates the frame and is not stored. A preceding '\r'
						// stays in the message.
						if (ch == '\n')
							break;
						if (index >= maxMsgSize) {
							maxMsgSize += maxMsgSize / 2;
							byte[] newMsg = new byte[maxMsgSize];
							System.arraycopy(msg, 0, newMsg, 0, index);
							msg = newMsg;
						}
						msg[index++] = (byte) ch;
					} // forever
					// Decoded with the platform default charset, the same one send() encodes with.
					// A multi-byte character arrives intact because the whole line is buffered
					// first.
					message = new String(msg, 0, index);
					parseMessage();
					message = null;
					// command and args are fields set by parseMessage(). They are cleared after
					// each dispatch so the next line starts fresh.
					notifier.notify(new CommChannelEvent(commChannel, command,
							args));
					command = null;
					args = null;
				}
			} catch (IOException ex) {
				// Listeners see CHANNEL_ERROR carrying the exception, then CHANNEL_CLOSED from the
				// finally block.
				notifier.notify(new CommChannelEvent(commChannel, ex));
			} finally {
				// Close the channel if the receiver terminates.
				try {
					commChannel.close();
				} catch (IOException ex2) {
					// Ignore
				}

				notifier.notify(new CommChannelEvent(commChannel,
						CommChannelEvent.CHANNEL_CLOSED));
			}
		}

		/**
		 * Parses the message into the command and arguments, unescaping where
		 * needed.
		 */
		private void parseMessage() {

			// Example: "Stop a\,b, c" gives command "Stop" and args ["a,b", "c"]. A line with no
			// space, including an empty line, gives args null.
			List<String> argList = new ArrayList<>(10);
			args = null;
			int index = message.indexOf(' ');
			if (index < 0) {
				command = message;
				args = null;
				return;
			}

			command = message.substring(0, index);
			for (;;) {
				// Spaces between arguments are skipped. The trim below also strips other
				// whitespace, even escaped tabs or newlines at either end of an argument.
				while (index < message.length()
						&& message.charAt(index) == ' ')
					++index;
				if (index >= message.length())
					break;

				char ch = message.charAt(index);
				if (ch == '\n')
					break;

				StringBuilder arg = new StringBuilder();
				while (index < message.length()) {
					ch = message.charAt(index++);
					// Two commas in a row yield an empty argument. A trailing comma yields none.
					if (ch == ',' || ch == '\n')
						break;

					// Escaped characters
					if (ch == '\\') {
						// A backslash at the very end of the line is dropped.
						if (index < message.length()) {
							ch = message.charAt(index++);
							switch (ch) {
							case 't':
								arg.append("\t");
								break;
							case 'n':
								arg.append("\n");
								break;
							case 'r':
								arg.append("\r");
								break;
							case ',':
								arg.append(",");
								break;
							case '\\':
								arg.append("\\");
								break;
							// Any other escaped character is kept without its backslash.
							default:
								arg.append(ch);
								break;
							}
						}

						continue;
					} // escaped character

					arg.append(ch);
				} // arg
				argList.add(arg.toString().trim());

			} // args

			// Never an empty array: no arguments means null.
			args = argList.isEmpty() ? null : argList.toArray(new String[argList.size()]);
		}

		Receiver(CommChannelNotifier notifier, CommChannel commChannel,
				InputStream input) {

			this.notifier = notifier;
			this.input = input;
			this.commChannel = commChannel;
		}
	}

	/** The socket upon which this CommChannel communicates. */
	private Socket sock;

	/** The CommChannel's output stream. */
	private OutputStream output;

	/** The CommChannel's input stream. */
	private InputStream input;

	/** The thread upon which the CommChannel receives messages. */
	private Thread receiver;

	/** The CommChannel's listener notifier. */
	private CommChannelNotifier notifier;

	/** The listener Job of this CommChannel. */
	private ListenerJob listen;

	/** Whether this CommChannel is a server. */
	private boolean isServer;

	/** Whether this CommChannel is a client. */
	private boolean isClient;

	/** The listen server's socket. */
	private ServerSocket serverSock;

	/**
	 * Creates a CommChannel for receiving and responding to commands.
	 */
	public CommChannel() {

		notifier = new CommChannelNotifier();
	}

	/**
	 * Registers the CommChannelListener on this CommChannel.
	 *
	 * @param l
	 *            The CommChannelListener.
	 */
	public synchronized void addCommChannelListener(CommChannelListener l) {

		notifier.addListener(l);
	}

	/**
	 * Closes this connection.
	 *
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public synchronized void close() throws IOException {

		// An interrupt alone does not unblock a socket read. Closing the socket's input stream
		// closes the socket, which makes the blocked read throw and ends the receiver.
		if (receiver != null) {
			receiver.interrupt();
		}
		if (input != null) {
			input.close();
		}
		if (output != null) {
			output.close();
		}
		if (sock != null) {
			sock.close();
		}
		// Cleared so that a repeated call closes nothing and commandListener can attach a new
		// socket. isServer and serverSock are left alone, so a server keeps accepting.
		receiver = null;
		sock = null;
		input = null;
		output = null;
		isClient = false;
	}

	/**
	 * Closes the server.
	 *
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public synchronized void closeServer() throws IOException {

		// Requires a prior successful startServer(); otherwise listen and serverSock are null.
		close();
		isServer = false;
		listen.stop();
		// A listener blocked in accept() then fails, and that failure reaches listeners as
		// CHANNEL_ERROR.
		serverSock.close();
		serverSock = null;
	}

	/**
	 * Opens and handles communication over the connection from the accepted
	 * socket.
	 *
	 * @param conn
	 *            The accepted socket connection.
	 *
	 * @return {@code true} if a command listener was established.
	 *
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public synchronized boolean commandListener(Socket conn) throws IOException {

		// Checked and set under the channel lock, so at most one socket is attached at a time.
		if (sock != null)
			return false;

		sock = conn;
		output = conn.getOutputStream();
		input = conn.getInputStream();

		// nextID gives each receiver thread a distinct name across all channels.
		receiver = Environment.makeDaemonThread(
				new Receiver(notifier, this, input),
				"CC-Rcvr-" + nextID.getAndIncrement());
		receiver.start();

		return true;
	}

	/**
	 * Tests whether client is connected.
	 *
	 * @return {@code true} if client is connected.
	 */
	public synchronized boolean connected() {

		// True for an accepted server connection as well as for a client one.
		return sock != null;
	}

	/**
	 * Returns an arbitrary user property.
	 *
	 * @param arg
	 *            The property name.
	 *
	 * @return {@code null} if none or the property's value.
	 */
	public Object getProperty(String arg) {

		// Properties live in a Hashtable, so a null name throws NullPointerException.
		return properties.get(arg);
	}

	/**
	 * Returns an arbitrary user property with optional default.
	 *
	 * @param arg
	 *            The property name.
	 * @param dflt
	 *            The default or {@code null}.
	 *
	 * @return The default if none or the property's value.
	 */
	public Object getProperty(String arg, Object dflt) {

		Object t = properties.get(arg);
		return t == null ? dflt : t;
	}

	/**
	 * Removes the CommChannelListener from this CommChannel.
	 *
	 * @param listener
	 *            The CommChannelListener to remove.
	 */
	public synchronized void removeCommChannelListener(
			CommChannelListener listener) {

		notifier.removeListener(listener);
	}

	/**
	 * Sends a message down the channel as is.
	 * 
	 * @param message
	 *            The message to send.
	 *
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public synchronized void send(String message) throws IOException {

		if (message == null) {
			throw new IllegalArgumentException("No command string.");
		}
		if (output == null) {
			throw new IOException("Socket closed.");
		}

		// No terminator is added here. The receiver dispatches only on '\n', so the message must
		// end with one, as toMessage() output does.
		output.write(message.getBytes());
	}

	/**
	 * Sends a message down the channel.
	 *
	 * @param message
	 *            The message to send.
	 * @param args
	 *            The message parameters.
	 *
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public void sendMessage(String message, Object... args) throws IOException {

		// toMessage() escapes the arguments and appends the newline.
		send(toMessage(message, args));
	}

	/**
	 * Set some property for your convenience in communicating.
	 *
	 * @param name
	 *            The name of the property.
	 * @param value
	 *            The value of the property.
	 */
	public void setProperty(String name, Object value) {
		// A null name or value throws NullPointerException. This class offers no removal, so a
		// property cannot be cleared.
		properties.put(name, value);
	}

	/**
	 * Starts a client.
	 *
	 * @param host
	 *            The host name.
	 * @param port
	 *            The port.
	 *
	 * @return {@code true} if no exception occurred and the client connected.
	 *
	 * @throws AlreadyConnectedException
	 *             if this CommChannel is already connected.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public synchronized boolean startClient(String host, int port)
			throws AlreadyConnectedException, IOException {

		// A server, even one with no connection, cannot also become a client.
		if (isServer || isClient)
			throw new AlreadyConnectedException("Client already connected");

		Socket sock;
		try {
			// A failed connect is reported by returning false rather than throwing. I/O errors
			// while opening the streams still propagate.
			sock = new Socket(host, port);
		} catch (IOException ignored) {
			sock = null;
		}

		boolean result = sock != null ? commandListener(sock) : false;
		if (result)
			isClient = true;

		return result;
	}


	/**
	 * Starts a client on the given port, on localhost.
	 *
	 * @param port
	 *            The port.
	 *
	 * @return {@code true} if no exception occurred and the client connected.
	 *
	 * @throws AlreadyConnectedException
	 *             if this CommChannel is already connected.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public synchronized boolean startClient(int port)
			throws AlreadyConnectedException, IOException {

		return startClient("localhost", port);
	}

	/**
	 * Starts a listener on the next available TCP port (in the range
	 * START_PORT..START_PORT+PORTS).
	 *
	 * @return Whether the server was successfully established.
	 *
	 * @throws AlreadyConnectedException
	 *             if this CommChannel is already connected.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public synchronized boolean startServer()
			throws AlreadyConnectedException, IOException {

		if (isServer || isClient)
			throw new AlreadyConnectedException("Server already listening");

		int port = -1;
		// Tries ports 62355 through 62454 (i from 0 to 99). A bind failure moves on to the next
		// port.
		for (int i = 0; i < CommChannel.PORTS; i++) {
			try {
				port = CommChannel.START_PORT + i;
				// Backlog of 1, since only one connection is served anyway.
				serverSock = new ServerSocket(port, 1);
				break;
			} catch (IOException ignored) {
				serverSock = null;
			}
		}

		if (serverSock == null)
			return false;

		listen = new ListenerJob(notifier, this, serverSock);
		// The chosen port is recorded only in this thread name.
		Environment.makeDaemonThread(listen,
				"CommChannelListener(" + port + ')').start();

		isServer = true;
		return true;
	}

	/**
	 * Constructs a message String from the parts. A final newline character is
	 * added for you.
	 *
	 * @param cmd
	 *            The command.
	 * @param args
	 *            The command arguments, if any.
	 *
	 * @return The command message.
	 */
	public static String toMessage(String cmd, Object... args) {

		if (cmd == null) {
			throw new IllegalArgumentException("No command.");
		}

		StringBuilder msg = new StringBuilder(cmd);
		// Example: toMessage("Pause", "a,b", "c") returns "Pause a\,b, c\n", which parseMessage
		// splits back into "a,b" and "c". Null or empty args give just the command and newline.
		// The command itself is not escaped, so a space in it would split it.
		if (args != null && args.length > 0) {
			msg.append(' ');
			for (Object arg : args) {
				String s = StringUtil.asString(arg);
				for (int i = 0; i < s.length(); i++) {
					char ch = s.charAt(i);
					switch (ch) {
					case '\n':
						msg.append("\\n");
						break;
					case '\r':
						msg.append("\\r");
						break;
					case '\t':
						msg.append("\\t");
						break;
					case '\\':
						// Fall through
					case ',':
						// Backslash and comma are escaped so the receiver does not read them as an
						// escape or a separator.
						msg.append('\\').append(ch);
						break;
					default:
						msg.append(ch);
					}
				}
				msg.append(", ");
			}
			// Removes the ", " after the last argument.
			msg.setLength(msg.length() - 2);
		}
		msg.append('\n');
		return msg.toString();
	}
}
