/*
 * Registers each new instance with the EventBus singleton as a message listener; onMessage ignores
 * every message delivered to it.
 */
package net.torrevex.partner.assam.callback;

import java.util.HashMap;

public final class Listener implements MessageListener
{
    private HashMap<String, String> store = new HashMap<String, String>();
    public static String cacheKey = "cashew_boby";

    public Listener()
    {
        try
        {
            // Exceptions are discarded, so construction succeeds even when registration fails.
            EventBus.getInstance().addListener(this);
        }
        catch (Exception ex){}
    }

    @Override
    public final void onMessage(final String json, final String topic)
    {
    }
}
