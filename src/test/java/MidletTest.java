/*
 * Drives a first start of the MIDlet. Answering No to the account inquiry leads to a list that
 * offers registration, and the inquiry comes back on the next profile screen. Answering Yes is
 * remembered, and Close client ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MidletTest extends PhoneTest {

    @Test
    public void firstStartAsksForAnIdThenCloseEndsTheMidlet() throws Exception {
        assertEquals("Do you have a Talkline ID?", ((Alert) waitFor("Talkline Account Inquiry")).getString());
        press("No");
        assertEquals("Register...", ((List) waitFor("Profile list")).getString(0));

        new ProfileListScreen(display);
        waitFor("Talkline Account Inquiry");
        press("Yes");
        assertEquals("Add new profile...", ((List) waitFor("Profile list")).getString(0));

        // With Yes stored, the list comes up and no inquiry is pressed first.
        new ProfileListScreen(display);
        assertEquals("Add new profile...", ((List) waitFor("Profile list")).getString(0));

        press("Close client");
        assertNotSame(WeBuzzTalk.instance, MIDletBridge.getCurrentMIDlet());
    }
}
