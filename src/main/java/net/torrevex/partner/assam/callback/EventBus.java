/*
 * Keeps one shared list of MessageListener objects and hands each incoming key and JSON payload to
 * every registered listener, in the order they were added. The bus is a lazily created singleton,
 * but publish, disconnectAmqp and generateUniqueId are static and need no instance. The first
 * dispatch that finds no listeners builds MessageHandlers, whose handlers register themselves, and
 * the same call then delivers to them.
 */
package net.torrevex.partner.assam.callback;

import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.connection.Attachment;
import net.torrevex.partner.assam.connection.amqp.AmqpChannelManager;
import net.torrevex.partner.assam.connection.amqp.AmqpConnection;

/**
 * 监听事件总线
 */
public final class EventBus {
    /**
     * Created on the first getInstance call and reused after that; the constructor is private, so
     * this is the only way to get a bus.
     */
    private static EventBus instance = null;
    /**
     * Shared by every generateUniqueId call for the life of the process.
     */
    private static long counter = 0l;
    private Vector<MessageListener> listeners = new Vector<MessageListener>();

    private EventBus() {

    }

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public static void publish(String routingKey, String body) {
        try {
            Attachment attachment = new Attachment(routingKey, body);
            AmqpChannelManager.getInstance().send(attachment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void disconnectAmqp() {
        if (CashewnutApplication.notificationsEnabled) {
            AmqpConnection.getInstance().disconnect();
        }
    }

    /**
     * Appends the running counter to a random UUID. For example, the third call returns the UUID
     * text followed by "3".
     */
    public static String generateUniqueId() {
        counter++;
        return UUID.randomUUID().toString() + counter;
    }

    /**
     * Null is ignored, and a listener already in the list by equals is not added again, so each
     * listener gets each message once.
     */
    public final void addListener(MessageListener listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    public final synchronized void dispatch(String key, String jsonMessage) {
        // Calling MessageHandlers.getInstance fills the list through the handlers'
        // self-registration, so the size check below then finds them.
        if (listeners != null && listeners.size() == 0) {
            MessageHandlers.getInstance();
        }
        if (listeners != null && listeners.size() > 0) {
            Enumeration<MessageListener> enumerator = listeners.elements();
            while (enumerator.hasMoreElements()) {
                MessageListener listener = enumerator.nextElement();
                // Each listener receives every key and filters for its own. An exception from one
                // listener leaves dispatch, so later listeners do not get that message.
                listener.onMessage(key, jsonMessage);
            }
        }
    }
}
