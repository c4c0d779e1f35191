/*
 * Converts byte arrays to and from standard Base64 text with '=' padding. A static initializer
 * fills two lookup tables once, when the class loads. encode turns each three bytes into four
 * characters through the character table and pads a one- or two-byte tail. decode filters the text
 * down to 6-bit values through the reverse table and packs them back into bytes.
 */
package net.torrevex.partner.assam.util;

/**
 * A BASE64 encoder.
 * <b>This code's contract:</b>
 * <li>null-safe</li>
 * <li>thread-safe</li>
 */
public final class Base64Codec {

    /**
     * Maps a character code to its 6-bit value or to -1. It has only 128 slots, so callers must
     * bound-check the code first.
     */
    private static final byte[] decodeTable;
    private static final char[] encodeTable;

    static {
			int i = 0;
			int j;
        decodeTable = new byte[128];
        encodeTable = new char[64];

        for (i = 0; i < 128; i++) {
            // Slots left at -1 mark characters outside the alphabet, and decode skips them.
            decodeTable [i] = (byte) - 1;
        }

        for (i = 'Z'; i >= 'A'; i--) {
            decodeTable [i] = (byte) (i - 'A');
        }

        for (i = 'z'; i >= 'a'; i--) {
            decodeTable [i] = (byte) (i - 'a' + 26);
        }

        for (i = '9'; i >= '0'; i--) {
            decodeTable [i] = (byte) (i - '0' + 52);
        }

        decodeTable ['+'] = 62;
        decodeTable ['/'] = 63;

        for (i = 0; i <= 25; i++) {
            encodeTable [i] = (char) ('A' + i);
        }

        for (i = 26, j = 0; i <= 51; i++, j++) {
            encodeTable [i] = (char) ('a' + j);
        }

        for (i = 52, j = 0; i <= 61; i++, j++) {
            encodeTable [i] = (char) ('0' + j);
        }

        encodeTable [62] = '+';
        encodeTable [63] = '/';
    }
    
    
    /**
     * @return encodes the specified array of bytes to a string.
     */
    public static String encode(byte[] encodeMe) {
        if ( encodeMe == null )  {
            return null;
        }

        int encodeMeLengthInBits = encodeMe.length << 3;

        if ( encodeMeLengthInBits == 0 )  {
            return "";
        }

        int fewerThan24bits = encodeMeLengthInBits % 24;
        int numberOfCompleteTriplets = encodeMeLengthInBits / 24;


        // Four characters per started 3-byte group: 4 bytes give 32 bits, one triplet and an 8-bit
        // remainder, so (1 + 1) << 2 = 8.
        char[] characters = new char [( fewerThan24bits != 0 ) ? (numberOfCompleteTriplets + 1) << 2: numberOfCompleteTriplets << 2];

        // these are our various indexes
        int currentByte = 0;
        int currentEncodedByte = 0;

        for (int i = 0; i < numberOfCompleteTriplets; i ++) {
            byte a = encodeMe[currentByte ++];
            byte b = encodeMe[currentByte ++];
            byte c = encodeMe[currentByte ++];

            byte a1 = (byte) (b & 0x0F);
            byte a2 = (byte) (a  & 0x03);

            // For a negative byte the arithmetic shift pulls in sign bits, and the XOR clears
            // those inside the low byte. So 0x80 >> 2 = 0xFFFFFFE0 ends as 0x20, the same as an
            // unsigned shift.
            byte b1 = (a & 0xFFFFFF80 /* -1 << 7 */) == 0 ? (byte) (a >> 2) : (byte) ((a >> 2) ^ 0xC0 /* -1 << 6 */);
            byte b2 = (b & 0xFFFFFF80 /* -1 << 7 */) == 0 ? (byte) (b >> 4) : (byte) ((b >> 4) ^ 0xF0  /* -1 << 4 */);
            
            byte c1 = (c & 0xFFFFFF80 /* -1 << 7 */) == 0 ? (byte) (c >> 6) : (byte) ((c >> 6) ^ 0xFC /* -1 << 2 */);
            byte c2 = (byte) (c  & 0x3F);
            
            // For bytes 0x4D 0x61 0x6E: 19 gives 'T', 6 | (1 << 4) = 22 gives 'W', 1 | (1 << 2) =
            // 5 gives 'F', and 46 gives 'u', so the output is "TWFu".
            characters [currentEncodedByte ++] = encodeTable [b1];
            characters [currentEncodedByte ++] = encodeTable [b2 | (a2 << 4)];
            characters [currentEncodedByte ++] = encodeTable [c1 | (a1 << 2)];
            characters [currentEncodedByte ++] = encodeTable [c2];
        }
        
        // One leftover byte gives its top six bits, then its low two bits moved up by four, then
        // two '='.
        if(fewerThan24bits == 8) {
            byte a = encodeMe [currentByte ++];
            byte a1 = (byte) (a & 0x03);
            byte b1 = (a & 0xFFFFFF80 /* -1 << 7 */) == 0 ? (byte) (a >> 2) : (byte) ((a >> 2) ^ 0xC0 /* -1 << 6 */);
            characters [currentEncodedByte ++] = encodeTable [b1];
            characters [currentEncodedByte ++] = encodeTable [a1 << 4];
            characters [currentEncodedByte ++] = '=';
            characters [currentEncodedByte ++] = '=';
        } else if(fewerThan24bits == 16) {
            // Two leftover bytes fill three characters, the last holding b's low four bits moved
            // up by two, followed by one '='.
            byte a = encodeMe [currentByte ++];
            byte b = encodeMe [currentByte ++];
            byte a1 = (byte) (b & 0x0F);
            byte a2 = (byte) (a  & 0x03);
            byte b1 = (a & 0xFFFFFF80 /* -1 << 7 */) == 0 ? (byte) (a >> 2) : (byte) ((a >> 2) ^ 0xC0 /* -1 << 6 */);
            byte b2 = (b & 0xFFFFFF80 /* -1 << 7 */) == 0 ? (byte) (b >> 4) : (byte) ((b >> 4) ^ 0xF0  /* -1 << 4 */);
            characters [currentEncodedByte ++] = encodeTable [b1];
            characters [currentEncodedByte ++] = encodeTable [b2 | (a2 << 4)];
            characters [currentEncodedByte ++] = encodeTable [a1 << 2];
            characters [currentEncodedByte ++] = '=';
        }

        return new String(characters);
    }    

