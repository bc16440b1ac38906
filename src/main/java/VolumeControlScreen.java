/*
 * Shows a ten-step Gauge for the PlayerScreen's volume and writes the chosen value back to its
 * settings on Set. Both Set and Cancel return to the player's screen. The gauge works in steps of
 * ten of the settings volume.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class VolumeControlScreen implements CommandListener {
	private Command 	setCommand, cancelCommand;
	private Form		volumeForm;
	private Gauge		volumeGauge;
	private Display		display;
	private PlayerScreen	player;
	
	public VolumeControlScreen(Display parentDisplay, PlayerScreen parentPlayerScreen) {
		display = parentDisplay;
		player = parentPlayerScreen;
		
		volumeForm = new Form("Volume control");
		// Integer division maps the stored volume to a step, so 55 starts the gauge at 5.
		volumeGauge = new Gauge("Set current volume", true, 10, player.settings.volume / 10);
		volumeForm.append(volumeGauge);
		
		setCommand = new Command("Set", Command.BACK, 0);
		cancelCommand = new Command("Cancel", Command.BACK, 1);
		volumeForm.addCommand(setCommand);
		volumeForm.addCommand(cancelCommand);
		volumeForm.setCommandListener(this);
		display.setCurrent(volumeForm);
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c.equals(setCommand)) {
			// Step 7 sets volume 70, while step 0 sets 1 rather than 0.
			player.settings.setVolume(volumeGauge.getValue() == 0?1:volumeGauge.getValue() * 10);
			display.setCurrent(player.screen);
		} else if (c.equals(cancelCommand)) {
			display.setCurrent(player.screen);
		}
	}

}
