/*
 * Builds HTTP Digest Authorization headers from a 401 challenge, hashing with Bouncy Castle's MD5.
 * handleChallenge must run first on the rejected connection: it records the request method and
 * parses realm, nonce, opaque, algorithm and related values into instance fields.
 * applyAuthorization then reads those fields, with the stored username and password, to compose
 * the header on a connection. The nonce counter persists between calls and restarts at 1 whenever
 * the server sends a different nonce.
 */
package net.torrevex.partner.assam.network;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.bouncycastle.crypto.digests.MD5Digest;

public final class DigestAuth {
    private String username, password;

    public DigestAuth(String username, String password) {
        this.username = username;
        this.password = password;
    }

    private String method;
    private String uri;

    String nonce;
    private String realm;
    private String qop;
    private String opaque;
    private String algorithm;

    private String cnonce;
    /**
     * Counts requests made under the current nonce; sent as eight hex digits in nc.
     */
    private int nonceCounter;
    private String nonceCount;

    /**
     * Reads exactly 16 bytes, the MD5 digest size, writing each as two lowercase hex digits: byte
     * -1 becomes 255, "ff"; byte 10 becomes "a", padded to "0a".
     */
    private static String toHex(byte[] bb) {
        String tmp = "";
        String ss = "";
        int ii = 0;
        int jj = 0;

        for (ii = 0; ii < 16; ii++) {
            jj = bb[ii];
            if (jj < 0) {
                jj += 256;
            }
            tmp = Integer.toHexString(jj);
            if (tmp.length() == 1) {
                ss += "0";
            }
            ss += tmp;
        }
        return ss;
    }

    /**
     * Returns true only for a 401 response, after parsing its WWW-Authenticate header; any other
     * code leaves every field unchanged and returns false.
     */
    public final boolean handleChallenge(HttpURLConnection urlc) throws IOException {
        boolean retVal = false;
        String ss = null;

        if (urlc.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            method = urlc.getRequestMethod();
            retVal = true;
            ss = urlc.getHeaderField("WWW-Authenticate");
            // Drops the scheme word before the first space, leaving only the attribute list.
            ss = ss.substring(ss.indexOf(" ") + 1).trim();
            // parse the comma-separated key=value pairs of the challenge
            while (ss.length() > 0) {
                String attvalue = "";
                // a comma inside a quoted value, as in qop="auth,auth-int", does not end the pair
                int quote = ss.indexOf("=\"");
                int ipos = ss.indexOf(",");
                // When there is no quoted value, or it starts after the first comma, the split
                // stays at that first comma.
                if (quote != -1 && quote < ipos) {
                    ipos = ss.indexOf(",", ss.indexOf("\"", quote + 2));
                }
                if (ipos != -1) {
                    attvalue = ss.substring(0, ipos).trim();
                    ss = ss.substring(ipos + 1).trim();
                } else {
                    attvalue = ss;
                    ss = "";
                }
                ipos = attvalue.indexOf("=");
                // Keys are lowercased, so "Nonce" and "nonce" match; surrounding double quotes are
                // stripped from values.
                String key = attvalue.substring(0, ipos).toLowerCase();
                String value = attvalue.substring(ipos + 1).trim();
                if (value.startsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                value = value.trim();
                if (key.compareTo("") == 0) {
                    qop = value;
                } else if (key.compareTo("nonce") == 0) {
                    // The counter restarts only for a first or changed nonce; a repeated nonce
                    // keeps counting from where applyAuthorization left it.
                    if (nonce == null) {
                        nonceCounter = 1;
                    } else {
                        if (value.compareTo(nonce) != 0) {
                            nonceCounter = 1;
                        }
                    }
                    nonceCount = Integer.toHexString(nonceCounter);
                    // Left-pads to eight digits: counter 1 gives "00000001", counter 26 gives
                    // "0000001a".
                    nonceCount = new String("00000000").substring(nonceCount.length()) + nonceCount;
                    nonce = value;
                } else if (key.compareTo("realm") == 0) {
                    realm = value;
                } else if (key.compareTo("opaque") == 0) {
                    opaque = value;
                } else if (key.compareTo("algorithm") == 0) {
                    algorithm = value;
                }
            }
        }
        return retVal;
    }

    /**
     * Each attribute is added only when its field is set, and the response value stays empty
     * unless username, password, realm, uri and nonce are all non-empty. The algorithm attribute
     * is always MD5, whatever the challenge named.
     */
    public final void applyAuthorization(HttpURLConnection urlc, String uri) {
        String ss = null;

        this.uri = uri;

        ss = "Digest ";
        if (username != null) {
            ss += "username=\"" + username + "\", ";
        }
        if (realm != null) {
            ss += "realm=\"" + realm + "\", ";
        }
        if (nonce != null) {
            ss += "nonce=\"" + nonce + "\", ";
        }
        if (uri != null) {
            ss += "uri=\"" + uri + "\", ";
        }
        if (opaque != null) {
            ss += "opaque=\"" + opaque + "\", ";
        }
        if (qop != null) {
            ss += qop + "\", ";
            cnonce = "";
            ss += "cnonce=\"" + cnonce + "\", ";
            // nc is taken before the increment, so the header and the digest below use the same
            // count, and the next call sends the following one.
            String tmp = Integer.toHexString(nonceCounter);
            tmp = new String("00000000").substring(tmp.length()) + tmp;
            nonceCount = tmp;
            ss += "nc=" + nonceCount + ", ";
            nonceCounter += 1;
        }
        ss += "algorithm=\"MD5\", ";

        String ha1 = "";
        if (username == null || password == null || realm == null || uri == null || nonce == null) {
            ss += "response=\"\"";
        } else if (username.length() == 0 || password.length() == 0 || realm.length() == 0 || uri.length() == 0
                || nonce.length() == 0) {
            ss += "response=\"\"";
        } else {
            // HA1 = MD5(username:realm:password)
            String temp = username + ":" + realm + ":" + password;
            MD5Digest md5 = new MD5Digest();
            md5.update(temp.getBytes(), 0, temp.getBytes().length);
            byte[] mdbytes = new byte[md5.getDigestSize()];
            md5.doFinal(mdbytes, 0);
            ha1 = toHex(mdbytes);

            String ha2 = "";

            // HA2 = MD5(method:uri)
            temp = method + ":" + uri;
            md5 = new MD5Digest();
            md5.update(temp.getBytes(), 0, temp.getBytes().length);
            mdbytes = new byte[md5.getDigestSize()];
            md5.doFinal(mdbytes, 0);
            ha2 = toHex(mdbytes);

            String digest = "";
            // response = MD5(HA1:nonce[:nc:cnonce:qop]:HA2)
            if (qop == null) {
                temp = ha1 + ":" + nonce + ":" + ha2;
            } else {
                temp = ha1.trim() + ":" + nonce.trim() + ":" + nonceCount.trim() + ":" + cnonce.trim() + ":"
                        + qop.trim() + ":" + ha2.trim();
            }

            md5 = new MD5Digest();
            md5.update(temp.getBytes(), 0, temp.getBytes().length);
            mdbytes = new byte[md5.getDigestSize()];
            md5.doFinal(mdbytes, 0);
            digest = toHex(mdbytes);

            ss += "response=\"" + digest + "\"";

        }
        urlc.setRequestProperty("Authorization", ss);
    }
}
