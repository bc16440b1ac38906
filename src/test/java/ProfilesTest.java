/*
 * Adds a profile through the form reached by Yes and row 0, then checks three things: its list
 * row, its single record in jabberRecords as decoded by AccountSettings.fromBytes, and an edit
 * that rewrites that same record. It also checks when ProfileListScreen launches the profile at
 * start. A second test shows fromBytes refusing an empty or cut record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProfilesTest extends PhoneTest {

    static void type(Form form, int item, String text) {
        ((TextField) form.get(item)).setString(text);
    }

    /**
     * Fails the test when fromBytes refuses the stored bytes.
     */
    static AccountSettings stored(RecordStore store, int id) throws Exception {
        AccountSettings settings = new AccountSettings();
        assertTrue(settings.fromBytes(store.getRecord(id)));
        return settings;
    }

    @Test
    public void addedProfileIsListedStoredEditedAndLaunchedAtStartWhenMarked() throws Exception {
        waitFor("Talkline Account Inquiry");
        press("Yes");
        waitFor("Profile list");
        select(0);
        Form form = (Form) waitFor("Profile");
        type(form, 0, "Home");
        type(form, 1, "alice@messenger.example");
        type(form, 2, "secret");
        type(form, 4, "5333");
        ((ChoiceGroup) form.get(5)).setSelectedFlags(new boolean[] {false, true, false, true, false});
        type(form, 6, "alice@hotmail.example");
        type(form, 7, "msnpass");
        type(form, 8, "alice_y");
        press("Save");

        List list = (List) waitFor("Profile list");
        assertEquals("Home", list.getString(1));
        RecordStore store = RecordStore.openRecordStore("jabberRecords", false);
        assertEquals(1, store.getNumRecords());
        // The one record's id is read once and reused below, so an edit must keep both the count
        // at 1 and this id.
        int id = store.enumerateRecords(null, null, false).nextRecordId();
        AccountSettings saved = stored(store, id);
        assertEquals("alice@messenger.example", saved.userAddress);
        assertEquals("secret", saved.password);
        assertEquals(5333, saved.port);
        // Of the five flags set before Save, the second and fourth come back as autoLogin and
        // msnEnabled 1. The unset last one leaves yahooEnabled 0, though its user name is still
        // stored.
        assertEquals(1, saved.autoLogin);
        assertEquals(1, saved.msnEnabled);
        assertEquals("alice@hotmail.example", saved.msnUser);
        assertEquals("msnpass", saved.msnPassword);
        assertEquals(0, saved.yahooEnabled);
        assertEquals("alice_y", saved.yahooUser);

        // With the flags of the first save, the start screen launches nothing, so the launcher
        // holds no settings.
        new ProfileListScreen(display, true);
        assertNull(ProfileLauncher.getInstance().settings);

        list = (List) waitFor("Profile list");
        list.setSelectedIndex(1, true);
        press("Edit");
        form = (Form) waitFor("Profile");
        assertEquals("alice_y", ((TextField) form.get(8)).getString());
        type(form, 0, "Work");
        type(form, 3, "localhost");
        ((ChoiceGroup) form.get(5)).setSelectedFlags(new boolean[] {false, false, true, false, false});
        // Now only the third flag is set, which clears msnEnabled; with it the start screen below
        // launches the profile.
        press("Save");
        assertEquals("Work", ((List) waitFor("Profile list")).getString(1));
        assertEquals(1, store.getNumRecords());
        assertEquals("Work", stored(store, id).userName);
        assertEquals(0, stored(store, id).msnEnabled);

        new ProfileListScreen(display, true);
        assertEquals("Work", ProfileLauncher.getInstance().settings.userName);
    }

    @Test
    public void emptyOrCutRecordIsRefused() {
        // Cuts a default record to its first 20 bytes; this needs toBytes to give more than 20, or
        // arraycopy throws.
        byte[] record = new AccountSettings().toBytes();
        byte[] cut = new byte[20];
        System.arraycopy(record, 0, cut, 0, cut.length);
        assertFalse(new AccountSettings().fromBytes(new byte[0]));
        assertFalse(new AccountSettings().fromBytes(cut));
    }
}
