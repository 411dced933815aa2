/*
 * Tests a line-based socket channel: a server channel and a client channel connect over loopback,
 * and commands with escaped arguments reach the other side as listener events. Events collects
 * every callback in a blocking queue, so the test thread can wait for each event in order. The
 * first test also covers the close notification, sending after close, and a peer that resets its
 * connection, which yields one error and then one close. The second test checks the message
 * escaping and that a channel already serving cannot also start as a client.
 */
package com.dorlera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommChannelTest {

	/** Records the events of a channel in the order they arrive. */
	private static final class Events implements CommChannelListener {
		/**
		 * A blocking queue lets the test thread wait for events delivered through the callbacks.
		 */
		final LinkedBlockingQueue<CommChannelEvent> queue = new LinkedBlockingQueue<CommChannelEvent>();

		public void channelClosed(CommChannelEvent e) {
			queue.add(e);
		}

		public void errorOccurred(CommChannelEvent e) {
			queue.add(e);
		}

		public void receivedMessage(CommChannelEvent e) {
			queue.add(e);
		}

		CommChannelEvent next() throws InterruptedException {
			// Waits at most five seconds, so a lost event fails the test instead of hanging it.
			CommChannelEvent e = queue.poll(5, TimeUnit.SECONDS);
			if (e == null) {
				fail("No event.");
			}
			return e;
		}
	}

	/** The port startServer() takes: the first free one from START_PORT. */
	private static int freePort() {
		// Each probe socket is closed by try-with-resources before the port is returned, so
		// startServer can bind it; another process could still take the port in between.
		for (int port = CommChannel.START_PORT; port < CommChannel.START_PORT + CommChannel.PORTS; ++port) {
			try (ServerSocket probe = new ServerSocket(port, 1)) {
				return port;
			} catch (IOException busy) {
				// next
			}
		}
		throw new IllegalStateException("No free port.");
	}

	@Test
	public void commandsArriveDecodedAndCloseIsNotified() throws Exception {
		int port = freePort();
		CommChannel server = new CommChannel();
		Events serverEvents = new Events();
		server.addCommChannelListener(serverEvents);
		// startServer chooses its own port, and the client below connects to the one freePort
		// found.
		assertTrue(server.startServer());
		try {
			CommChannel client = new CommChannel();
			Events clientEvents = new Events();
			client.addCommChannelListener(clientEvents);
			assertTrue(client.startClient(port));
			assertTrue(client.connected());

			// The arguments hold a comma, a newline, a tab and a backslash, all of which must
			// survive escaping; the integer arrives as the text 42.
			client.sendMessage(CommChannel.CMD_COMMAND, "module", "a,b", "line\nbreak", "tab\there", "back\\slash", 42);
			CommChannelEvent e = serverEvents.next();
			assertEquals(CommChannelEvent.CHANNEL_MESSAGE, e.getID());
			assertEquals(CommChannel.CMD_COMMAND, e.getCommand());
			assertArrayEquals(new String[] {"module", "a,b", "line\nbreak", "tab\there", "back\\slash", "42"}, e.getArgs());

			server.sendMessage(CommChannel.CMD_STOP);
			e = clientEvents.next();
			assertEquals(CommChannel.CMD_STOP, e.getCommand());
			// A command with no arguments arrives with null args, not an empty array.
			assertNull(e.getArgs());

			client.close();
			assertEquals(CommChannelEvent.CHANNEL_CLOSED, serverEvents.next().getID());
			try {
				// Sending on a closed client throws IOException.
				client.send("x\n");
				fail();
			} catch (IOException expected) {
				// closed
			}

			/* A peer that resets the connection: one error, then one close. */
			Socket peer = new Socket(InetAddress.getLoopbackAddress(), port);
			// A raw socket writing a bare line is read as a command named Hello.
			peer.getOutputStream().write("Hello\n".getBytes());
			assertEquals("Hello", serverEvents.next().getCommand());
			// Linger on with a zero timeout makes close send a TCP reset instead of a normal
			// shutdown, and the server reports that as an error.
			peer.setSoLinger(true, 0);
			peer.close();
			e = serverEvents.next();
			assertEquals(CommChannelEvent.CHANNEL_ERROR, e.getID());
			assertTrue(e.getException() instanceof IOException);
			assertEquals(CommChannelEvent.CHANNEL_CLOSED, serverEvents.next().getID());
			// No further event may follow within 300 ms, so the reset is reported once.
			assertNull(serverEvents.queue.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			server.closeServer();
		}
	}

	@Test
	public void messagesAreEscaped() throws Exception {
		// Arguments follow the command after a space and are joined by a comma and a space;
		// commas, backslashes, tabs, CR and LF are escaped with a backslash, and the line ends
		// with a newline.
		assertEquals("Cmd a\\,b, 1, \\\\\\t\\r\\n\n", CommChannel.toMessage("Cmd", "a,b", 1, "\\\t\r\n"));
		assertEquals("Cmd\n", CommChannel.toMessage("Cmd"));
		CommChannel channel = new CommChannel();
		assertTrue(channel.startServer());
		try {
			// The channel is already serving, so starting it as a client throws
			// AlreadyConnectedException.
			channel.startClient(CommChannel.START_PORT);
			fail();
		} catch (AlreadyConnectedException expected) {
			// expected
		} finally {
			channel.closeServer();
		}
	}
}
