package net.torrevex.partner.assam.crypto;

import java.util.Hashtable;

/**
 * The message key built by CipherHelper.buildRequest from its parameters: 1 the sender id, 2 the
 * group name or the recipient text, 3 whether 2 is a subject (Boolean). Sender and receivers build
 * it from the same public fields, so both get the same key.
 */
public final class RequestParams extends CryptoKey
{
    public RequestParams(Hashtable<Integer, Object> params)
    {
        super(params.get(1) + "\n" + params.get(2) + "\n" + params.get(3));
    }
}
