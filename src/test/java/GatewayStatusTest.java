/*
 * Drives the client against an XmppPeer. Before each test a session starts whose profile has the
 * first gateway enabled with credentials, and the test waits for the contact list and the roster
 * request; afterwards the session is disconnected. The tests check the stanzas sent for
 * subscription answers and status changes, the listing of a gateway contact and the e-mail notice
 * made from a gateway headline.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GatewayStatusTest extends PhoneTest {
    XmppPeer peer;
    List list;

    @Before
    public void login() throws Exception {
        peer = new XmppPeer(0, XmppPeer.DIGEST_LOGIN);
        AccountSettings settings = peer.settings();
        settings.msnEnabled = 1;
        settings.msnUser = "alice@hotmail.example";
        settings.msnPassword = "msnpass";
        ProfileLauncher.getInstance().launch(display, settings);
        // Waiting for the roster request as well means each test starts only once the roster has
        // been asked for.
        list = (List) waitFor("Contact list of alice");
        peer.waitFor("jabber:iq:roster");
    }

    @After
    public void endSession() {
        ProfileLauncher.getInstance().thread.disconnect(false);
    }

    @Test
    public void subscriptionRequestIsAcceptedOrDenied() throws Exception {
        peer.send("<presence from='dave@messenger.example' type='subscribe'/>");
        waitFor("Subscription request");
        press("Accept");
        // Accept must send subscribed and then subscribe, back to back.
        peer.waitFor("<presence to='dave@messenger.example' type='subscribed'/><presence to='dave@messenger.example' type='subscribe'/>");
        waitFor("Contact list of alice");

        peer.send("<presence from='erin@messenger.example' type='subscribe'/>");
        waitFor("Subscription request");
        press("Deny");
        peer.waitFor("<presence to='erin@messenger.example' type='unsubscribed'/>");
    }

    @Test
    public void msnContactIsListedWhileMsnIsOnAndHeadlineShowsEmailNotice() throws Exception {
        // The gateway registration carries the profile's gateway user and password.
        peer.waitFor("<username>alice@hotmail.example</username><password>msnpass</password>");
        // Polls up to 50 times at 100 ms, about five seconds, for a second row to appear.
        for (int i = 0; i < 50 && list.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("carol@msn.chat.example", list.getString(1));

        peer.send("<message from='msn.chat.example' type='headline'><body>From: Dave Subject: Holiday plans</body></message>");
        Alert notice = (Alert) waitFor("New e-mail");
        // The one-line body is expected as a sender line and a subject line.
        assertEquals("From: Dave\nSubject: Holiday plans", notice.getString());
        assertNotNull(notice.getImage());
        assertSame(EmailIcons.emailIcon, notice.getImage());
    }

    @Test
    public void statusChangeSendsPresenceAndSharedStatus() throws Exception {
        press("Status");
        Form form = (Form) waitFor("Status");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(3, true);
        ((TextField) form.get(1)).setString("Busy");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        // Before OK, the first group was set to index 3, Do not disturb, expected as show dnd, and
        // the third to index 0, which turns shared status on.
        press("OK");
        waitFor("Contact list of alice");
        // Presence first, then the shared-status set and its status list.
        SessionTest.assertSentInOrder(peer.waitFor("</status-list></query></iq>"), "<presence><show>dnd</show><status>Busy</status></presence>",
                "<iq type=\"set\" to=\"alice@messenger.example\"><query xmlns=\"google:shared-status\"><status>Busy</status><show>dnd</show>",
                "<status-list show=\"dnd\"><status>Busy</status></status-list>");
    }
}
