/*
 * Runs client sessions against an XmppPeer on a loopback port, with a fresh peer for each test.
 * The tests cover a DIGEST-MD5 login with roster, presence, messages and disconnect, the exact
 * digest response, and a refused PLAIN login over TLS. They also cover the refusal to send PLAIN
 * over a plain socket and a retry after an unreachable server. The launcher and its settings are
 * shared by all tests in the JVM, so each test ends by clearing autoLogin and disconnecting its
 * thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.security.MessageDigest;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest extends PhoneTest {

    @BeforeClass
    public static void haveAccount() throws Exception {
        RecordStore.openRecordStore("ExtendedData", true).addRecord("yes".getBytes(), 0, 3);
    }

    @After
    public void endSession() {
        // Cleared before the disconnect, as a profile with autoLogin 1 is tried again after a
        // delay (see the last test), which could reach into a later test.
        ProfileLauncher.getInstance().settings.autoLogin = 0;
        ProfileLauncher.getInstance().thread.disconnect(false);
    }

    /** Asserts that the texts stand in that order in what the client sent. */
    static void assertSentInOrder(String sent, String... texts) {
        // Each search starts where the previous text was found, and the message names the first
        // text missing.
        int at = 0;
        for (String text : texts) {
            at = sent.indexOf(text, at);
            assertTrue(text + " not in order in " + sent, at != -1);
        }
    }

    static String hex(MessageDigest md5, byte[] data) {
        StringBuilder sb = new StringBuilder();
        // digest hashes and resets md5, so one instance serves every call. Each byte becomes two
        // lower-case hex digits, 32 characters for a hash.
        for (byte b : md5.digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void loginShowsRosterPresenceAndMessagesAndDisconnectEndsIt() throws Exception {
        XmppPeer peer = new XmppPeer(0, XmppPeer.DIGEST_LOGIN);
        ProfileLauncher.getInstance().launch(display, peer.settings());
        List list = (List) waitFor("Contact list of alice");
        // In order, these are: the stream header to the domain, the DIGEST-MD5 auth, a new stream,
        // a bind with resource Mobile, the session, one stanza per gateway host, Available
        // presence and the roster request.
        assertSentInOrder(peer.waitFor("jabber:iq:roster"), "<stream:stream to=\"messenger.example\"",
                "mechanism=\"DIGEST-MD5\"/>", "<stream:stream", "<resource>Mobile</resource>",
                "id=\"sess_1\"", "to='msn.chat.example'", "to='yim.chat.example'", "<presence><show></show><status>Available</status>",
                "<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
        for (int i = 0; i < 50 && list.size() == 0; i++) {
            Thread.sleep(100);
        }
        // The roster holds Bob and an unnamed gateway contact, and only Bob becomes a row, after a
        // wait of up to 5 s.
        assertEquals(1, list.size());
        assertEquals("Bob", list.getString(0));

        peer.send("<presence from='bob@messenger.example/home'><show>away</show><status>At lunch</status></presence>"
                + "<message from='Bob@messenger.example/home' type='chat' id='m1'><body>Hi &amp; hello</body></message>"
                + "<iq type='get' from='messenger.example' id='v1'><query xmlns='jabber:iq:version'/></iq>");
        // The version query is the last of the three stanzas sent together, and the test reads the
        // row only after the client's 501 reply to it.
        peer.waitFor("<error code=\"501\" type=\"cancel\">");
        // The presence, from a lower-case JID, and the message, from a capitalised one, are both
        // counted on Bob's row.
        assertEquals("Bob (away) - At lunch [1 new]", list.getString(0));
        select(0);
        // Selecting the row shows the unread body in an alert titled with the contact name, with
        // &amp; turned back into & and a newline after it.
        assertEquals("Hi & hello\n", ((Alert) waitFor("Bob")).getString());

        display.setCurrent(list);
        waitFor("Contact list of alice");
        press("Disconnect");
        waitFor("Profile list");
        // Once the client closes its socket, the peer's read gives -1 and its thread ends; join
        // waits up to 5 s for that.
        peer.join(5000);
        assertFalse(peer.isAlive());
    }

    @Test
    public void digestLoginSendsTheRfc2831Response() throws Exception {
        XmppPeer peer = new XmppPeer(0, XmppPeer.DIGEST_LOGIN);
        ProfileLauncher.getInstance().launch(display, peer.settings());
        waitFor("Contact list of alice");
        // The script's second challenge draws an empty, single-quoted response. Waiting for it
        // means the earlier, double-quoted response with the digest has already been sent.
        String sent = peer.waitFor("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
        String tag = "<response xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">";
        int start = sent.indexOf(tag) + tag.length();
        String response = new String(Base64Decoder.decode(sent.substring(start, sent.indexOf("</response>", start)).getBytes()));
        // The client picks cnonce, so it is read back from between cnonce=" (8 characters) and
        // ",nc=.
        String cnonce = response.substring(response.indexOf("cnonce=\"") + 8, response.indexOf("\",nc="));

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] userHash = md5.digest("alice:messenger.example:secret".getBytes());
        byte[] suffix = (":OA6MG9tEQGm2hh:" + cnonce).getBytes();
        // A1 holds the raw 16-byte MD5 of user:realm:password, not its hex text, followed by
        // :nonce:cnonce. The expected value is the hex MD5 of four parts joined: hex MD5 of A1,
        // :nonce:00000001:cnonce:auth:, and the hex MD5 of AUTHENTICATE:digest-uri.
        byte[] a1 = new byte[16 + suffix.length];
        System.arraycopy(userHash, 0, a1, 0, 16);
        System.arraycopy(suffix, 0, a1, 16, suffix.length);
        String expected = hex(md5, (hex(md5, a1) + ":OA6MG9tEQGm2hh:00000001:" + cnonce + ":auth:"
                + hex(md5, "AUTHENTICATE:xmpp/messenger.example".getBytes())).getBytes());
        // Only the parts around the random cnonce are fixed: charset to nonce lead, and nc, qop,
        // digest-uri and response close.
        assertTrue(response, response.startsWith("charset=utf-8,username=\"alice\",realm=\"messenger.example\",nonce=\"OA6MG9tEQGm2hh\","));
        assertTrue(response, response.endsWith(",nc=00000001,qop=auth,digest-uri=\"xmpp/messenger.example\",response=" + expected));
    }

    @Test
    public void refusedPlainLoginShowsLoginErrorStopsReconnectingAndClosesTheSocket() throws Exception {
        XmppPeer peer = XmppPeer.overSsl(XmppPeer.features("PLAIN")
                + "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
        AccountSettings settings = peer.settings();
        settings.autoLogin = 1;
        ProfileLauncher.getInstance().launch(display, settings);
        assertEquals("Invalid ChatLink ID or password.", ((Alert) waitFor("Login Error")).getString());
        // The client resets autoLogin on the very settings object it was given, so it does not
        // come back after a refused password.
        assertEquals(0, settings.autoLogin);
        peer.waitFor("mechanism=\"PLAIN\">AGFsaWNlAHNlY3JldA==</auth>");
        // The peer thread ends only once the client closes the TLS socket.
        peer.join(5000);
        assertFalse(peer.isAlive());
    }

    @Test
    public void plainLoginIsNotSentWithoutSsl() throws Exception {
        XmppPeer peer = new XmppPeer(0, XmppPeer.features("PLAIN") + XmppPeer.SUCCESS + XmppPeer.SESSION);
        ProfileLauncher.getInstance().launch(display, peer.settings());
        peer.join(5000);
        assertFalse(peer.isAlive());
        // received is read after the peer thread ended, so it holds everything the client sent,
        // and PLAIN offered without TLS never gets an auth.
        assertEquals(-1, peer.received.indexOf("<auth"));
    }

    @Test
    public void unreachableServerIsTriedAgainAfterTheReconnectDelay() throws Exception {
        // Binding port 0 and closing at once gives a port where nothing listens until the peer
        // below binds it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        AccountSettings settings = new XmppPeer(0, "").settings();
        settings.port = port;
        settings.autoLogin = 1;
        ProfileLauncher.getInstance().launch(display, settings);
        XmppClientThread first = ProfileLauncher.getInstance().thread;
        // stopped turns true within 5 s once the first attempt has failed.
        for (int i = 0; i < 50 && !first.stopped; i++) {
            Thread.sleep(100);
        }
        assertTrue(first.stopped);
        long failedAt = System.currentTimeMillis();
        XmppPeer peer = new XmppPeer(port, XmppPeer.DIGEST_LOGIN);
        peer.waitFor("<stream:stream");
        // The retry comes more than 8 s after the failure was seen. As peer.waitFor gives up after
        // 20 s, it must also come within about 20 s.
        assertTrue(System.currentTimeMillis() - failedAt > 8000);
        waitFor("Contact list of alice");
    }
}
