package net.torrevex.partner.assam.net;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.torrevex.partner.assam.network.DigestAuth;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Digest authentication reads the server's challenge and answers it. */
public class DigestAuthTest {

    @Test
    public void challengeWithAQuotedListIsReadWhole() throws Exception {
        final Map<String, String> sent = new HashMap<String, String>();
        HttpURLConnection reply = new HttpURLConnection(new URL("http://localhost/inbox")) {
            public int getResponseCode() {
                return HTTP_UNAUTHORIZED;
            }

            public String getHeaderField(String name) {
                return "Digest realm=\"mail\", qop=\"auth,auth-int\", nonce=\"n1\"";
            }

            public void setRequestProperty(String key, String value) {
                sent.put(key, value);
            }

            public void connect() {
            }

            public void disconnect() {
            }

            public boolean usingProxy() {
                return false;
            }
        };
        DigestAuth auth = new DigestAuth("ann", "secret");
        assertTrue(auth.handleChallenge(reply));
        auth.applyAuthorization(reply, "/inbox");
        assertTrue(sent.get("Authorization").contains("realm=\"mail\", nonce=\"n1\""));
    }
}
