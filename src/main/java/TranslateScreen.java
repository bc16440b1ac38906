/*
 * Shows a form for a text and its source and target languages. Translate runs a TranslateTask on a
 * new thread with the chosen indexes and with the ticker and result item; the task reports back
 * through showAlert and translationFinished, which clears the ticker. Back returns to the player
 * screen's contact list.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

// Translates a text through a TranslateTask.
public final class TranslateScreen implements CommandListener, ItemStateListener, TranslateListener {
	private static final String[] ALL_LANGUAGES = {"Arabic", "English", "French", "Spanish"};
	private static final String[] EUROPEAN_LANGUAGES = {"English", "French", "Spanish"};
	
	private Display display;
	private PlayerScreen player;
	private Form form;
	private TextField textField;
	private ChoiceGroup sourceGroup, targetGroup;
	private StringItem resultItem;
	private Ticker ticker;
	private Command translateCommand, cancelCommand, backCommand;
	private TranslateTask task;
	
	public TranslateScreen(Display parentDisplay, PlayerScreen parentPlayerScreen) {
		display = parentDisplay;
		player = parentPlayerScreen;
		
		form = new Form("Translate");
		textField = new TextField("Text:", "", 500, TextField.ANY);
		sourceGroup = new ChoiceGroup("From:", ChoiceGroup.POPUP, ALL_LANGUAGES, null);
		targetGroup = new ChoiceGroup("To:", ChoiceGroup.POPUP, ALL_LANGUAGES, null);
		resultItem = new StringItem("", "");
		ticker = new Ticker("");
		form.append(textField);
		form.append(sourceGroup);
		form.append(targetGroup);
		form.append(resultItem);
		form.setItemStateListener(this);
		
		translateCommand = new Command("Translate", Command.OK, 0);
		cancelCommand = new Command("Cancel", Command.STOP, 1);
		backCommand = new Command("Back", Command.BACK, 2);
		form.addCommand(translateCommand);
		form.addCommand(cancelCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}
	
	// French and Spanish translate only into the European languages.
	public final void itemStateChanged(Item item) {
		if (item == sourceGroup) {
			// Indexes 0 and 1 are Arabic and English; any later source narrows the targets, so
			// target indexes then point into the shorter list, where 0 means English.
			String[] targets = sourceGroup.getSelectedIndex() < 2 ? ALL_LANGUAGES : EUROPEAN_LANGUAGES;
			// The target list is rebuilt whenever the source changes, so an earlier target choice
			// is not kept.
			targetGroup.deleteAll();
			for (int i = 0; i < targets.length; i++) {
				targetGroup.append(targets[i], null);
			}
		}
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == translateCommand) {
			// Set before the task starts so the ticker handed to it is visible;
			// translationFinished removes it.
			form.setTicker(ticker);
			task = new TranslateTask(textField.getString(), ticker, resultItem,
					sourceGroup.getSelectedIndex(), targetGroup.getSelectedIndex(), this);
			// Each Translate starts another thread, and only the latest task is kept for Cancel.
			new Thread(task).start();
		} else if (c == cancelCommand) {
			if (task != null) {
				task.cancel();
			}
		} else if (c == backCommand) {
			display.setCurrent(player.screen);
		}
	}
	
	public final void showAlert(Alert alert) {
		// The alert returns to the form when dismissed.
		display.setCurrent(alert, form);
	}
	
	public final void translationFinished() {
		form.setTicker(null);
	}
}
