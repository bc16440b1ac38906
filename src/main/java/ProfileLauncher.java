/*
 * Holds one shared launcher that, for each launch, stores the display and settings, builds the
 * session's main screen, shows a status form and creates the client thread. It offers showStatus,
 * showContactList and onDisconnect for the session to report through. Back on the status form
 * disconnects the session.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// Starts the XMPP session of a profile and shows its connection status.
public final class ProfileLauncher implements CommandListener {
	private static ProfileLauncher instance;
	
	public Display display;
	public AccountSettings settings;
	public PlayerScreen mainScreen;
	XmppClientThread thread;
	
	private StringItem statusItem;
	
	public static ProfileLauncher getInstance() {
		if (instance == null) {
			instance = new ProfileLauncher();
		}
		return instance;
	}
	
	public final void launch(Display parentDisplay, AccountSettings accountSettings) {
		display = parentDisplay;
		settings = accountSettings;
		// Must follow the two assignments above, since PlayerScreen reads display and settings
		// from this launcher.
		mainScreen = new PlayerScreen(this);
		
		Form statusForm = new Form("Talkline");
		statusItem = new StringItem(null, "");
		statusForm.append(statusItem);
		statusForm.addCommand(new Command("Back", Command.BACK, 0));
		statusForm.setCommandListener(this);
		display.setCurrent(statusForm);
		
		thread = new XmppClientThread(this);
		// The thread serves as its own status sender.
		thread.statusSender = thread;
	}
	
	public final void showStatus(String text) {
		statusItem.setText(text);
	}
	
	public final void showContactList() {
		display.setCurrent(mainScreen.screen);
	}
	
	public final void onDisconnect() {
		new ProfileListScreen(display);
	}
	
	// Called by a session that ended, when its profile reconnects automatically.
	public final void login(Display parentDisplay, AccountSettings accountSettings) {
		try {
			// Blocks the calling thread for the delay in seconds, so 5 gives 5000 ms; the long
			// literal keeps the product from overflowing int.
			Thread.sleep(accountSettings.getReconnectDelay() * 1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		launch(parentDisplay, accountSettings);
	}
	
	public final void commandAction(Command c, Displayable d) {
		thread.disconnect(false);
	}
}
