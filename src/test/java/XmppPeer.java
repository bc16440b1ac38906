import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/** Plays the server's side of an XMPP session on a loopback port and records what the client sends. */
public class XmppPeer extends Thread {
    static final String HEAD = "<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
            + " xmlns:stream='http://etherx.jabber.org/streams' from='messenger.example' id='s1' version='1.0'>";
    /**
     * Each script is written whole as soon as the client connects. SESSION opens with HEAD again
     * for the client's second stream. DIGEST_LOGIN's realm and nonce are the values SessionTest
     * uses to rebuild the expected digest.
     */
    static final String SUCCESS = "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>";
    /** The server's side from the second stream up to the roster: Bob, and Carol of the MSN gateway. */
    static final String SESSION = HEAD + "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></stream:features>"
            + "<iq type='result' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>alice@messenger.example/Mobile</jid></bind></iq>"
            + "<iq type='result' id='sess_1'/>"
            + "<iq type='error' id='unregGateway' from='msn.chat.example'/><iq type='error' id='unregGateway' from='yim.chat.example'/>"
            + "<iq type='result' id='roster' to='alice@messenger.example/Mobile'><query xmlns='jabber:iq:roster'>"
            + "<item jid='bob@messenger.example' name='Bob' subscription='both'/>"
            + "<item jid='carol@msn.chat.example' subscription='both'/></query></iq>";
    /** A whole DIGEST-MD5 login that the server accepts. */
    static final String DIGEST_LOGIN = features("DIGEST-MD5") + "<challenge xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
            + CryptoUtil.toBase64(("realm=\"messenger.example\",nonce=\"OA6MG9tEQGm2hh\",qop=\"auth\",charset=utf-8,algorithm=md5-sess").getBytes())
            + "</challenge><challenge xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>cnNwYXV0aD1lYTQw</challenge>" + SUCCESS + SESSION;

    /**
     * Bound in the constructor, so the client's connect queues until accept runs.
     */
    final ServerSocket server;
    final StringBuffer received = new StringBuffer();
    private final String script;
    private OutputStream out;

    XmppPeer(int port, String script) throws Exception {
        this(new ServerSocket(port), script);
    }

    /** A peer behind TLS, with the stand-ins' key from stubs/stubs.jks, which their first start makes. */
    static XmppPeer overSsl(String script) throws Exception {
        // The keystore is made on the first start of RegistrationService; starting it and stopping
        // it once creates the file.
        if (!new File("stubs/stubs.jks").exists()) {
            Process stub = RegistrationTest.startStub("RegistrationService", 443);
            stub.destroy();
            // Waiting for the exit frees port 443 for the tests that start the service again.
            stub.waitFor();
        }
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(new FileInputStream("stubs/stubs.jks"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; this server asks for no client
        // certificate.
        ssl.init(kmf.getKeyManagers(), null, null);
        return new XmppPeer(ssl.getServerSocketFactory().createServerSocket(0), script);
    }

    private XmppPeer(ServerSocket server, String script) {
        this.server = server;
        this.script = script;
        // start() here means each peer serves as soon as it is made.
        start();
    }

    /** Stream features that offer one SASL mechanism. */
    static String features(String mechanism) {
        return HEAD + "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>"
                + mechanism + "</mechanism></mechanisms></stream:features>";
    }

    /** A profile of alice that connects to this peer. */
    AccountSettings settings() {
        AccountSettings settings = new AccountSettings();
        settings.userAddress = "alice@messenger.example";
        settings.password = "secret";
        settings.host = "localhost";
        settings.port = server.getLocalPort();
        // ssl is 1 only for the TLS socket made by overSsl.
        settings.ssl = server instanceof SSLServerSocket ? 1 : 0;
        return settings;
    }

    public void run() {
        // Only one client is accepted; a second connect to this port is never served.
        try (Socket socket = server.accept()) {
            out = socket.getOutputStream();
            // The whole script goes out before anything is read, so the client meets each reply in
            // order, however early it arrives.
            send(script);
            InputStream in = socket.getInputStream();
            int c;
            while ((c = in.read()) != -1) {
                // Each byte becomes one char, so only ASCII reads back as sent.
                received.append((char) c);
            }
        } catch (Exception e) {
            // the client has gone
        }
    }

    void send(String xml) throws Exception {
        // Tests call send only after the client is connected, which is when out is set.
        out.write(xml.getBytes("UTF-8"));
        out.flush();
    }

    /** Waits up to 20 s for the client to have sent that text, and gives all it sent. */
    String waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // received is a StringBuffer, so this thread can read it while run() appends to it.
            if (received.indexOf(text) != -1) {
                return received.toString();
            }
            Thread.sleep(100);
        }
        fail("the client did not send " + text + " but " + received);
        return null;
    }
}
