import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

// The contacts of a session, one per bare JID, with their presence and messages, shown on a List.
public final class ContactList {
	private Display display;
	private List screen;
	private Vector contacts = new Vector(); // Contact objects, one for each row of the screen
	
	/**
	 * One entry per bare JID; its index in contacts is also its row on the screen.
	 */
	private static final class Contact {
		String jid, name = "", show = "", status = "";
		StringBuffer messages = new StringBuffer();
		int unread = 0;
	}
	
	public ContactList(Display parentDisplay, List contactListScreen) {
		display = parentDisplay;
		screen = contactListScreen;
	}
	
	// Values given as null stay as they are.
	public final synchronized void updateContact(String jid, String name, String show, String status) {
		Contact contact = find(jid);
		if (name != null) {
			contact.name = name;
		}
		if (show != null) {
			contact.show = show;
		}
		if (status != null) {
			contact.status = status;
		}
		refresh(contact);
	}
	
	public final synchronized void addMessage(String from, String body, String id) {
		// An empty body adds no contact, no text and no unread count.
		if (body.length() == 0) {
			return;
		}
		Contact contact = find(from);
		contact.messages.append(body).append('\n');
		contact.unread++;
		refresh(contact);
	}
	
	// Shows the messages of the contact on that row and marks them read.
	public final synchronized void showMessages(int index) {
		// getSelectedIndex gives -1 when the list has no rows.
		if (index < 0) {
			return;
		}
		Contact contact = (Contact) contacts.elementAt(index);
		contact.unread = 0;
		refresh(contact);
		Alert alert = new Alert(contact.name.length() > 0 ? contact.name : contact.jid, contact.messages.toString(), null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, screen);
	}
	
	private Contact find(String jid) {
		// The resource is cut off, so "a@b/phone" and "a@b/pc" share one contact "a@b".
		int slash = jid.indexOf('/');
		String bareJid = slash == -1 ? jid : jid.substring(0, slash);
		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = (Contact) contacts.elementAt(i);
			if (contact.jid.equals(bareJid)) {
				return contact;
			}
		}
		Contact contact = new Contact();
		contact.jid = bareJid;
		contacts.addElement(contact);
		// The row is appended together with the vector element so that contact i stays on row i;
		// refresh relies on this.
		screen.append(bareJid, null);
		return contact;
	}
	
	// Row text: name or JID, then show, status and the count of unread messages.
	private void refresh(Contact contact) {
		StringBuffer sb = new StringBuffer(contact.name.length() > 0 ? contact.name : contact.jid);
		if (contact.show.length() > 0) {
			sb.append(" (").append(contact.show).append(')');
		}
		if (contact.status.length() > 0) {
			sb.append(" - ").append(contact.status);
		}
		if (contact.unread > 0) {
			sb.append(" [").append(contact.unread).append(" new]");
		}
		// indexOf finds the row because contacts and rows are kept in the same order.
		screen.set(contacts.indexOf(contact), sb.toString(), null);
	}
}
