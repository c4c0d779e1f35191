package net.torrevex.partner.assam.connection.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.RpcClient;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.connection.Attachment;
import net.torrevex.partner.assam.messaging.ResponseDispatcher;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * The request side of the AMQP link: logs in with cmd 1 (the reply names the response queue and
 * starts its consumer), then publishes each packet to rpc_queue with the packet id as correlationId.
 */
public final class AmqpChannelManager extends AmqpSenderClient {

	private static String TAG = "AmqpChannelManager";
	private static AmqpChannelManager instance = null;
	private static Thread writerThread = null;

	private AmqpChannelManager() {
	}

	public static synchronized AmqpChannelManager getInstance() {
		if (instance == null)
			instance = new AmqpChannelManager();
		return instance;
	}

	static ConnectionFactory factory() {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(AppConstants.amqpHost);
		factory.setPort(AppConstants.amqpPort);
		factory.setUsername(AppConstants.amqpUser);
		factory.setPassword(AppConstants.amqpPassword);
		factory.setVirtualHost(AppConstants.amqpVirtualHost);
		factory.setAutomaticRecoveryEnabled(false);
		factory.setConnectionTimeout(15000);
		return factory;
	}

	/**
	 * Opens the request channel and, when no session is ready or the key changed, sends the cmd-1
	 * login and waits for its reply on the direct reply-to queue.
	 */
	private synchronized void connect() throws Exception {
		String key = computeKey();
		// Another user (or none) is signed in now: the old session and its consumer go.
		if (queueReady && !key.equals(AmqpConnection.token))
			closeConnections();
		if (connection == null || !connection.isOpen() || channel == null || !channel.isOpen()) {
			closeConnections();
			connection = factory().newConnection();
			channel = connection.createChannel();
		}
		if (!queueReady || !running) {
			queueReady = false;
			String keyCommand = buildKeyCommand();
			if (keyCommand.equals(""))
				return;
			RpcClient rpc = new RpcClient(channel, "", rpcQueue, 20000);
			try {
				String reply = rpc.stringCall(keyCommand);
				handleResponse(reply, "login");
			} finally {
				rpc.close();
			}
			if (queueReady)
				AmqpConnection.token = key;
		}
		connected = queueReady && running;
	}

	public synchronized void publish(Attachment packet) {
		try {
			connect();
			if (!connected) {
				ResponseDispatcher.getInstance().notifyListeners(packet.correlationId, "-1");
				return;
			}
			updatePendingQueue(packet.correlationId, 1);
			AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
					.correlationId(packet.correlationId).replyTo(queueName)
					.contentType("application/json").build();
			channel.basicPublish("", rpcQueue, props, packet.body.getBytes("UTF-8"));
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
			updatePendingQueue(packet.correlationId, 2);
			closeConnections();
			ResponseDispatcher.getInstance().notifyListeners(packet.correlationId, "-1");
		}
	}

	public void send(Attachment attachment) {
		publish(attachment);
	}

	/**
	 * Queues a packet whose file must be uploaded first; the writer uploads it and then sends it.
	 */
	public synchronized void publishWithHeader(Attachment packet) {
		responseListeners.add(packet);
		if (writerThread == null || !writerThread.isAlive()) {
			writerThread = new Thread(new AttachmentWriter(packet.uploadPath), "AttachmentWriter");
			writerThread.start();
		}
	}

	/**
	 * null only makes sure the connection and the session are up; a packet is sent.
	 */
	public void setAttachment(Attachment attachment) {
		if (attachment != null) {
			send(attachment);
			return;
		}
		try {
			connect();
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
			closeConnections();
		}
	}

	public String getAuthKey() {
		return computeKey();
	}

	public static boolean isRequestQueueConnected() {
		return channel != null && channel.isOpen() && queueReady;
	}

	public static boolean isResponseQueueConnected() {
		return responseChannel != null && responseChannel.isOpen() && running;
	}
}
