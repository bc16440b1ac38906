/*
 * Keeps the trimmed sender and subject of the latest reported e-mail and shows them in an alert
 * that stays until dismissed, then returns to the screen given at construction. setMessage must
 * run before show, or empty fields are shown.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// Tells of a new e-mail that a gateway reported.
public final class EmailNotice {
	private Display display;
	private Displayable screen;
	private String from = "", subject = "";
	
	public EmailNotice(Display parentDisplay, Displayable contactListScreen) {
		display = parentDisplay;
		screen = contactListScreen;
	}
	
	public final void setMessage(String sender, String mailSubject, String extra) {
		from = sender.trim();
		subject = mailSubject.trim();
	}
	
	public final void show() {
		Alert alert = new Alert("New e-mail", "From: " + from + "\nSubject: " + subject, EmailIcons.emailIcon, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, screen);
	}
}
