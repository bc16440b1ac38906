/*
 * Collects nick name, ID, password, its repeat and e-mail in a form, then on Send validates them
 * and builds a URL-encoded request body. The body goes to a RegistrationTask thread while a wait
 * alert is shown. That task gets the previous screen, the profile list and the owning
 * ProfileListScreen. nickName and accountId are set only after validation passes, so
 * ProfileListScreen can read them later to pre-fill a new profile.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

// Registration form for a new account.
public final class RegistrationScreen implements CommandListener {	
	private Form form;
	
	private TextField nickNameField, accountIdField, emailField, passwordField, verifyPasswordField;
	
	/**
	 * Set only by a successful validateForm, and read by commandAction right after that call.
	 */
	private String registrationData;
	
	private Command sendCommand, backCommand;
	private RegistrationTask registrationTask;
	private Display display;
	private Displayable previousScreen;
	private List profileList;
	
	/**
	 * Empty until the form passes validation once.
	 */
	public String nickName = "", accountId = "";
	
	private ProfileListScreen owner;
	
	public RegistrationScreen(Display parentDisplay, Displayable parentScreen, List parentList, ProfileListScreen parentListScreen) {
		display = parentDisplay;
		previousScreen = parentScreen;
		profileList = parentList;
		owner = parentListScreen;
		
		form = new Form("Talkline Registration Form");
		sendCommand = new Command("Send", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 0);
		
		form.addCommand(sendCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		nickNameField = new TextField("Nick Name:", "", 20, TextField.ANY);
		accountIdField = new TextField("Talkline ID:", "@messenger.example", 25, TextField.ANY);
		emailField = new TextField("Your E-mail:", "", 40, TextField.ANY);
		passwordField = new TextField("Talkline Password:", "", 40, TextField.ANY|TextField.PASSWORD);
		verifyPasswordField = new TextField("Verify Password:", "", 40, TextField.ANY|TextField.PASSWORD);
		
		form.append(nickNameField);
		form.append(accountIdField);
		form.append(passwordField);
		form.append(verifyPasswordField);
		form.append(emailField);
		
		display.setCurrent(form);
	}

	/**
	 * Runs the checks in order and reports only the first failure in an error alert, which stays
	 * up until dismissed. On success it builds registrationData and stores nickName and accountId.
	 */
	private boolean validateForm() {
		boolean retVal = true;
		String mistakeDescription = "";
		String localPart, tmpAccountId;
		int pos;
		
		tmpAccountId = accountIdField.getString();
		if (-1 < (pos = tmpAccountId.indexOf("@"))) {
			localPart = tmpAccountId.substring(0, pos);
			tmpAccountId = localPart + "@messenger.example";
		}
		
		if (nickNameField.getString().equals("")) {
			mistakeDescription = "Invalid Nick Name";
		} else if (accountIdField.getString().equals("")) {
			mistakeDescription = "Invalid Talkline ID";
		} else if (emailField.getString().equals("")) {
			mistakeDescription = "Invalid E-mail";
		} else if (passwordField.getString().equals("")) {
			mistakeDescription = "Invalid Password"; 
		} else if (!isValidEmail(accountIdField.getString())) {
			mistakeDescription = "Invalid Talkline ID!";
		} else if (!isValidEmail(emailField.getString())) {
			mistakeDescription = "Invalid email address!";
		} else if (passwordField.getString().length() < 6) {
			mistakeDescription = "Password length has to be at least 6 characters";
		} else if (!passwordField.getString().equals(verifyPasswordField.getString())) {
			mistakeDescription = "Password and Verify Password are not matched!";
		}
		
		
		// Inform user.
		if (!mistakeDescription.equals("")){
			Alert alert = new Alert("Registration Error", mistakeDescription, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
			retVal = false;
		} else {
			// Every user value goes through UrlEncoder before it is joined with '&', so a '&' or
			// '=' typed in a field cannot split the body.
			String fields = "name=" + UrlEncoder.encode(nickNameField.getString()) + "&" + "username=" + UrlEncoder.encode(tmpAccountId) + "&" + 
			"email=" + UrlEncoder.encode(emailField.getString()) + "&" + "password=" + UrlEncoder.encode(passwordField.getString()) + "&" + "password2=" + UrlEncoder.encode(verifyPasswordField.getString());
			registrationData = fields + "&" + "language=0&id=0&gid=0&useractivation=1&option=com_registration&task=saveRegistration&userid=mobile";
			
			nickName = nickNameField.getString();
			accountId = tmpAccountId;
		}
		
		return retVal;
	}
	
        // An address is accepted if it contains an '@' and a '.', and the part
        // after the last '.' is at least two characters long.

private static boolean isValidEmail(String email) {
	if (email == null) return false;
	
	if ( email.indexOf("@")<0 ) {
		return false;
	}
	if ( email.indexOf(".")<0 ) {
		return false;
	}
	String ext= email.substring(1+email.lastIndexOf('.'), email.length());
  	if( (ext.length())<2 ){
  		return false;
  	}
  	return true;   	
}
	
	public final void commandAction(Command c, Displayable d) {
		// validateForm runs only for Send, so a failed check shows its alert and nothing is sent.
		if (c.equals(sendCommand) && validateForm()){
			try {
				Alert alert = new Alert("Send Registration", "Please wait while sending your registration!", null, AlertType.INFO);
				registrationTask = new RegistrationTask(registrationData, display, previousScreen, profileList, owner, alert);
				registrationTask.start();
				// 600000 ms keeps the wait alert up for ten minutes, long enough for the task to
				// finish and move the display elsewhere.
				alert.setTimeout(600000);
				display.setCurrent(alert);
			} catch (Exception e) { e.printStackTrace(); }
		}
	
		if (c.equals(backCommand)) {
			display.setCurrent(previousScreen);
		}
	}
}
