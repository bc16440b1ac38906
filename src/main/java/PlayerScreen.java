/*
 * Builds the contact list screen with Status, Volume, Translate and Disconnect commands and routes
 * each command. Selecting a row opens that contact's messages; Status opens a form whose OK writes
 * presence, status text and the shared-status flag into the settings and client thread before
 * asking the thread for an update; the other commands open their own screens or end the session.
 * The display and settings come from the launcher, so the launcher must have set them before this
 * is constructed.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The main screen of a session: its contact list and the commands that act on the session.
public final class PlayerScreen implements CommandListener {
	public AccountSettings settings;
	public List screen;
	public String fullJid = "";
	public ContactList contactList;
	public EmailNotice emailNotice;
	// Status messages kept for each presence, sent with the shared status.
	public Vector defaultStatuses = new Vector(), dndStatuses = new Vector(), awayStatuses = new Vector();
	
	private ProfileLauncher launcher;
	private Display display;
	private Command statusCommand, volumeCommand, translateCommand, disconnectCommand, okCommand;
	private ChoiceGroup presenceGroup, sharedGroup;
	private TextField statusField;
	
	public PlayerScreen(ProfileLauncher parentLauncher) {
		launcher = parentLauncher;
		display = launcher.display;
		settings = launcher.settings;
		
		// IMPLICIT, so choosing a row fires List.SELECT_COMMAND; ContactList appends one row to
		// this list per new contact.
		screen = new List("Contact list", List.IMPLICIT);
		contactList = new ContactList(display, screen);
		emailNotice = new EmailNotice(display, screen);
		statusCommand = new Command("Status", Command.SCREEN, 1);
		volumeCommand = new Command("Volume", Command.SCREEN, 2);
		translateCommand = new Command("Translate", Command.SCREEN, 3);
		disconnectCommand = new Command("Disconnect", Command.EXIT, 4);
		screen.addCommand(statusCommand);
		screen.addCommand(volumeCommand);
		screen.addCommand(translateCommand);
		screen.addCommand(disconnectCommand);
		screen.setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable d) {
		// getSelectedIndex gives -1 on an empty list, which showMessages ignores.
		if (c == List.SELECT_COMMAND) {
			contactList.showMessages(screen.getSelectedIndex());
		} else if (c == statusCommand) {
			Form statusForm = new Form("Status");
			presenceGroup = new ChoiceGroup("Presence:", ChoiceGroup.EXCLUSIVE,
					new String[] {"Online", "Away", "Extended away", "Do not disturb", "Invisible"}, null);
			// settings.presence is an index into these five choices, so 3 stands for Do not
			// disturb.
			presenceGroup.setSelectedIndex(settings.presence, true);
			statusField = new TextField("Status message:", settings.getStatus(), 100, TextField.ANY);
			sharedGroup = new ChoiceGroup("Shared status:", ChoiceGroup.EXCLUSIVE, new String[] {"On", "Off"}, null);
			sharedGroup.setSelectedIndex(launcher.thread.sharedStatusEnabled ? 0 : 1, true);
			statusForm.append(presenceGroup);
			statusForm.append(statusField);
			statusForm.append(sharedGroup);
			// A new OK command is made each time the form opens; the branch below matches only the
			// latest one and reads the groups and field kept from this form, so it must follow a
			// Status press.
			okCommand = new Command("OK", Command.OK, 0);
			statusForm.addCommand(okCommand);
			statusForm.setCommandListener(this);
			display.setCurrent(statusForm);
		} else if (c == okCommand) {
			// All three choices are stored before sendStatusUpdate runs, so the update goes out
			// after the new values are in place.
			settings.presence = presenceGroup.getSelectedIndex();
			settings.status = statusField.getString();
			launcher.thread.sharedStatusEnabled = sharedGroup.getSelectedIndex() == 0;
			launcher.thread.sendStatusUpdate();
			display.setCurrent(screen);
		} else if (c == volumeCommand) {
			new VolumeControlScreen(display, this);
		} else if (c == translateCommand) {
			new TranslateScreen(display, this);
		} else if (c == disconnectCommand) {
			launcher.thread.disconnect(false);
		}
	}
	
	// Plays a sound resource at the volume in settings.
	public final void playSound(String resource) {
		try {
			InputStream in = getClass().getResourceAsStream(resource);
			Player player = Manager.createPlayer(in, "audio/midi");
			// Realizing first makes the volume control available; its level comes straight from
			// settings, and any failure, such as a missing resource, is only printed.
			player.realize();
			((VolumeControl) player.getControl("VolumeControl")).setLevel(settings.volume);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
