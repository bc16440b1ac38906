/*
 * Checks the translate and volume screens of a logged-in session. Each test logs in to a fresh
 * XmppPeer and disconnects afterwards. The translate test needs a separate JVM on http port 80
 * that echoes the text tagged with the language pair.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TranslateVolumeTest extends PhoneTest {
    static Process service;

    @BeforeClass
    public static void startService() throws Exception {
        service = RegistrationTest.startStub("TranslateService", 80);
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    @Before
    public void login() throws Exception {
        XmppPeer peer = new XmppPeer(0, XmppPeer.DIGEST_LOGIN);
        ProfileLauncher.getInstance().launch(display, peer.settings());
        waitFor("Contact list of alice");
    }

    @After
    public void endSession() {
        ProfileLauncher.getInstance().thread.disconnect(false);
    }

    static void waitForTickerToEnd(Form form) throws InterruptedException {
        // Waits up to 10 s for the ticker that the form shows during a translation to go away.
        for (int i = 0; i < 100 && form.getTicker() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(form.getTicker());
    }

    @Test
    public void translatesFrenchToEnglishAndReportsEmptyText() throws Exception {
        press("Translate");
        Form form = (Form) waitFor("Translate");
        ((TextField) form.get(0)).setString("\u00c7a va? Oui & non");
        ChoiceGroup source = (ChoiceGroup) form.get(1);
        source.setSelectedIndex(2, true);
        // In MIDP, setting a selection from code does not call the item state listener, so
        // notifyStateChanged does it and the target list is rebuilt.
        source.notifyStateChanged();
        ChoiceGroup target = (ChoiceGroup) form.get(2);
        assertEquals(3, target.size());
        assertEquals("English", target.getString(0));
        press("Translate");
        waitForTickerToEnd(form);
        // Source index 2 goes out as fr and English as en. The reply escapes & as &#38; and Ç as
        // &#199;, and the client shows them decoded again.
        assertEquals("[fr|en] \u00c7a va? Oui & non", ((StringItem) form.get(3)).getText());

        ((TextField) form.get(0)).setString("");
        press("Translate");
        waitFor("Error");
        waitForTickerToEnd(form);
    }

    @Test
    public void volumeIsSetInTensOrLeftOnCancel() throws Exception {
        AccountSettings settings = ProfileLauncher.getInstance().settings;
        // Gauge 7 gives volume 70, ten per step, but gauge 0 gives 1, not 0. Cancel then keeps 1,
        // though the gauge was moved to 5.
        int[][] gaugeAndVolume = {{7, 70}, {0, 1}};
        for (int[] pair : gaugeAndVolume) {
            press("Volume");
            ((Gauge) ((Form) waitFor("Volume control")).get(0)).setValue(pair[0]);
            press("Set");
            waitFor("Contact list of alice");
            assertEquals(pair[1], settings.volume);
        }
        press("Volume");
        ((Gauge) ((Form) waitFor("Volume control")).get(0)).setValue(5);
        press("Cancel");
        waitFor("Contact list of alice");
        assertEquals(1, settings.volume);
    }
}
