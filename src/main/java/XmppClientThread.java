/*
 * Runs one XMPP client session on its own thread. The constructor starts the thread, and run
 * connects over a plain or SSL socket, logs in with SASL DIGEST-MD5 or PLAIN, binds a resource,
 * opens a session, and registers or unregisters the two transport gateways. After login it sends
 * presence and a roster request. It then polls the input stream, passes roster, presence,
 * subscription, message, version and mail-notice stanzas to the controller's screens, and resends
 * presence every ten minutes while idle. The stopped flag ends the loop and is set whenever a
 * read, a write or a loop step throws; disconnect then closes the socket, and finish may start a
 * new login.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * XMPP Client Thread
 *
 */
public final class XmppClientThread extends Thread implements StatusSender {

    /**
     * Both streams are opened by connect from the same socket and are closed together with it.
     */
    private InputStream input = null;
    private OutputStream output = null;
    private SocketConnection socket;
    public ProfileLauncher controller;
    /**
     * True while a parse is in progress; the main loop only polls the input stream while this is
     * false.
     */
    private boolean reading = false;
    /**
     * Makes disconnect run its teardown once; every later call returns at the first check.
     */
    private boolean closed = false;
    /**
     * Receives the shared-status query built by sendStatusUpdate; it is separate from this
     * thread's own send.
     */
    public StatusSender statusSender;
    /**
     * The run loop, send and both stanza readers check this flag, and it is never reset, so one
     * failure ends the session for good.
     */
    public boolean stopped = false;
    /**
     * When true, sendStatusUpdate also sends the saved status lists after the plain presence.
     */
    public boolean sharedStatusEnabled = false;

    /**
     * Turns each char into its UTF-8 byte values, with one char per byte in the result. For
     * example, 'é' (0xE9) gives 0xC0|(0xE9>>6)=0xC3 and 0x80|(0xE9&0x3F)=0xA9. send writes the
     * result through getBytes().
     */
    public static String encodeUtf8(String string) {
        StringBuffer sbuf = new StringBuffer();
        int len = string.length();
        for (int i = 0; i < len; i++) {
            int ch = string.charAt(i);
            // Chars from 1 to 0x7F pass through unchanged as single bytes.
            if ((ch >= 0x0001) && (ch <= 0x007F)) {
                sbuf.append((char) ch);
            }
            // Char 0 is handled here rather than above, so it becomes the two-byte pair 0xC0 0x80
            // instead of a single zero byte.
            if ((ch >= 0x0080) && (ch <= 0x07FF) || (ch == 0x0000)) {
                sbuf.append((char) (0xC0 | 0x1F & ch >> 0x0006));
                sbuf.append((char) (0x0080 | 0x003F & ch));
            }
            // Only single chars are read, so a surrogate pair is encoded as two separate
            // three-byte sequences.
            if ((ch >= 0x0800) && (ch <= 0xFFFF)) {
                sbuf.append((char) (0x00E0 | 0x000F & ch >> 0x000C));
                sbuf.append((char) (0x0080 | 0x003F & ch >> 0x0006));
                sbuf.append((char) (0x0080 | 0x003F & ch));
            }
        }
        return sbuf.toString();
    }

    /**
     * Marks the session stopped and, if auto login is on, asks the controller to log in again;
     * PLAIN login failure sets autoLogin to 0 so this does not repeat.
     */
    private void finish() {
        stopped = true;
        if (controller.settings.autoLogin > 0) {
            controller.login(controller.display, controller.settings);
        }
    }

    public final synchronized void disconnect() {
        disconnect(true);
    }

