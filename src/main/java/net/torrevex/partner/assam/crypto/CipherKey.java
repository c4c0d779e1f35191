package net.torrevex.partner.assam.crypto;

/**
 * A key made from a password.
 */
public final class CipherKey extends CryptoKey
{
    public CipherKey(String password)
    {
        super(String.valueOf(password));
    }
}
