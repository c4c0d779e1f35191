package net.torrevex.partner.assam.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import net.torrevex.partner.assam.AppException;
import net.torrevex.partner.assam.crypto.CryptoKey;
import net.torrevex.partner.assam.crypto.RequestParams;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.util.Base64Codec;

/**
 * Static helpers that pair the Cipher calls with Base64 text encoding for strings, streams and
 * request fields.
 */
public final class CipherHelper
{
    public static String encryptToString(String data, CryptoKey key)
    {
        // Uses the platform default charset, so the decrypting side must use the same one.
        byte [] encrypt = net.torrevex.partner.assam.crypto.Cipher.encrypt(key, data.getBytes());
        return Base64Codec.encode(encrypt);
    }

    /**
     * Returns null for any ce value other than V0, V1 or V2, or if building the table throws.
     */
    public static RequestParams buildRequest(String ce, String mailbox, Vector<Attachment2> media, String subject)
    {
        RequestParams rp = null;

        try
        {
            Hashtable<Integer, Object> ht = new Hashtable<Integer, Object>();

            // A null or empty ce falls back to V0.
            if (ce == null || ce.equals("")) ce = "V0";

            if ( ce.equals("V2") || ce.equals("V1") )
            {
                boolean isUseSubject = false;

                StringBuffer subText = new StringBuffer();
                if ( subject != null && ! subject.trim().equals("") )
                {
                    isUseSubject = true;
                    subText.append( subject );
                }
                else if (media.size() > 1 )
                {
                    isUseSubject = true;
                    Vector<String> suffix = new Vector<String>();
                    for ( int i = 0; i < media.size(); i ++ )
                    {
                        String fileName = media.get(i).cashewnutId;
                        suffix.add( fileName.substring( fileName.length() - 4, fileName.length() ) );
                    }
                    Collections.sort( suffix );
                    for ( int i = 0; i < suffix.size(); i ++ )
                    {
                        subText.append( suffix.get(i) );
                    }
                }
                else if (media.size() == 1 )
                {
                    isUseSubject = false;
                    subText.append( media.get(0).cashewnutId );
                }

                ht.put(1, mailbox);
                ht.put(2, subText.toString());
                ht.put(3, isUseSubject);
                rp = new RequestParams(ht);
            }

            if ( ce.equals("V0") )
            {
                String mid = "testuser@mail.example";
                String encSub = "test message";
                ht.put(1, mid);
                ht.put(2, encSub);
                ht.put(3, false);
                rp = new RequestParams(ht);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return rp;
    }

    public static void encryptStream(InputStream is, OutputStream os, CryptoKey key)
    {
        InputStream chunk = null;

        try
        {
            while(true)
            {
                // Reads 2736-byte plaintext chunks; 2736 is a multiple of 3, so each chunk encodes
                // to whole Base64 text with no inner padding, and the pieces can be joined.
                chunk = StreamChunks.nextChunk(is, 2736);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(2736);

                long count = StreamChunks.copy(chunk, bos);

                // An empty chunk marks end of input and stops the loop.
                if ( count == 0 )
                {
                    break;
                }

                String enc = Base64Codec.encode( net.torrevex.partner.assam.crypto.Cipher.encrypt(key, bos.toByteArray()));

                os.write( enc.getBytes() );
            }

            os.flush();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
    }

    public static void decryptStream(InputStream enc, OutputStream dec, CryptoKey key, int padding) throws IOException, AppException
    {
        InputStream chunk = null;

        // available() is taken as the full encrypted length, so this relies on a stream that
        // reports its whole size, such as a file or byte array.
        int total = enc.available();
        int count = 0;

        while(true)
        {
            // 3648 is 2736 × 4 / 3, so each read matches exactly one Base64 piece written by
            // encryptStream.
            chunk = StreamChunks.nextChunk(enc, 3648);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(3648);

            long mycount = StreamChunks.copy(chunk, bos);

            if ( mycount == 0 )
            {
                break;
            }

            count += bos.size();

            // Chunks before the last are processed with the final flag false. The last one drops
            // the sender's padding count; with none, the file was block-aligned and is kept whole.
            if ( count != total )
            {
                byte [] rawmsg = net.torrevex.partner.assam.crypto.Cipher.process(key, Base64Codec.decode(bos.toString()), false);

                dec.write(rawmsg);
            }
            else if ( padding > 0 )
            {
                byte [] rawmsg = net.torrevex.partner.assam.crypto.Cipher.process(key, Base64Codec.decode(bos.toString()), false);

                // strip padding
                byte [] strip = new byte [rawmsg.length - padding];

                System.arraycopy( rawmsg, 0, strip, 0, strip.length );
                dec.write(strip);
            }
            else
            {
                byte [] rawmsg = net.torrevex.partner.assam.crypto.Cipher.process(key, Base64Codec.decode(bos.toString()), false);

                dec.write( rawmsg );
            }
        }

        dec.flush();
    }

    public static byte[] decryptBytes(byte[] data, CryptoKey key) throws AppException
    {

        try
        {
            return net.torrevex.partner.assam.crypto.Cipher.process(key, data, true);
        }
        catch (Exception e)
        {
             throw new AppException(e.getMessage());
        }
    }


    public static String decryptString(String enc, CryptoKey key)
    {
        // decrypt to bytes and convert to a String
        try
        {
            return new String( decryptBytes( Base64Codec.decode(enc), key ) );
        }
        catch (Exception ex)
        {
            System.out.println("Cashew desc exception - " +  ex.getMessage());
        }

        // On any failure the input text is returned unchanged, so callers cannot tell failure from
        // success.
        return enc;
    }

}
