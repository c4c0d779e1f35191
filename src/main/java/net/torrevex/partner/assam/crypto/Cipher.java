package net.torrevex.partner.assam.crypto;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CBCModeCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * AES-256 in CBC mode with the key's fixed start vector, so the same input and key always give the
 * same output. Input is filled with zero bytes up to a whole 16-byte block; input that is already
 * block-aligned keeps its length, so each piece of a chunked file can be encrypted on its own.
 */
public final class Cipher
{
    private static final int BLOCK = 16;

    public static byte[] encrypt(CryptoKey key, byte[] data)
    {
        int length = (data.length + BLOCK - 1) / BLOCK * BLOCK;
        byte[] in = new byte[length];
        System.arraycopy(data, 0, in, 0, data.length);
        return run(true, key, in);
    }

    /**
     * Decrypts; with finalChunk set, the zero bytes that filled the last block are removed.
     */
    public static byte[] process(CryptoKey key, byte[] data, boolean finalChunk)
    {
        byte[] out = run(false, key, data);
        if (!finalChunk) {
            return out;
        }
        int end = out.length;
        while (end > 0 && end > out.length - BLOCK && out[end - 1] == 0) {
            end--;
        }
        byte[] strip = new byte[end];
        System.arraycopy(out, 0, strip, 0, end);
        return strip;
    }

    private static byte[] run(boolean encrypting, CryptoKey key, byte[] in)
    {
        if (in.length % BLOCK != 0) {
            throw new IllegalArgumentException("data is not a whole number of cipher blocks");
        }
        CBCModeCipher cbc = CBCBlockCipher.newInstance(AESEngine.newInstance());
        cbc.init(encrypting, new ParametersWithIV(new KeyParameter(key.key), key.iv));
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i += BLOCK) {
            cbc.processBlock(in, i, out, i);
        }
        return out;
    }
}
