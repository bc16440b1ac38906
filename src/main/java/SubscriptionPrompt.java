/*
 * Shows a confirmation alert for a subscription request and, on the user's answer, sends the
 * matching presence stanzas through the client thread before returning to the previous screen. Two
 * static helpers tell whether a JID belongs to one of the two gateway domains.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// Asks whether a contact that sent a subscription request may add the user.
public final class SubscriptionPrompt implements CommandListener {
	private Display display;
	private XmppClientThread thread;
	private Displayable previousScreen;
	private String from;
	private Command acceptCommand, denyCommand;
	
	public SubscriptionPrompt(Display parentDisplay, XmppClientThread clientThread, Displayable previous, String fromJid, String ownJid) {
		display = parentDisplay;
		thread = clientThread;
		previousScreen = previous;
		from = fromJid;
		
		Alert prompt = new Alert("Subscription request", from + " wants to add " + ownJid + " to the contact list.", null, AlertType.CONFIRMATION);
		prompt.setTimeout(Alert.FOREVER);
		acceptCommand = new Command("Accept", Command.OK, 0);
		denyCommand = new Command("Deny", Command.CANCEL, 1);
		prompt.addCommand(acceptCommand);
		prompt.addCommand(denyCommand);
		prompt.setCommandListener(this);
		display.setCurrent(prompt);
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == acceptCommand) {
			// Accepting both grants the request and asks for the contact's presence in return, in
			// that order.
			thread.send("<presence to='" + from + "' type='subscribed'/>");
			thread.send("<presence to='" + from + "' type='subscribe'/>");
		} else {
			// Any command other than Accept, including Deny, refuses the request.
			thread.send("<presence to='" + from + "' type='unsubscribed'/>");
		}
		display.setCurrent(previousScreen);
	}
	
	// 1 for a JID of the MSN gateway's domain, else 0.
	public static int checkMsn(String jid) {
		// Matches the domain text anywhere in the string, so a full JID with a resource matches
		// too.
		return jid.indexOf("@msn.chat.example") != -1 ? 1 : 0;
	}
	
	// 1 for a JID of the Yahoo gateway's domain, else 0.
	public static int checkYahoo(String jid) {
		return jid.indexOf("@yim.chat.example") != -1 ? 1 : 0;
	}
}