    /**
     * @return the bytes encoded in the specified string; characters outside the alphabet (line
     * breaks, '=' padding) are skipped.
     */
    public static byte[] decode(String decodeMe) {
        if ( decodeMe == null )  {
            return null;
        }

        byte[] values = new byte [decodeMe.length()];
        int count = 0;
        for (int i = 0; i < decodeMe.length(); i ++) {
            char c = decodeMe.charAt(i);
            // The range test must come first because the table ends at 127.
            if (c < 128 && decodeTable [c] != -1) {
                values [count ++] = decodeTable [c];
            }
        }

        // every 4 characters give 3 bytes; 2 or 3 trailing characters give 1 or 2 bytes
        byte[] decoded = new byte [count * 3 / 4];
        int currentByte = 0;
        // Each group needs at least two values, so a lone trailing value holds under 8 bits and is
        // dropped. The sizes match count * 3 / 4, since 4, 3 and 2 values give 3, 2 and 1 bytes.
        for (int i = 0; i + 1 < count; i += 4) {
            decoded [currentByte ++] = (byte) ((values [i] << 2) | (values [i + 1] >> 4));
            if (i + 2 < count) {
                decoded [currentByte ++] = (byte) ((values [i + 1] << 4) | (values [i + 2] >> 2));
            }
            if (i + 3 < count) {
                decoded [currentByte ++] = (byte) ((values [i + 2] << 6) | values [i + 3]);
            }
        }

        return decoded;
    }
    
}
