/*
 * Reads replies from an AMQP consumer on its own thread, which the constructor starts. The running
 * flag, connection, channel and consumer are inherited fields. Each delivery body goes to
 * handleResponse with its correlation id; the pending entry for that id is then updated to state 2
 * and the delivery is acknowledged. The loop ends when running is cleared, the response connection
 * is closed or there is no consumer. Any exception while reading marks the pending queue with
 * state 3 under an empty id and closes the connections.
 */
package net.torrevex.partner.assam.connection.amqp;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.util.DebugLog;

final class AmqpReader extends AmqpSenderClient implements Runnable {

    private static String TAG = "ClientReaderAmqp";
    private Thread thread;
    private String queueName;

    public AmqpReader(String name) {
        queueName = name;
        // Construction starts reading at once, so the inherited fields must be ready before a
        // reader is created.
        this.start();
    }

    public final void start() {

        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this, queueName);
            thread.start();
        }
    }

    @Override
    public final void run() {

        try {

            // When offline the thread exits without changing running or closing any connection.
            if (!CashewnutApplication.isNetworkConnected())
                return;

            try {

                while (running) {

                    if (!responseConnection.isOpen() || consumer == null) {
                        running = false;
                        break;
                    }

                    if (consumer != null) {
                        // nextDelivery blocks until a message arrives or the consumer is shut down
                        // or cancelled, which raises one of the exceptions handled below.
                        QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                        if (delivery != null) {
                            // The body bytes are decoded with the platform default charset.
                            String message = new String(delivery.getBody());

                            final String correlationId = delivery.getProperties().getCorrelationId();
                            this.handleResponse(message, correlationId);
                            try {
                                // The acknowledgement is sent only after the response has been
                                // handled. If the update or the ack throws, the error is logged
                                // and the loop goes on.
                                updatePendingQueue(correlationId, 2);
                                responseChannel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                            } catch (Exception e) {
                                DebugLog.log(TAG + e.getMessage());
                            }
                        }
                    }
                }
            } catch (AlreadyClosedException e) {
                // All four handlers do the same three steps in slightly different order, and each
                // one ends the loop.
                updatePendingQueue("", 3);
                closeConnections();
                DebugLog.logWithTag(TAG, e.getMessage());
            } catch (ShutdownSignalException e) {
                updatePendingQueue("", 3);
                closeConnections();
                DebugLog.logWithTag(TAG, e.getMessage());
            } catch (ConsumerCancelledException e) {
                DebugLog.logWithTag(TAG, e.getMessage());
                updatePendingQueue("", 3);
                closeConnections();
            } catch (Exception e) {
                DebugLog.logWithTag(TAG, e.getMessage());
                updatePendingQueue("", 3);
                closeConnections();
            }

        } catch (Exception e) {
            DebugLog.logWithTag(TAG, e.getMessage());
        }
    }
}
