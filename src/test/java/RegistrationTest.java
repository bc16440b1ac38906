/*
 * Registers accounts through the client's registration form, against a separate JVM answering
 * https on port 443. An empty nick name gets an error alert, and a full form registers the account
 * and stores yes in ExtendedData. It also leads to a profile with the new nick and address, while
 * the same user name sent again is refused. openForm resets the stored answer, so every form is
 * reached from the account inquiry.
 */
import static org.junit.Assert.assertEquals;

import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RegistrationTest extends PhoneTest {
    static Process service;

    /** Starts a stand-in from stubs/ and waits for its port. */
    static Process startStub(String name, int port) throws Exception {
        // Runs the single source file with this JVM's java, which compiles and starts it; its
        // output goes to this console.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java")
                .inheritIO().start();
        // Tries a connection every 100 ms, up to 300 times or about 30 s. The first connect that
        // succeeds counts as started, so a server already on that port passes too.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return process;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError(name + " did not start");
    }

    @BeforeClass
    public static void startService() throws Exception {
        service = startStub("RegistrationService", 443);
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    /** Opens the registration form from a first start's profile list and fills it in. */
    static Form openForm(String nick, String user) throws Exception {
        // Setting the first record to no, when there is one, makes the next profile screen ask the
        // inquiry again instead of listing profiles.
        RecordStore flags = RecordStore.openRecordStore("ExtendedData", true);
        if (flags.getNumRecords() > 0) {
            flags.setRecord(1, "no".getBytes(), 0, 2);
        }
        new ProfileListScreen(display);
        waitFor("Talkline Account Inquiry");
        press("No");
        waitFor("Profile list");
        press("Edit");
        Form form = (Form) waitFor("Talkline Registration Form");
        // Fields 0 to 4 take nick, user address, password, the password again and e-mail.
        String[] values = {nick, user + "@messenger.example", "secret1", "secret1", user + "@mail.example"};
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        return form;
    }

    @Test
    public void registersNewAccountAndRefusesItsUsernameAgain() throws Exception {
        // Takes the clock's last six digits, so a service left running from an earlier run is
        // unlikely to hold the name already.
        String user = "u" + System.currentTimeMillis() % 1000000;
        Form form = openForm("", user);
        press("Send");
        assertEquals("Invalid Nick Name", ((Alert) waitFor("Registration Error")).getString());

        ((TextField) form.get(0)).setString("Carol 100%");
        // press acts on the current screen, which is the error alert, so the form must be shown
        // again before Send.
        display.setCurrent(form);
        waitFor("Talkline Registration Form");
        press("Send");
        assertEquals("Registration is successfully completed!", ((Alert) waitFor("Regesteraion Success")).getString());
        List list = (List) waitFor("Profile list");
        // Waits up to 10 s for the first row to read Add new profile..., the row shown once the
        // stored answer is yes.
        for (int i = 0; i < 100 && !list.getString(0).equals("Add new profile..."); i++) {
            Thread.sleep(100);
        }
        assertEquals("Add new profile...", list.getString(0));
        assertEquals("yes", new String(RecordStore.openRecordStore("ExtendedData", false).getRecord(1)));
        // The profile opened keeps the nick with its space and percent sign unchanged, and the
        // registered address.
        press("Edit");
        Form profile = (Form) waitFor("Profile");
        assertEquals("Carol 100%", ((TextField) profile.get(0)).getString());
        assertEquals(user + "@messenger.example", ((TextField) profile.get(1)).getString());

        // The service keeps accounts in memory while it runs, so the same user name is refused
        // this time.
        openForm("Carol", user);
        press("Send");
        assertEquals("This username is already registered", ((Alert) waitFor("Regesteraion Failure")).getString());
    }
}
