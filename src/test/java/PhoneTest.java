import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode, once a test JVM, and presses its commands. */
public abstract class PhoneTest {
    static Display display;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // All test classes share one JVM and one MIDlet, so only the first class to run starts it.
        if (WeBuzzTalk.instance == null) {
            // With the system class loader, the MIDlet's classes are the ones the tests load, so
            // statics such as WeBuzzTalk.instance are shared.
            Headless.main(new String[] {"--usesystemclassloader", "WeBuzzTalk"});
        }
        display = Display.getDisplay(WeBuzzTalk.instance);
    }

    /** Waits up to 20 s for a screen with that title, and gives it. */
    static Displayable waitFor(String title) throws InterruptedException {
        // 200 polls, 100 ms apart, make the 20 s limit.
        for (int i = 0; i < 200; i++) {
            Displayable d = display.getCurrent();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(100);
        }
        fail("no screen '" + title + "', but '" + display.getCurrent().getTitle() + "'");
        return null;
    }

    /** The screen's command listener, which MIDP keeps to itself. */
    static CommandListener listener(Displayable d) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        return (CommandListener) listener.invoke(d);
    }

    /** Presses the command of the current screen that has that label. */
    static void press(String label) throws Exception {
        Displayable d = display.getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // The first command whose label matches exactly, case included, is the one pressed.
        for (Object c : (Vector) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                // The listener runs on the test thread, so its effects can be checked as soon as
                // this returns.
                listener(d).commandAction((Command) c, d);
                return;
            }
        }
        fail("no command '" + label + "' on '" + d.getTitle() + "'");
    }

    /** Selects a row of the current list, as the select key does. */
    static void select(int index) throws Exception {
        List list = (List) display.getCurrent();
        // setSelectedIndex does not call the listener, so SELECT_COMMAND is delivered by hand, as
        // an implicit list would.
        list.setSelectedIndex(index, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }
}