    /**
     * Synchronized with the no-argument overload, so two threads cannot tear the connection down
     * at once. finish=false skips the automatic re-login.
     */
    public final synchronized void disconnect(boolean finish) {
        if (closed) {
            return;
        }

        // Status and callback errors are swallowed so that the teardown always reaches notify and
        // the optional finish.
        try {
            controller.showStatus("Disconnected");
        } catch (Exception e) {
        }
        // These two flags are set before anything is closed, so the reader, send and the run loop
        // all stop.
        stopped = true;
        closed = true;

        try {
            socket.close();
            input.close();
            output.close();
            if (controller.settings.yahooEnabled > 0) {
                send("<iq type='set' from='" + controller.settings.yahooUser + "' to='yim.chat.example' id='unregGateway'><query xmlns='jabber:iq:register'><remove/></query></iq>");
                readNonEmptyStanza();
            }

            if (controller.settings.msnEnabled > 0) {
                send("<iq type='set' from='" + controller.settings.msnUser + "' to='msn.chat.example' id='unregGateway'><query xmlns='jabber:iq:register'><remove/></query></iq>");
                readNonEmptyStanza();
            }
        } catch (Exception e) {
        }
        try {
            controller.onDisconnect();
        } catch (Exception e) {
        }
        // Wakes any thread waiting on this object's monitor; this is allowed because the method
        // holds the lock.
        notify();

        try {
            // Waits briefly before finish, which may start a new login right away.
            Thread.sleep(510);
            if (finish) {
                finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the thread from inside the constructor, so controller must be assigned before
     * start().
     */
    public XmppClientThread(ProfileLauncher launcher) {
        controller = launcher;
        start();
    }

    public final void run() {

        // Alert state 1 means the "adding contacts" alert is hidden, and 2 means it is on screen.
        int alertState = 1;

        String userEmail = controller.settings.userAddress;
        String password = controller.settings.password;

        // An address without '@' cannot give a server name, so the session ends before any socket
        // is opened.
        if (userEmail.indexOf("@") == -1) {
            controller.showStatus("Invalid username " + userEmail);
            finish();
            return;
        }

        String hostName = userEmail.substring(userEmail.indexOf("@") + 1, userEmail.length());
        String userName = userEmail.substring(0, userEmail.indexOf("@"));

        String resource = "Mobile";



        String destination = controller.settings.host + ":" + controller.settings.port;
        String connString = "";
        if (controller.settings.ssl == 1) {
            connString = "ssl://" + destination;
        } else {
            connString = "socket://" + destination;
        }

        // Checked again here because disconnect may have been called from another thread while the
        // setup ran.
        if (stopped) {
            finish();
            return;
        }

        // On any login failure, the streams that were opened are closed, the exception text is
        // shown as status, and finish decides whether to retry.
        try {
            login(connString, hostName, userName, password, resource);
        } catch (Exception e) {
            try {
                socket.close();
                input.close();
                output.close();
            } catch (Exception e2) {
            }
            controller.showStatus(e.getMessage());
            finish();
            return;
        }
        if (stopped) {
            finish();
            return;
        }
        controller.showStatus("Successfully connected with " + controller.settings.userAddress);

        // Presence codes 1–4 map to the XMPP show values away, xa, dnd and invisible; 0 or any
        // other code sends an empty show.
        String statusType = "";
        if (controller.settings.presence == 1) {
            statusType = "away";
        }
        if (controller.settings.presence == 2) {
            statusType = "xa";
        }
        if (controller.settings.presence == 3) {
            statusType = "dnd";
        }
        if (controller.settings.presence == 4) {
            statusType = "invisible";
        }
        // The initial presence is sent before the roster request; roster items are handled when
        // the result arrives in the loop below.
        if (!stopped) {
            send("<presence><show>" + statusType + "</show><status>" + controller.settings.getStatus() + "</status></presence>");
            send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
        }

        // Start of the ten-minute presence-resend timer used while the connection is idle.
        long lastTimeSent = (new Date()).getTime();

        // queueCount, alertDisplaySize and alertHideCounter decide when the "adding contacts"
        // alert is hidden, counted in non-empty stanzas received.
        int queueCount = 0;
        int alertDisplaySize = 1;
        int alertHideCounter = 0;

        controller.showContactList();

        // The title uses the part of the address before '@', which run has already checked is
        // present.
        controller.mainScreen.screen.setTitle("Contact list of " + controller.settings.userAddress.substring(0, controller.settings.userAddress.indexOf("@")));

        Alert alert = new Alert("", "Please wait while adding your contacts....", null, AlertType.INFO);

        // Each pass either handles one stanza or sleeps 500 ms. Any exception inside sets stopped,
        // and the loop then falls through to disconnect.
        while (stopped == false) {
            try {
                // available() is checked first so readStanza is only entered when bytes are
                // waiting.
                if (input.available() > 0 && !reading) {

                    /**
                     * Receive a stanza.
                     */
                    XmlNode stanza;

                    // Skip empty stanzas
                    if ((stanza = readStanza()).getName().equals("")) {
                        // An empty stanza skips both the counters and the sleep, and the loop
                        // polls again at once.
                        continue;
                    }


                    // The roster result also carries our full JID in its to attribute, which is
                    // kept for the later presence resends.
                    if ((stanza.getName().equals("iq")) && (stanza.getChild("query").getAttribute("xmlns").equals("jabber:iq:roster"))) {
                        Vector items = stanza.getChild("query").children;
                        controller.mainScreen.fullJid = stanza.getAttribute("to");

                        for (int i = 0; i < items.size(); i++) {
                            XmlNode item = (XmlNode) items.elementAt(i);
                            // Mutual ("both") items are added unless the JID belongs to a gateway
                            // that is turned off in the settings.
                            if (item.getAttribute("subscription").equals("both")) {

                                if (!((controller.settings.msnEnabled == 0)
                                        && (SubscriptionPrompt.checkMsn(item.getAttribute("jid").toLowerCase()) == 1))
                                        && !((controller.settings.yahooEnabled == 0)
                                        && (SubscriptionPrompt.checkYahoo(item.getAttribute("jid").toLowerCase()) == 1))) {
                                    controller.mainScreen.contactList.updateContact(item.getAttribute("jid").toLowerCase(),
                                            item.getAttribute("name"), null, null);
                                }
                            }

                            // Items still waiting for their subscription to be approved are listed
                            // too.
                            if (item.getAttribute("ask").equals("subscribe")) {
                                controller.mainScreen.contactList.updateContact(item.getAttribute("jid").toLowerCase(),
                                        item.getAttribute("name"), null, null);
                            }


                        }
                    }


                    if ((stanza.getName().equals("presence")) || (stanza.getName().equals("message"))) {
                        // Error presences and messages are ignored here and below.
                        if (!stanza.getAttribute("type").equals("error")) {

                            if (stanza.getName().equals("presence") && stanza.getAttribute("type").equals("subscribe")) {

                                // Subscription requests that come from a gateway, or that name
                                // one, bring up the wait alert. Each one raises alertDisplaySize,
                                // which keeps the alert on screen for longer.
                                if ((SubscriptionPrompt.checkMsn(stanza.getAttribute("from")) == 1)
                                        || (SubscriptionPrompt.checkYahoo(stanza.getAttribute("from")) == 1)
                                        || (stanza.getAttribute("from").equals("yim.chat.example"))
                                        || (stanza.getAttribute("from").equals("msn.chat.example"))) {

                                    if (alertState == 1) {
                                        alert.setTimeout(10 * 60 * 1000);
                                        alertHideCounter = 0;
                                        alertState = 2;
                                        controller.display.setCurrent(alert);
                                    }
                                    alertDisplaySize++;

                                }

                                // Every subscribe request opens a prompt. It is given the screen
                                // currently shown, so the user can come back to it.
                                new SubscriptionPrompt(controller.display,
                                        this, controller.display.getCurrent(), stanza.getAttribute("from"), controller.settings.userAddress);
                            }

                            // The state is the presence type, or the show child when the type is
                            // empty. For example, type "" with show "away" gives "away", and type
                            // "unavailable" gives "unavailable".
                            if (stanza.getName().equals("presence") && !stanza.getAttribute("type").equals("unsubscribe") && !stanza.getAttribute("type").equals("unsubscribed")) {
                                // Presence updates the contact's state in the list
                                controller.mainScreen.contactList.updateContact(stanza.getAttribute("from").toLowerCase(),
                                        null, (
                                        (stanza.getAttribute("type").equals(""))
                                        ? stanza.getChildText("show")
                                        : stanza.getAttribute("type")),
                                        stanza.getChildText("status"));

                            }
                        }
                    }

                    // After queueCount has caught up with alertDisplaySize, ten more stanzas hide
                    // the alert. A single gateway request sets the size to 2, so the alert closes
                    // on the 12th non-empty stanza, counting the request itself.
                    if (queueCount == alertDisplaySize) {
                        alertHideCounter++;
                        if ((alertState == 2) && (alertHideCounter == 10)) {
                            // A one-millisecond timeout closes the shown alert almost at once, and
                            // every counter returns to its resting value.
                            alert.setTimeout(1);
                            alertDisplaySize = 0;
                            queueCount = 0;
                            alertHideCounter = 0;
                            alertState = 1;
                        }
                    }

                    // queueCount only grows while the alert is shown.
                    if (queueCount < alertDisplaySize) {
                        if (alertState == 2) {
                            queueCount++;
                        }
                    }


                    // Mensaje recibido desde un usuario
                    if (stanza.getName().equals("message") && !stanza.getAttribute("type").equals("error")) {

                        // The sender is lowercased so messages match the lowercased contact keys
                        // set by the roster and presence updates.
                        controller.mainScreen.contactList.addMessage(stanza.getAttribute("from").toLowerCase(), stanza.getChildText("body"), stanza.getAttribute("id"));
                    }

                    // Se piden los datos de la version
                    if ((stanza.getName().equals("iq") && (stanza.getChild("query").getAttribute("xmlns").equals("jabber:iq:version")))) {
                        // Version queries are answered as not implemented
                        send("<iq type=\"error\" to=\"" + stanza.getAttribute("from") + "\"><query xmlns=\"jabber:iq:version\"/><error code=\"501\" type=\"cancel\"><feature-not-implemented xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
                    }

                    /* Emails recibidos que notifican cuando hay un email nuevo en
                     * cada una de las cuentas.
                     */
                    if ((stanza.getName().equals("message")) && (stanza.getAttribute("type").equals("headline"))) {
                        // Headline messages are read as mail notices in the form
                        // "From:<sender>Subject:<subject>".
                        String mailFrom = "";
                        String mailSubject = "";
                        String body = stanza.getChildText("body");
                        int subjectPos = body.indexOf("Subject:");
                        if (subjectPos != -1) {
                            // The sender is the text between "From:" and "Subject:". For example,
                            // "From: a Subject: hi" gives " a " as the sender and " hi" as the
                            // subject.
                            mailFrom = body.substring(body.indexOf("From:") + 5, subjectPos);
                            subjectPos = body.indexOf("Subject:");
                            if (subjectPos != -1) {
                                mailSubject = body.substring(subjectPos + 8);
                            }

                            // The notice is shown only when both parts are non-empty; the icon
                            // depends on which gateway sent the headline.
                            if (!mailFrom.equals("") && (!mailSubject.equals(""))) {
                                // HAY UN MAIL NUEVO
                                if (stanza.getAttribute("from").toLowerCase().equals("yim.chat.example")) {
                                    EmailIcons.emailIcon = Icons.load("/imgs/yahoo_email.png");
                                } else {
                                    EmailIcons.emailIcon = Icons.load("/imgs/msn_email.png");
                                }
                                controller.mainScreen.emailNotice.setMessage(mailFrom, mailSubject, "");
                                controller.mainScreen.emailNotice.show();
                                controller.mainScreen.playSound("/imgs/ring.mid");
                            }
                        }
                    }

                } else {

                    // No data pending: periodically resend the presence to keep the session alive.
                    if (!reading) {
                        // This branch runs only when no bytes are waiting, so the resend never
                        // splits an incoming stanza.
                        Date date = new Date();
                        long currentTime = date.getTime();

                        // Resend the presence every 10 minutes
                        if (currentTime - lastTimeSent > 10 * 60 * 1000) {
                            statusType = "";
                            if (controller.settings.presence == 1) {
                                statusType = "away";
                            }
                            if (controller.settings.presence == 2) {
                                statusType = "xa";
                            }
                            if (controller.settings.presence == 3) {
                                statusType = "dnd";
                            }
                            if (controller.settings.presence == 4) {
                                statusType = "invisible";
                            }

                            lastTimeSent = (new Date()).getTime();

                            // The resend carries the full JID from the roster result; it is null
                            // if no roster result has arrived yet.
                            send("<presence from=\"" + controller.mainScreen.fullJid + "\"><show>" + statusType + "</show><status>" + controller.settings.getStatus() + "</status></presence>");

                        }
                    }
                    // Wait before polling again.
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                // Any failure ends the loop instead of retrying, and disconnect runs once the loop
                // exits.
                stopped = true;
            }
        }
        // The no-argument disconnect passes true, so a session that ends this way may log in again
        // automatically.
        disconnect();
    }

    /**
     * Blocks until a stanza with a non-empty name is parsed or the session stops. login uses it
     * for each handshake reply, and disconnect for gateway replies.
     */
    private XmlNode readNonEmptyStanza() {
        // Raised before parsing so that the run loop's poll does not read the same stream at the
        // same time.
        reading = true;

        XmlNode stanza = new XmlNode();

        // If already stopped, teardown runs and an empty node is returned, so callers see a blank
        // name instead of a null.
        if (stopped) {
            disconnect();
            return stanza;
        }

        // Each pass parses the next element into the same node. A parse exception sets stopped,
        // which also ends the loop.
        do {
            if (!stopped) {
                try {
                    stanza.parse("", this.input);
                } catch (Exception e) {
                    stopped = true;
                }
                reading = false;
            }

        } while (stanza.getName().equals("") && !stopped);


        return stanza;
    }

    /**
     * Parses exactly one element. The run loop calls it after available() reports data, and it may
     * return a node with an empty name.
     */
    private XmlNode readStanza() {
        reading = true;

        XmlNode stanza = new XmlNode();

        if (stopped) {
            disconnect();
            return stanza;
        }

        if (!stopped) {
            try {
                stanza.parse("", this.input);
            } catch (Exception e) {
                stopped = true;
            }
            reading = false;
        }

        return stanza;
    }

    /**
     *
     * Send an <strong>UTF8</strong> encode string to the server
     * @param msg String to send.
     */
    public final void send(final String msg) {
        // Once stopped, every send triggers teardown and the message is not written.
        if (stopped) {
            disconnect();
            return;
        }
        try {
            // Before connect has opened the stream, messages are dropped without error.
            if (output != null) {

                // The message is UTF-8 encoded and flushed at once, so each stanza leaves as a
                // whole.
                output.write(encodeUtf8(msg).getBytes());
                output.flush();

            }
        } catch (Exception e) {

            // A write failure only marks the session stopped; the run loop notices on its next
            // check and disconnects.
            stopped = true;
        }
    }

    /**
     * Connection
     *
     * @param connectionString String Connection.
     * @throws Exception Error in the connection
     */
    private void connect(String connectionString) throws Exception {
        try {

            controller.showStatus("Wait while connecting to ChatLink Server");
            // KEEPALIVE is set before the streams are opened.
            socket = (SocketConnection) Connector.open(connectionString);
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
            input = socket.openInputStream();
            output = socket.openOutputStream();


        } catch (Exception e) {
            // Only the resources that were already opened are closed, and a new exception carrying
            // just the original message is thrown.
            if (socket != null) {
                socket.close();
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }

            throw new Exception(e.getMessage());
        }
    }

    /**
     * Builds the base64-encoded SASL DIGEST-MD5 response.
     */
    private String buildDigestResponse(String username, String password, String server,
            String digestUri, String nonce, String cnonce) {

        // Builds the DIGEST-MD5 reply. HA1 is the hex MD5 of the raw 16-byte MD5 of
        // "user:realm:pass" followed by ":nonce:cnonce", and HA2 is the hex MD5 of "AUTHENTICATE:"
        // plus the digest-uri. The response is the hex MD5 of
        // "HA1:nonce:00000001:cnonce:auth:HA2".
        String str;
        byte[] buff;
        byte[] credentialsHash;

        // BUILD JUST DIGESTA1
        str = (username + ":" + server + ":" + password);
        // The raw 16-byte digest is kept here, not its hex form, because it is the first part of
        // the A1 input.
        credentialsHash = md5Bytes(str);

        int len = (":" + nonce + ":" + cnonce).length();
        buff = (":" + nonce + ":" + cnonce).getBytes();

        // a1buff is the 16 digest bytes followed by ":nonce:cnonce". With nonce "n" and cnonce "c"
        // that suffix is ":n:c", so the buffer is 20 bytes long.
        byte[] a1buff = new byte[16 + len];

        for (int x = 0; x < 16; x++) {
            a1buff[x] = credentialsHash[x];
        }
        for (int x = 16; x < (16 + len); x++) {
            a1buff[x] = buff[x - 16];
        }

        String digestA1 = CryptoUtil.toHex(md5OfPrefix(a1buff, a1buff.length));

        str = "AUTHENTICATE:" + digestUri;

        byte[] a2buff = md5Bytes(str);

        String digestA2 = CryptoUtil.toHex(a2buff);

        // The nonce count is always 00000001 because each login sends only one response.
        str = digestA1 + ":" + nonce + ":" + "00000001" + ":" + cnonce + ":auth:" + digestA2;

        byte[] responseBuff = md5Bytes(str);

        String response = CryptoUtil.toHex(responseBuff);

        // The realm is the server name. The base64 result goes inside the <response> element.
        str = "charset=utf-8,";
        str += "username=\"" + username
                + "\",realm=\"" + server
                + "\",";
        str += "nonce=\"" + nonce + "\","
                + "cnonce=\"" + cnonce + "\",";
        str += "nc=" + "00000001" + ","
                + "qop" + "=" + "auth" + ","
                + "digest-uri=\"" + digestUri + "\",";
        str += "response" + "=" + response;

        return (CryptoUtil.toBase64(str.getBytes()));
    }

    /*
     * Creates a fresh client nonce for each SASL DIGEST-MD5 exchange.
     */
    private static String newClientNonce() {
        // The time, two random longs and an identity hash are combined so each exchange gets a
        // different cnonce, which is then hashed and hex-encoded.
        Random random = new Random();
        String seed = Long.toString(System.currentTimeMillis()) + ":"
                + Long.toString(random.nextLong()) + ":"
                + Long.toString(random.nextLong()) + ":"
                + Integer.toString(System.identityHashCode(new Object()));
        return CryptoUtil.toHex(md5Bytes(seed));
    }

    /*
     * A function that calculates the md5 hash of a String
     */
    private static byte[] md5Bytes(String text) {
        // If CryptoUtil throws, the error is printed and the freshly allocated 16-byte array is
        // returned unchanged.
        byte[] digest = new byte[16];
        try {
            CryptoUtil crypto = new CryptoUtil(text.getBytes());
            digest = crypto.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }

    /*
     * A function that calculates the md5 hash
     * then you can pass the length of buffer.
     */
    private static byte[] md5OfPrefix(byte[] buff, int len) {
        // Hashes the first len bytes of buff; login passes the full length. A len larger than the
        // buffer throws inside the try, which prints the error and returns the 16-byte array
        // unchanged.
        byte[] digest = new byte[16];
        try {
            byte[] newBuff = new byte[len];
            for (int i = 0; i < len; i++) {
                newBuff[i] = buff[i];
            }
            CryptoUtil crypto = new CryptoUtil(newBuff);
            digest = crypto.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Authentication and connection routine
     *
     * @param connectionString
     * @param serviceName
     * @param name
     * @param pass
     * @param resource
     */
    private void login(String connectionString, final String serviceName, String name, String pass, String resource)
            throws Exception {

        // Each step sends one element and reads the next non-empty stanza. A failure reply throws,
        // and the catch at the end throws it again with only its message.
        try {

            connect(connectionString);

            // Open the XML stream
            send("<?xml version=\"1.0\"?><stream:stream to=\""
                    + serviceName + "\" xmlns=\"jabber:client\" xmlns:stream"
                    + "=\"http://etherx.jabber.org/streams\" version=\"1.0\">");

            /**
             * Receive information from Server.
             */
            XmlNode stream;
            // The first non-empty element after the stream opens is checked for a stream error and
            // then searched for the mechanisms child.
            if ((stream = readNonEmptyStanza()).getName().equals("stream:error")) {
                throw new Exception("Error opening stream");
            }

            /**
             * Session authentication responses.
             */
            if (stream.getChild("mechanisms").containsValue("DIGEST-MD5")) {

                // DIGEST-MD5 is chosen whenever the server lists it; otherwise the code falls back
                // to PLAIN.
                send("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"DIGEST-MD5\"/>");
                controller.showStatus("Sending authorization data");

                // Waiting for the challenge
                XmlNode reply;
                if ((reply = readNonEmptyStanza()).getName().equals("failure")) {
                    throw new Exception("MD5 auth. error");
                }

                // The challenge's text is base64-decoded before the nonce is extracted.
                String challenge = new String(Base64Decoder.decode(reply.getText().getBytes()));
                // For 'realm="x",nonce="abc",qop="auth"', nonceStart points just past 'nonce="',
                // and the substring runs to the next quote, giving "abc".
                int nonceStart = challenge.indexOf("nonce=\"") + 7;
                String nonce = challenge.substring(nonceStart, challenge.indexOf("\"", nonceStart + 1));

                send("<response xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">"
                        + buildDigestResponse(name, pass, serviceName, "xmpp/" + serviceName, nonce, newClientNonce())
                        + "</response>");
                controller.showStatus("Waiting for response");

                // This reply carries the server's rspauth. An empty response acknowledges it, and
                // the next read waits for the final success.
                if (readNonEmptyStanza().getName().equals("failure")) {
                    throw new Exception("MD5 auth. error");
                }

                //Continue here
                send("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                controller.showStatus("Next authorization step");

                //And waiting for other ACK
                if (readNonEmptyStanza().getName().equals("failure")) {
                    throw new Exception("MD5 authorization error");
                }

            } else {

                // PLAIN carries the password readable, so it goes over SSL only.
                if (controller.settings.ssl != 1) {
                    // Over a plain socket PLAIN is refused before the password is sent.
                    throw new Exception("Plain password login needs SSL");
                }
                // PLAIN sends an empty authorization id, the user name and the password, separated
                // by NUL chars and then base64-encoded.
                String authStr = "\0" + name + "\0" + pass;

                send("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">"
                        + CryptoUtil.toBase64(authStr.getBytes()) + "</auth>");

                if (readNonEmptyStanza().getName().equals("failure")) {


                    Alert alert = new Alert("Login Error", "Invalid ChatLink ID or password.", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    controller.display.setCurrent(alert);

                    // Auto login is switched off so that finish does not retry with the same wrong
                    // password.
                    controller.settings.autoLogin = 0;

                    throw new Exception("PLAIN authorization error");
                }
            }

            // Second stream initiation.
            send("<?xml version=\"1.0\"?><stream:stream xmlns:stream=\"http://etherx.jabber.org/streams\" xmlns=\"jabber:client\" to=\""
                    + serviceName + "\" version=\"1.0\">");

            /**
             * Second information received from Server
             */
            if (readNonEmptyStanza().getName().equals("stream:error")) {
                // After authentication, the stream is opened again and the new features must
                // arrive without a stream error before binding.
                throw new Exception("Error opening second stream");
            }

            //Resource Binding
            send("<iq type=\"set\" id=\"bind\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>" + resource + "</resource></bind></iq>");

            /**
             * Check if you receive the IQ
             */
            if (readNonEmptyStanza().getAttribute("type").equals("error")) {
                // The requested resource name is bound, and an error reply ends the login.
                throw new Exception("Error binding resource");
            }

            //Session
            send("<iq to=\"" + serviceName + "\" type=\"set\" id=\"sess_1\"><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></iq>");

            /*
             * Verify the IQ has arrived
             */
            if (readNonEmptyStanza().getAttribute("type").equals("error")) {
                // Gateway registration below runs only after the session is open.
                throw new Exception("Error opening session");
            }

            /*
             * Register with or unregister from the MSN gateway.
             */
            if (!(controller.settings.msnEnabled > 0)) {
                // When a gateway is turned off, its registration is removed, so the server stops
                // routing through it for this account.
                send("<iq type='set' from='" + controller.settings.msnUser + "' to='msn.chat.example' id='unregGateway'><query xmlns='jabber:iq:register'><remove/></query></iq>");
                if (readNonEmptyStanza().getName().equals("failure")) {
                    throw new Exception("un-register gateway error");
                }
            } else {
                //Register with the MSN gateway

                send("<iq type='set' to='msn.chat.example'><query xmlns='jabber:iq:register'><username>" + controller.settings.msnUser + "</username><password>" + controller.settings.msnPassword + "</password></query></iq>");
                // When it is on, the stored gateway credentials are registered on every login.
                if (readNonEmptyStanza().getName().equals("failure")) {
                    throw new Exception("PLAIN authorization error");
                }


            }

            if (!(controller.settings.yahooEnabled > 0)) {
                send("<iq type='set' from='" + controller.settings.yahooUser + "' to='yim.chat.example' id='unregGateway'><query xmlns='jabber:iq:register'><remove/></query></iq>");
                if (readNonEmptyStanza().getName().equals("failure")) {
                    throw new Exception("un-register gateway error");
                }
            } else {
                //Register with the Yahoo gateway
                send("<iq type='set' to='yim.chat.example'><query xmlns='jabber:iq:register'><username>" + controller.settings.yahooUser + "</username><password>" + controller.settings.yahooPassword + "</password></query></iq>");
                if (readNonEmptyStanza().getName().equals("failure")) {
                    throw new Exception("PLAIN authorization error");
                }


            }

        } catch (Exception e) {
            // Only the message is kept, and run shows it as the status text.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Sends the current presence and, when shared status is on, a query listing the saved default,
     * dnd and away statuses, with the current text put first in the list that matches the
     * presence.
     */
    public final void sendStatusUpdate() {
        String statusType = "";
        if (controller.settings.presence == 1) {
            statusType = "away";
        }
        if (controller.settings.presence == 2) {
            statusType = "xa";
        }
        if (controller.settings.presence == 3) {
            statusType = "dnd";
        }
        if (controller.settings.presence == 4) {
            statusType = "invisible";
        }

        send("<presence><show>" + statusType + "</show><status>" + controller.settings.getStatus() + "</status></presence>");

        if (sharedStatusEnabled) {
            // The query goes to the user's own bare address and holds the current status and show
            // before the three lists.
            String query = "<iq type=\"set\" to=\"" + controller.settings.userAddress + "\"><query xmlns=\"google:shared-status\"><status>" + controller.settings.getStatus() + "</status><show>" + statusType + "</show>";

            int listed;
            String statuses = "";
            listed = 0;
            // Every saved default status is listed; listed becomes 1 when the current text is
            // already among them while the presence is 0.
            for (int i = 0; i < controller.mainScreen.defaultStatuses.size(); i++) {
                statuses += "<status>" + controller.mainScreen.defaultStatuses.elementAt(i).toString() + "</status>";
                if (controller.mainScreen.defaultStatuses.elementAt(i).toString().equals(controller.settings.getStatus()) && controller.mainScreen.settings.presence == 0) {
                    listed = 1;
                }
            }

            // An unlisted, non-blank current status is put at the front. For example, with
            // presence 0, status "Lunch" and saved ["Busy"], the list becomes Lunch, Busy.
            if (listed == 0 && controller.settings.presence == 0 && !controller.settings.getStatus().trim().equals("")) {
                statuses = "<status>" + controller.settings.getStatus() + "</status>" + statuses;
            }
            query += "<status-list show=\"default\">" + statuses + "</status-list>";

            statuses = "";
            listed = 0;
            // The dnd list follows the same steps, with presence code 3.
            for (int i = 0; i < controller.mainScreen.dndStatuses.size(); i++) {
                statuses += "<status>" + controller.mainScreen.dndStatuses.elementAt(i).toString() + "</status>";
                if (controller.mainScreen.dndStatuses.elementAt(i).toString().equals(controller.mainScreen.settings.getStatus()) && controller.settings.presence == 3) {
                    listed = 1;
                }
            }

            if (listed == 0 && controller.settings.presence == 3 && !controller.settings.getStatus().trim().equals("")) {
                statuses = "<status>" + controller.settings.getStatus() + "</status>" + statuses;
            }
            query += "<status-list show=\"dnd\">" + statuses + "</status-list>";

            statuses = "";
            listed = 0;
            // The away list follows the same steps, with presence code 1. Codes 2 and 4 put the
            // current text into no list.
            for (int i = 0; i < controller.mainScreen.awayStatuses.size(); i++) {
                statuses += "<status>" + controller.mainScreen.awayStatuses.elementAt(i).toString() + "</status>";
                if (controller.mainScreen.awayStatuses.elementAt(i).toString().equals(controller.settings.getStatus()) && controller.settings.presence == 1) {
                    listed = 1;
                }
            }

            if (listed == 0 && controller.settings.presence == 1 && !controller.settings.getStatus().trim().equals("")) {
                statuses = "<status>" + controller.settings.getStatus() + "</status>" + statuses;
            }
            query += "<status-list show=\"away\">" + statuses + "</status-list>";

            query += "</query></iq>";

            // Goes through statusSender rather than this thread's send, so that field must be set
            // before shared status is turned on.
            statusSender.send(query);

        }

    }

}
