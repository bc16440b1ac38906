/*
 * Builds the profile picker: it opens the "jabberRecords" store, loads each record into an
 * AccountSettings, and lists their user names under an add or register entry. On first run it asks
 * through a Yes/No alert whether the user already has an account, and keeps the answer as
 * "yes"/"no" in record 1 of the "ExtendedData" store. Picking a list entry or the Edit command is
 * routed through commandAction to ProfileLauncher, ProfileEditScreen or RegistrationScreen. With
 * fastLaunch set, the first stored profile whose launchAtStart is positive is launched at once,
 * and loading stops there.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// This is your profile list. Several stored profiles can be listed here,
// and any of them can be launched from this screen.
public final class ProfileListScreen implements CommandListener {
	/**
	 * Opened once in the constructor and passed to every ProfileEditScreen; if opening fails it
	 * stays null, enumerateRecords then throws, and the outer catch leaves the profile list empty.
	 */
	private RecordStore recordStore;
	
	/**
	 * Filled in record-enumeration order, in step with the user-name entries appended to
	 * profileList.
	 */
	public Vector profiles; // Vector of AccountSettings objects
	private List profileList;
	public Command closeCommand, editCommand, yesCommand, noCommand;
	public Display display;
	
	/**
	 * Set when the user goes through registration, so that a later new profile can be pre-filled
	 * from it.
	 */
	private RegistrationScreen registrationScreen = null;
	
	/**
	 * Read from "ExtendedData" by loadHasAccount before any screen is chosen, and written back by
	 * saveHasAccount after a "Yes" answer.
	 */
	public boolean hasAccount = false;
	
	public ProfileListScreen(Display parentDisplay) {
		this(parentDisplay, false);
	}
	
	public ProfileListScreen(Display parentDisplay, boolean fastLaunch) {
		loadHasAccount();
		
		try {
			recordStore = RecordStore.openRecordStore("jabberRecords", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Read profiles fom database.
		display = parentDisplay;
		
		editCommand = new Command("Edit", Command.BACK, 0);
		closeCommand = new Command("Close client", Command.SCREEN, 1);
		profileList = new List("Profile list", List.IMPLICIT);
		
		// A stored "yes" skips the alert and shows the list with the add entry straight away;
		// otherwise the alert's Yes/No commands build the list later in commandAction.
		if (this.hasAccount) {
			profileList.append("Add new profile...", Icons.addIcon);
		    profileList.addCommand(closeCommand);
		    profileList.addCommand(editCommand);
		    profileList.setCommandListener(this);
		    display.setCurrent(profileList);
						    
		} else {
			Alert accountInquiry = new Alert("Talkline Account Inquiry", "Do you have a Talkline ID?", null, AlertType.CONFIRMATION);
			yesCommand = new Command("Yes", Command.STOP, 0);
			noCommand = new Command("No", Command.STOP, 0);
			// 60000 ms, so the question stays up for one minute.
			accountInquiry.setTimeout(60000);
			accountInquiry.addCommand(yesCommand);
			accountInquiry.addCommand(noCommand);
			accountInquiry.setCommandListener(this);
			display.setCurrent(accountInquiry);
		}
		
		try {
			profiles = new Vector();
			
			boolean loadDone = false;
			AccountSettings loadedAccount = null;
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
			
			// With fastLaunch, loading stops at the first auto-launch profile, so later records
			// are neither listed nor kept.
			while(enumeration.hasNextElement() && !loadDone) {
				try {
					AccountSettings settings = new AccountSettings();
					settings.id = enumeration.nextRecordId();
					settings.fromBytes(recordStore.getRecord(settings.id));
					
					profileList.append(settings.userName, Icons.profileIcon);
					profiles.addElement(settings);
					if (settings.launchAtStart > 0 && fastLaunch) {
						loadDone = true;
						loadedAccount = settings;
					}
				} catch (Exception e) {
					// A record that cannot be read or parsed is skipped and enumeration carries
					// on.
					e.printStackTrace();
				}
			}
			
			if (loadDone) {
				ProfileLauncher.getInstance().launch(parentDisplay, loadedAccount);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Shows a ProfileEditScreen for a new profile or edit for a selected profile
	public final void commandAction(Command c, Displayable d) {
		// Commands are told apart by label text, so Yes, No, Edit and Close client must keep these
		// exact labels.
		final String label = c.getLabel();
		
		if ( label.equals("Yes") ) {
			profileList.append("Add new profile...", Icons.addIcon);
		    profileList.addCommand(closeCommand);
		    profileList.addCommand(editCommand);
		    profileList.setCommandListener(this);
		    display.setCurrent(profileList);
		    
		    hasAccount = true;
		    saveHasAccount();
		    
		} else if ( label.equals("No") ) {
			profileList.append("Register...", Icons.registerIcon);
		    profileList.addCommand(closeCommand);
		    profileList.addCommand(editCommand);
		    profileList.setCommandListener(this);
		    display.setCurrent(profileList);
		    
			
		} else if (label.equals("Edit")) {
			// If entry 0 is not the add entry (the "Register..." case), Edit opens the
			// registration form instead of a profile editor.
			if (!profileList.getString(0).equals("Add new profile...")) {
				registrationScreen = new RegistrationScreen(display, display.getCurrent(), profileList, this);
				return;
			}
			
			AccountSettings settings = null;
			// Entry 0 is treated as the add or register item, so list index i maps to profiles
			// element i-1; for example, index 2 edits profiles element 1.
			if (profileList.getSelectedIndex() > 0) {
				try {
					settings = (AccountSettings)profiles.elementAt(profileList.getSelectedIndex() - 1);
				} catch (Exception e) { e.printStackTrace(); }
			} else {
				if (registrationScreen != null) {
					settings = new AccountSettings(registrationScreen);
					// A profile seeded from a completed registration is marked with loadCount 1.
					settings.loadCount = 1;
				} else {
					settings = new AccountSettings();
				}
			}
			
			new ProfileEditScreen(display, settings, recordStore);
			
		} else if (label.equals("Close client")) {
			try {
				WeBuzzTalk.instance.destroyApp(true);
				WeBuzzTalk.instance.notifyDestroyed();
			} catch (MIDletStateChangeException e) { e.printStackTrace(); }			
		} else {			
			// Launch registered profile if selected.
			if (profileList.getSelectedIndex() > 0) {
				try {
					ProfileLauncher launcher = null;
					// Any other command, such as selecting an entry, launches the matching
					// profile; index 0 falls through to the Edit path below.
					if ((launcher = ProfileLauncher.getInstance()) != null) {
						launcher.launch(display, (AccountSettings)profiles.elementAt(profileList.getSelectedIndex() - 1));						
					}
				} catch (Exception e) {
					// Something went wrong.
					return;				
				}
				
				return;
			}
			
			// Edit new profile.
			commandAction(editCommand, d);		}
	}
	
	
	/**
	 * Defaults to false, and stays false when the store cannot be opened or record 1 is missing or
	 * unreadable.
	 */
	private void loadHasAccount() {
		RecordStore recordStore = null;
		
		hasAccount = false;
		
		try {
			recordStore = RecordStore.openRecordStore( "ExtendedData", true );
			
			System.out.println(recordStore.getNumRecords());
			boolean noRecord = false;
			byte[] raw = null;
			
			try {
				raw = recordStore.getRecord(1);
			} catch (javax.microedition.rms.RecordStoreNotOpenException rse1) {
				noRecord = true;
			} catch (javax.microedition.rms.InvalidRecordIDException rse2) {
				noRecord = true;
			} catch (javax.microedition.rms.RecordStoreException rse) {
				noRecord = true;
			}
			
			if(noRecord) {
				hasAccount = false;
				
			} else {
			
			
				String answer = new String(raw, 0, raw.length);
				
				// The match ignores case, so "YES" or "Yes" also counts as having an account.
				if(answer.toLowerCase().equals("yes"))
					hasAccount = true;
				else
					hasAccount = false;
			}
			
			
			recordStore.closeRecordStore();
			
		} catch(javax.microedition.rms.RecordStoreException rse) {
			return; // we do a soft error
		}
	}
	
	/**
	 * Returns true only when the value was written and the store closed.
	 */
	public final boolean saveHasAccount() {
		RecordStore	recordStore = null;
		
		try {
			recordStore = RecordStore.openRecordStore("ExtendedData", true);
		} catch(javax.microedition.rms.RecordStoreException rse) {
			return false;
		}
		
		try {
			String s;
			
			if (hasAccount)
				s = "yes";
			else
				s = "no";

			byte[] raw = s.getBytes();
			
			// An empty store gets its first record through addRecord; after that, record 1 is
			// overwritten in place, which is the record loadHasAccount reads.
			if(recordStore.getNumRecords() == 0)
				recordStore.addRecord(raw, 0, raw.length);
			else			
				recordStore.setRecord(1, raw, 0, raw.length);
				
			recordStore.closeRecordStore();
			return true;
			
		} catch(javax.microedition.rms.RecordStoreException rse) {
			try {
				recordStore.closeRecordStore();
			} catch (javax.microedition.rms.RecordStoreException rse2) {
				return false;
			}
			return false;
		}
	}
}
