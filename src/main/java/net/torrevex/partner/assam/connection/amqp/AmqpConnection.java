package net.torrevex.partner.assam.connection.amqp;

import com.rabbitmq.client.QueueingConsumer;

import net.torrevex.partner.assam.util.DebugLog;

/**
 * The response side of the AMQP link: consumes the per-device response queue named in the cmd-1
 * reply and hands every delivery to an AmqpReader thread.
 */
public final class AmqpConnection extends AmqpSenderClient {

	private static String TAG = "AmqpConnection";
	private static AmqpConnection instance = null;
	/** The key the current session logged in with; "" forces a new cmd-1 login. */
	static String token = "";

	private AmqpConnection() {
	}

	public static synchronized AmqpConnection getInstance() {
		if (instance == null)
			instance = new AmqpConnection();
		return instance;
	}

	public static void setResponseQueue(String name) {
		queueName = name;
	}

	public synchronized void startConsumer() {
		if (running && responseConnection != null && responseConnection.isOpen())
			return;
		try {
			responseConnection = AmqpChannelManager.factory().newConnection();
			responseChannel = responseConnection.createChannel();
			responseChannel.basicQos(20);
			consumer = new QueueingConsumer(responseChannel);
			responseChannel.basicConsume(queueName, false, consumer);
			running = true;
			new AmqpReader(queueName);
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
			running = false;
			queueReady = false;
		}
	}

	public static void connect() {
		AmqpChannelManager.getInstance().setAttachment(null);
	}

	public static boolean isConnected() {
		return connected && running;
	}

	public void close() {
		closeConnections();
		queueName = null;
		pendingCommands.clear();
		responseListeners.clear();
	}

	public void disconnect() {
		close();
	}

	/** Drops the connections and connects again on a new thread. */
	public void refresh() {
		close();
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		}, "AmqpRefresh").start();
	}

	public static void setToken(String t) {
		token = t;
	}
}
