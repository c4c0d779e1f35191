/*
 * Closes the class-wide AMQP channel and connection that this receiver keeps in static fields. The
 * channel is closed first and then the connection, and each is closed only if it exists and is
 * still open. Every failure is logged and then swallowed, so the running flag is always cleared at
 * the end.
 */
package net.torrevex.partner.assam.connection.amqp;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import net.torrevex.partner.assam.connection.Attachment;
import net.torrevex.partner.assam.util.DebugLog;

class AmqpReceiverClient {
	protected static Connection connection = null;
	protected static Channel channel = null;
	protected static String queueName = null;
	protected static QueueingConsumer consumer;
	
	
	protected static Vector<Attachment> listeners = new Vector<Attachment>();
	/**
	 * This flag is volatile so that a change made by one thread is seen at once by other threads
	 * polling it.
	 */
	protected static volatile boolean running = false;
	
	private static String unusedKey = "";
	
	protected static boolean debugLogging = false;
	private static String logTag = "ReceiverClientAmqp";
	
	protected String rpcQueue = "rpc_queue";

	protected final void closeConnections() {
		
		// A channel that is null or already closed is skipped. All close errors are caught and
		// logged with the tag prefix, so the connection below is still closed even if the channel
		// close fails.
		if (channel != null && channel.isOpen()) {
			try {
				channel.close();
			}
			catch (IOException exc) {
				DebugLog.log(logTag + exc.getMessage());
			}
			catch (AlreadyClosedException exc) {
				DebugLog.log(logTag + exc.getMessage());
			}
			catch (ShutdownSignalException exc) {
				DebugLog.log(logTag + exc.getMessage());
			}
			catch (TimeoutException exc) {
				DebugLog.log(logTag + exc.getMessage());
			}
			catch (Exception exc) {
				DebugLog.log(logTag + exc.getMessage());
				if (debugLogging) {
					new StringBuilder("24.").append(exc.getMessage());
				}
			}
		}
	 
	// The connection is closed after its channel, and again only when it is open. A failure here
	// is logged and does not stop the flag reset.
	if (connection != null && connection.isOpen()) {
		try {
			connection.close();
		    }
			catch (IOException exc) {
				DebugLog.log(logTag + exc.getMessage());
			}
			catch (AlreadyClosedException exc) {
				DebugLog.log(logTag + exc.getMessage());
			}
			catch (ShutdownSignalException exc) {
				DebugLog.log(logTag + exc.getMessage());
			}
			catch (Exception exc) {
				DebugLog.log(logTag + exc.getMessage());
				if (debugLogging) {
					new StringBuilder("28.").append(exc.getMessage());
				}
			}
		}
		
		// This line is reached even when a close threw, because every exception above is caught.
		running = false;
	}
}
