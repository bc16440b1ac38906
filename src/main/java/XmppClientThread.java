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

    private InputStream input = null;
    private OutputStream output = null;
    private SocketConnection socket;
    public ProfileLauncher controller;
    private boolean reading = false;
    private boolean closed = false;
    public StatusSender statusSender;
    public boolean stopped = false;
    public boolean sharedStatusEnabled = false;

    public static String encodeUtf8(String string) {
        StringBuffer sbuf = new StringBuffer();
        int len = string.length();
        for (int i = 0; i < len; i++) {
            int ch = string.charAt(i);
            if ((ch >= 0x0001) && (ch <= 0x007F)) {
                sbuf.append((char) ch);
            }
            if ((ch >= 0x0080) && (ch <= 0x07FF) || (ch == 0x0000)) {
                sbuf.append((char) (0xC0 | 0x1F & ch >> 0x0006));
                sbuf.append((char) (0x0080 | 0x003F & ch));
            }
            if ((ch >= 0x0800) && (ch <= 0xFFFF)) {
                sbuf.append((char) (0x00E0 | 0x000F & ch >> 0x000C));
                sbuf.append((char) (0x0080 | 0x003F & ch >> 0x0006));
                sbuf.append((char) (0x0080 | 0x003F & ch));
            }
        }
        return sbuf.toString();
    }

    private void finish() {
        stopped = true;
        if (controller.settings.autoLogin > 0) {
            controller.login(controller.display, controller.settings);
        }
    }

    public final synchronized void disconnect() {
        disconnect(true);
    }

    public final synchronized void disconnect(boolean finish) {
        if (closed) {
            return;
        }

        try {
            controller.showStatus("Disconnected");
        } catch (Exception e) {
        }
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
        notify();

        try {
            Thread.sleep(510);
            if (finish) {
                finish();
            }
        } catch (Exception e) {
        }
    }

    public XmppClientThread(ProfileLauncher ihandler) {
        controller = ihandler;
        start();
    }

    public final void run() {

        int alertState = 1;

        String userEmail = controller.settings.userAddress;
        String password = controller.settings.password;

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

        if (stopped) {
            finish();
            return;
        }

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
        if (!stopped) {
            send("<presence><show>" + statusType + "</show><status>" + controller.settings.getStatus() + "</status></presence>");
            send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
        }

        long lastTimeSent = (new Date()).getTime();

        int queueCount = 0;
        int alertDisplaySize = 1;
        int alertHideCounter = 0;

        controller.showContactList();

        controller.mainScreen.screen.setTitle("Contact list of " + controller.settings.userAddress.substring(0, controller.settings.userAddress.indexOf("@")));

        Alert alert = new Alert("", "Please wait while adding your contacts....", null, AlertType.INFO);

        while (stopped == false) {
            try {
                if (input.available() > 0 && !reading) {

                    /**
                     * Receive a stanza.
                     */
                    XmlNode Stanza;

                    // Skip empty stanzas
                    if ((Stanza = readStanza()).getName().equals("")) {
                        continue;
                    }


                    if ((Stanza.getName().equals("iq")) && (Stanza.getChild("query").getAttribute("xmlns").equals("jabber:iq:roster"))) {
                        Vector vect = Stanza.getChild("query").children;
                        controller.mainScreen.fullJid = Stanza.getAttribute("to");

                        for (int i = 0; i < vect.size(); i++) {
                            XmlNode tempNode = ((XmlNode) vect.elementAt(i));
                            if (tempNode.getAttribute("subscription").equals("both")) {

                                if (!((controller.settings.msnEnabled == 0)
                                        && (SubscriptionPrompt.checkMsn(tempNode.getAttribute("jid").toLowerCase()) == 1))
                                        && !((controller.settings.yahooEnabled == 0)
                                        && (SubscriptionPrompt.checkYahoo(tempNode.getAttribute("jid").toLowerCase()) == 1))) {
                                    controller.mainScreen.contactList.updateContact(tempNode.getAttribute("jid").toLowerCase(),
                                            tempNode.getAttribute("name"), null, null);
                                }
                            }

                            if (tempNode.getAttribute("ask").equals("subscribe")) {
                                controller.mainScreen.contactList.updateContact(tempNode.getAttribute("jid").toLowerCase(),
                                        tempNode.getAttribute("name"), null, null);
                            }


                        }
                    }


                    if ((Stanza.getName().equals("presence")) || (Stanza.getName().equals("message"))) {
                        if (!Stanza.getAttribute("type").equals("error")) {

                            if (Stanza.getName().equals("presence") && Stanza.getAttribute("type").equals("subscribe")) {

                                if ((SubscriptionPrompt.checkMsn(Stanza.getAttribute("from")) == 1)
                                        || (SubscriptionPrompt.checkYahoo(Stanza.getAttribute("from")) == 1)
                                        || (Stanza.getAttribute("from").equals("yim.chat.example"))
                                        || (Stanza.getAttribute("from").equals("msn.chat.example"))) {

                                    if (alertState == 1) {
                                        alert.setTimeout(10 * 60 * 1000);
                                        alertHideCounter = 0;
                                        alertState = 2;
                                        controller.display.setCurrent(alert);
                                    }
                                    alertDisplaySize++;

                                }

                                new SubscriptionPrompt(controller.display,
                                        this, controller.display.getCurrent(), Stanza.getAttribute("from"), controller.settings.userAddress);
                            }

                            if (Stanza.getName().equals("presence") && !Stanza.getAttribute("type").equals("unsubscribe") && !Stanza.getAttribute("type").equals("unsubscribed")) {
                                // Presence updates the contact's state in the list
                                controller.mainScreen.contactList.updateContact(Stanza.getAttribute("from").toLowerCase(),
                                        null, (
                                        (Stanza.getAttribute("type").equals(""))
                                        ? Stanza.getChildText("show")
                                        : Stanza.getAttribute("type")),
                                        Stanza.getChildText("status"));

                            }
                        }
                    }

                    if (queueCount == alertDisplaySize) {
                        alertHideCounter++;
                        if ((alertState == 2) && (alertHideCounter == 10)) {
                            alert.setTimeout(1);
                            alertDisplaySize = 0;
                            queueCount = 0;
                            alertHideCounter = 0;
                            alertState = 1;
                        }
                    }

                    if (queueCount < alertDisplaySize) {
                        if (alertState == 2) {
                            queueCount++;
                        }
                    }


                    // Mensaje recibido desde un usuario
                    if (Stanza.getName().equals("message") && !Stanza.getAttribute("type").equals("error")) {

                        controller.mainScreen.contactList.addMessage(Stanza.getAttribute("from").toLowerCase(), Stanza.getChildText("body"), Stanza.getAttribute("id"));
                    }

                    // Se piden los datos de la version
                    if ((Stanza.getName().equals("iq") && (Stanza.getChild("query").getAttribute("xmlns").equals("jabber:iq:version")))) {
                        // Version queries are answered as not implemented
                        send("<iq type=\"error\" to=\"" + Stanza.getAttribute("from") + "\"><query xmlns=\"jabber:iq:version\"/><error code=\"501\" type=\"cancel\"><feature-not-implemented xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
                    }

                    /* Emails recibidos que notifican cuando hay un email nuevo en
                     * cada una de las cuentas.
                     */
                    if ((Stanza.getName().equals("message")) && (Stanza.getAttribute("type").equals("headline"))) {
                        String ST = "";
                        String SS = "";
                        String txt = Stanza.getChildText("body");
                        int xmp = txt.indexOf("Subject:");
                        if (xmp != -1) {
                            ST = txt.substring(txt.indexOf("From:") + 5, xmp);
                            xmp = txt.indexOf("Subject:");
                            if (xmp != -1) {
                                SS = txt.substring(xmp + 8);
                            }

                            if (!ST.equals("") && (!SS.equals(""))) {
                                // HAY UN MAIL NUEVO
                                if (Stanza.getAttribute("from").toLowerCase().equals("yim.chat.example")) {
                                    EmailIcons.emailIcon = Icons.load("/imgs/yahoo_email.png");
                                } else {
                                    EmailIcons.emailIcon = Icons.load("/imgs/msn_email.png");
                                }
                                controller.mainScreen.emailNotice.setMessage(ST, SS, "");
                                controller.mainScreen.emailNotice.show();
                                controller.mainScreen.playSound("/imgs/ring.mid");
                            }
                        }
                    }

                } else {

                    // No data pending: periodically resend the presence to keep the session alive.
                    if (!reading) {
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

                            send("<presence from=\"" + controller.mainScreen.fullJid + "\"><show>" + statusType + "</show><status>" + controller.settings.getStatus() + "</status></presence>");

                        }
                    }
                    // Wait before polling again.
                    Thread.sleep(0 + 500);
                }
            } catch (Exception e) {
                stopped = true;
            }
        }
        disconnect();
    }

    private XmlNode readNonEmptyStanza() {
        reading = true;

        XmlNode auxStanza = new XmlNode();

        if (stopped) {
            disconnect();
            return auxStanza;
        }

        do {
            if (!stopped) {
                try {
                    auxStanza.parse("", this.input);
                } catch (Exception e) {
                    stopped = true;
                }
                reading = false;
            }

        } while (auxStanza.getName().equals("") && !stopped);


        return auxStanza;
    }

    private XmlNode readStanza() {
        reading = true;

        XmlNode auxStanza = new XmlNode();

        if (stopped) {
            disconnect();
            return auxStanza;
        }

        if (!stopped) {
            try {
                auxStanza.parse("", this.input);
            } catch (Exception e) {
                stopped = true;
            }
            reading = false;
        }

        return auxStanza;
    }

    /**
     *
     * Send an <strong>UTF8</strong> encode string to the server
     * @param msg String to send.
     */
    public final void send(final String msg) {
        if (stopped) {
            disconnect();
            return;
        }
        try {
            if (output != null) {

                output.write(encodeUtf8(msg).getBytes());
                output.flush();

            }
        } catch (Exception e) {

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
            socket = (SocketConnection) Connector.open(connectionString);
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
            input = socket.openInputStream();
            output = socket.openOutputStream();


        } catch (Exception e) {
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
            String protocol, String nonce, String cnonce) {

        String str;
        byte[] buff;
        byte[] tmp1 = null;

        // BUILD JUST DIGESTA1
        str = (username + ":" + server + ":" + password);
        tmp1 = md5Bytes(str);

        int len = new String(":" + nonce + ":" + cnonce).length();
        buff = new String(":" + nonce + ":" + cnonce).getBytes();

        byte[] a1buff = new byte[16 + len];

        for (int x = 0; x < 16; x++) {
            a1buff[x] = tmp1[x];
        }
        for (int x = 16; x < (16 + len); x++) {
            a1buff[x] = buff[x - 16];
        }

        String digestA1 = new String(CryptoUtil.toHex(md5OfPrefix(a1buff, a1buff.length)));

        String DIGEST_URI = protocol;

        str = "AUTHENTICATE:" + DIGEST_URI;

        byte[] a2buff = md5Bytes(str);

        String digestA2 = CryptoUtil.toHex(a2buff);

        str = digestA1 + ":" + nonce + ":" + "00000001" + ":" + cnonce + ":auth:" + digestA2;

        byte[] rspauthBuff = md5Bytes(str);

        String rspauth = CryptoUtil.toHex(rspauthBuff);

        str = "charset=utf-8,";
        str += "username=\"" + username
                + "\",realm=\"" + server
                + "\",";
        str += "nonce=\"" + nonce + "\","
                + "cnonce=\"" + cnonce + "\",";
        str += "nc=" + "00000001" + ","
                + "qop" + "=" + "auth" + ","
                + "digest-uri=\"" + DIGEST_URI + "\",";
        str += "response" + "=" + rspauth;

        return (CryptoUtil.toBase64(str.getBytes()));
    }

    /*
     * Creates a fresh client nonce for each SASL DIGEST-MD5 exchange.
     */
    private static String newClientNonce() {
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
            if ((stream = readNonEmptyStanza()).getName().equals("stream:error")) {
                throw new Exception("Error opening stream");
            }

            stream.toString();

            /**
             * Session authentication responses.
             */
            XmlNode rspACK;

            if (stream.getChild("mechanisms").containsValue("DIGEST-MD5")) {

                send("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"DIGEST-MD5\"/>");
                controller.showStatus("Sending authorization data");

                // Waiting for the challenge
                if ((rspACK = readNonEmptyStanza()).getName().equals("failure")) {
                    throw new Exception("MD5 auth. error");
                }

                String challenge = new String(Base64Decoder.decode(rspACK.getText().getBytes()));
                int nonceStart = challenge.indexOf("nonce=\"") + 7;
                String nonce = challenge.substring(nonceStart, challenge.indexOf("\"", nonceStart + 1));

                send("<response xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">"
                        + buildDigestResponse(name, pass, serviceName, "xmpp/" + serviceName, nonce, newClientNonce())
                        + "</response>");
                controller.showStatus("Waiting for response");

                if ((rspACK = readNonEmptyStanza()).getName().equals("failure")) {
                    throw new Exception("MD5 auth. error");
                }

                //Continue here
                send("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                controller.showStatus("Next authorization step");

                //And waiting for other ACK
                if ((rspACK = readNonEmptyStanza()).getName().equals("failure")) {
                    throw new Exception("MD5 authorization error");
                }

            } else {

                // PLAIN carries the password readable, so it goes over SSL only.
                if (controller.settings.ssl != 1) {
                    throw new Exception("Plain password login needs SSL");
                }
                String authStr = "\0" + name + "\0" + pass;

                send("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">"
                        + CryptoUtil.toBase64(authStr.getBytes()) + "</auth>");

                if ((rspACK = readNonEmptyStanza()).getName().equals("failure")) {


                    Alert alert = new Alert("Login Error", "Invalid ChatLink ID or password.", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    controller.display.setCurrent(alert);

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
            XmlNode secondStream;

            if ((secondStream = readNonEmptyStanza()).getName().equals("stream:error")) {
                throw new Exception("Error opening second stream");
            }

            //Resource Binding
            send("<iq type=\"set\" id=\"bind\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>" + resource + "</resource></bind></iq>");

            /**
             * Check if you receive the IQ
             */
            XmlNode bindStream;

            if ((bindStream = readNonEmptyStanza()).getAttribute("type").equals("error")) {
                throw new Exception("Error binding resource");
            }

            //Session
            send("<iq to=\"" + serviceName + "\" type=\"set\" id=\"sess_1\"><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></iq>");
            XmlNode sessionStream;

            /*
             * Verify the IQ has arrived
             */
            if ((sessionStream = readNonEmptyStanza()).getAttribute("type").equals("error")) {
                throw new Exception("Error opening session");
            }

            /*
             * Register with or unregister from the MSN gateway.
             */
            if (!(controller.settings.msnEnabled > 0)) {
                send("<iq type='set' from='" + controller.settings.msnUser + "' to='msn.chat.example' id='unregGateway'><query xmlns='jabber:iq:register'><remove/></query></iq>");
                XmlNode Stanza;

                if ((Stanza = readNonEmptyStanza()).getName().equals("failure")) {
                    throw new Exception("un-register gateway error");
                }
            } else {
                //Register with the MSN gateway

                send("<iq type='set' to='msn.chat.example'><query xmlns='jabber:iq:register'><username>" + controller.settings.msnUser + "</username><password>" + controller.settings.msnPassword + "</password></query></iq>");
                XmlNode Stanza;

                if ((Stanza = readNonEmptyStanza()).getName().equals("failure")) {
                    throw new Exception("PLAIN authorization error");
                }


            }

            if (!(controller.settings.yahooEnabled > 0)) {
                send("<iq type='set' from='" + controller.settings.yahooUser + "' to='yim.chat.example' id='unregGateway'><query xmlns='jabber:iq:register'><remove/></query></iq>");
                XmlNode Stanza;

                if ((Stanza = readNonEmptyStanza()).getName().equals("failure")) {
                    throw new Exception("un-register gateway error");
                }
            } else {
                //Register with the Yahoo gateway
                send("<iq type='set' to='yim.chat.example'><query xmlns='jabber:iq:register'><username>" + controller.settings.yahooUser + "</username><password>" + controller.settings.yahooPassword + "</password></query></iq>");
                XmlNode Stanza;

                if ((Stanza = readNonEmptyStanza()).getName().equals("failure")) {
                    throw new Exception("PLAIN authorization error");
                }


            }

        } catch (Exception e) {
            String dispLabel = "Exception found: " + e.getMessage();
            throw new Exception(e.getMessage());
        }
    }

    public final void sendStatusUpdate() {
        String statusType = null;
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

        send("<presence><show>" + statusType + "</show><status>" + controller.settings.getStatus() + "</status></presence>");

        if (sharedStatusEnabled) {
            String strtemp;
            strtemp = "<iq type=\"set\" to=\"" + controller.settings.userAddress + "\"><query xmlns=\"google:shared-status\"><status>" + controller.settings.getStatus() + "</status><show>" + statusType + "</show>";

            int addstatus;
            String strtemp2 = "";
            addstatus = 0;
            for (int i = 0; i < controller.mainScreen.defaultStatuses.size(); i++) {
                strtemp2 += "<status>" + controller.mainScreen.defaultStatuses.elementAt(i).toString() + "</status>";
                if (controller.mainScreen.defaultStatuses.elementAt(i).toString().equals(controller.settings.getStatus()) && controller.mainScreen.settings.presence == 0) {
                    addstatus = 1;
                }
            }

            if (addstatus == 0 && controller.settings.presence == 0 && !controller.settings.getStatus().trim().equals("")) {
                strtemp2 = "<status>" + controller.settings.getStatus() + "</status>" + strtemp2;
            }
            strtemp += "<status-list show=\"default\">" + strtemp2 + "</status-list>";

            strtemp2 = "";
            addstatus = 0;
            for (int i = 0; i < controller.mainScreen.dndStatuses.size(); i++) {
                strtemp2 += "<status>" + controller.mainScreen.dndStatuses.elementAt(i).toString() + "</status>";
                if (controller.mainScreen.dndStatuses.elementAt(i).toString().equals(controller.mainScreen.settings.getStatus()) && controller.settings.presence == 3) {
                    addstatus = 1;
                }
            }

            if (addstatus == 0 && controller.settings.presence == 3 && !controller.settings.getStatus().trim().equals("")) {
                strtemp2 = "<status>" + controller.settings.getStatus() + "</status>" + strtemp2;
            }
            strtemp += "<status-list show=\"dnd\">" + strtemp2 + "</status-list>";

            strtemp2 = "";
            addstatus = 0;
            for (int i = 0; i < controller.mainScreen.awayStatuses.size(); i++) {
                strtemp2 += "<status>" + controller.mainScreen.awayStatuses.elementAt(i).toString() + "</status>";
                if (controller.mainScreen.awayStatuses.elementAt(i).toString().equals(controller.settings.getStatus()) && controller.settings.presence == 1) {
                    addstatus = 1;
                }
            }

            if (addstatus == 0 && controller.settings.presence == 1 && !controller.settings.getStatus().trim().equals("")) {
                strtemp2 = "<status>" + controller.settings.getStatus() + "</status>" + strtemp2;
            }
            strtemp += "<status-list show=\"away\">" + strtemp2 + "</status-list>";

            strtemp += "</query></iq>";

            statusSender.send(strtemp);

        }

    }

}
