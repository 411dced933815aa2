package com.dorlera.util;

/**
 * Specifies the interface for users of the CommChannel.
 */
public interface CommChannelListener {

	/**
	 * Invoked when the CommChannel is closed, also after an exception occurs
	 * on it. Notification is sent after the channel has been closed, so it is
	 * not necessary to close the channel.
	 * 
	 * @param e
	 *            The CommChannelEvent describing the closing.
	 */
	void channelClosed(CommChannelEvent e);

	/**
	 * Invoked when some error occurs on the CommChannel.
	 *
	 * @param e
	 *            The CommChannelEvent describing the error.
	 */
	void errorOccurred(CommChannelEvent e);

	/**
	 * Invoked when a message is received on the CommChannel.
	 *
	 * @param e
	 *            The CommChannelEvent describing the message received.
	 */
	void receivedMessage(CommChannelEvent e);
}
