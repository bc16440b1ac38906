/*
 * Shows a form filled from an AccountSettings object. Back returns to whatever screen was current
 * when the form was built. Any other command copies every field into that same settings object,
 * serializes it with toBytes and writes it to the record store, then builds a new profile list.
 * The settings are changed in place even when the store write fails.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// Edits one profile; Save stores it in the record store and shows the profile list again.
public final class ProfileEditScreen implements CommandListener {
	private Display display;
	private Displayable previousScreen;
	private AccountSettings settings;
	private RecordStore recordStore;
	private Form form;
	private TextField nameField, idField, passwordField, hostField, portField;
	private TextField msnUserField, msnPasswordField, yahooUserField, yahooPasswordField;
	private ChoiceGroup optionsGroup;
	private Command saveCommand, backCommand;
	
	public ProfileEditScreen(Display parentDisplay, AccountSettings accountSettings, RecordStore store) {
		display = parentDisplay;
		// Captured before the form is shown, so the constructor must run while the screen to go
		// back to is current.
		previousScreen = display.getCurrent();
		settings = accountSettings;
		recordStore = store;
		
		form = new Form("Profile");
		nameField = new TextField("Profile name:", settings.userName, 40, TextField.ANY);
		idField = new TextField("Talkline ID:", settings.userAddress, 60, TextField.EMAILADDR);
		passwordField = new TextField("Password:", settings.password, 40, TextField.ANY|TextField.PASSWORD);
		hostField = new TextField("Server:", settings.host, 60, TextField.URL);
		// Five numeric digits are enough for any port up to 65535, though a value such as 99999 is
		// accepted too.
		portField = new TextField("Port:", String.valueOf(settings.port), 5, TextField.NUMERIC);
		optionsGroup = new ChoiceGroup("Options:", ChoiceGroup.MULTIPLE,
				new String[] {"Use SSL", "Reconnect automatically", "Launch at start", "MSN gateway", "Yahoo gateway"}, null);
		// Flags follow the order of the choices above; ssl counts as on only when exactly 1, the
		// others whenever positive.
		optionsGroup.setSelectedFlags(new boolean[] {settings.ssl == 1, settings.autoLogin > 0,
				settings.launchAtStart > 0, settings.msnEnabled > 0, settings.yahooEnabled > 0});
		msnUserField = new TextField("MSN user:", settings.msnUser, 60, TextField.EMAILADDR);
		msnPasswordField = new TextField("MSN password:", settings.msnPassword, 40, TextField.ANY|TextField.PASSWORD);
		yahooUserField = new TextField("Yahoo user:", settings.yahooUser, 60, TextField.ANY);
		yahooPasswordField = new TextField("Yahoo password:", settings.yahooPassword, 40, TextField.ANY|TextField.PASSWORD);
		
		form.append(nameField);
		form.append(idField);
		form.append(passwordField);
		form.append(hostField);
		form.append(portField);
		form.append(optionsGroup);
		form.append(msnUserField);
		form.append(msnPasswordField);
		form.append(yahooUserField);
		form.append(yahooPasswordField);
		
		saveCommand = new Command("Save", Command.OK, 0);
		backCommand = new Command("Back", Command.BACK, 1);
		form.addCommand(saveCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			display.setCurrent(previousScreen);
			return;
		}
		// Only Save reaches here, since the form carries just the two commands.
		settings.userName = nameField.getString();
		settings.userAddress = idField.getString();
		settings.password = passwordField.getString();
		settings.host = hostField.getString();
		try {
			// An empty or non-numeric field leaves the earlier port unchanged.
			settings.port = Integer.parseInt(portField.getString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Options are stored as 1 or 0 by index, so reordering the choices above means changing
		// these indexes too.
		settings.ssl = optionsGroup.isSelected(0) ? 1 : 0;
		settings.autoLogin = optionsGroup.isSelected(1) ? 1 : 0;
		settings.launchAtStart = optionsGroup.isSelected(2) ? 1 : 0;
		settings.msnEnabled = optionsGroup.isSelected(3) ? 1 : 0;
		settings.yahooEnabled = optionsGroup.isSelected(4) ? 1 : 0;
		settings.msnUser = msnUserField.getString();
		settings.msnPassword = msnPasswordField.getString();
		settings.yahooUser = yahooUserField.getString();
		settings.yahooPassword = yahooPasswordField.getString();
		
		try {
			byte[] data = settings.toBytes();
			// Record store IDs start at 1, so an id of 0 or less marks a profile never saved.
			// addRecord's new id is kept, so a later save overwrites the same record.
			if (settings.id > 0) {
				recordStore.setRecord(settings.id, data, 0, data.length);
			} else {
				settings.id = recordStore.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A fresh profile list is built even when saving failed.
		new ProfileListScreen(display);
	}
}
