/*
 * Starts the MIDlet by publishing itself in a static field and building the profile list on its
 * display; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The Talkline MIDlet: starts with the profile list.
 */
public final class WeBuzzTalk extends MIDlet {

    public static WeBuzzTalk instance;

    protected void startApp() {
        instance = this;
        new ProfileListScreen(Display.getDisplay(this), true);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}
