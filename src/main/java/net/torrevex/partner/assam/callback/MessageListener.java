/*
 * EventBus.dispatch calls this with every key and JSON payload.
 */
package net.torrevex.partner.assam.callback;

/**
 * 消息监听器
 */
public interface MessageListener
        {
        void onMessage(String key, String message);
        }
