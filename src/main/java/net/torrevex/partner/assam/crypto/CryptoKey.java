package net.torrevex.partner.assam.crypto;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * A 256-bit cipher key derived from a text with SHA-256, and the CBC start vector derived from the
 * key. The same text always gives the same key.
 */
public class CryptoKey
{
    final byte[] key = new byte[32];
    final byte[] iv = new byte[16];

    protected CryptoKey(String text)
    {
        SHA256Digest digest = new SHA256Digest();
        byte[] data;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        digest.update(data, 0, data.length);
        digest.doFinal(key, 0);

        byte[] hash = new byte[32];
        digest.update(key, 0, key.length);
        digest.doFinal(hash, 0);
        System.arraycopy(hash, 0, iv, 0, iv.length);
    }
}
