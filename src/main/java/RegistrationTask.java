/*
 * Posts registration form data to a web server on its own thread and reports the outcome with an
 * alert. The reply is read in full, and both success and failure are turned into an IOException
 * whose message is the text to show. The single catch block dismisses the progress alert and tells
 * the two cases apart by comparing that message with the success text. On success it shows an info
 * alert, marks the owner screen as having an account, saves that and replaces the first entry of
 * the profile list.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class RegistrationTask extends Thread {

    /**
     * Form body that is already encoded; it is sent exactly as given.
     */
    private String postData;
    private Display display;
    private ProfileListScreen owner;
    private Displayable previousScreen;
    private Alert progressAlert;
    private List profileList;

    public RegistrationTask(String postData, Display display, Displayable previousScreen, List profileList,
            ProfileListScreen owner, Alert progressAlert) {
        this.postData = postData;
        this.display = display;
        this.previousScreen = previousScreen;
        this.profileList = profileList;
        this.owner = owner;
        this.progressAlert = progressAlert;
    }

    public final void run() {
        HttpConnection conn = null;
        InputStream is = null;
        OutputStream os = null;

        String postUrl = "https://www.messenger.example/index.php?option=com_registration&task=register";

        String reply = "";
        final String successMsg = "Registration is successfully completed!";
        try {
            conn = (HttpConnection) Connector.open(postUrl);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The header and the body written below both come from getBytes() with the platform
            // default encoding, so the length matches the bytes sent.
            conn.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));

            os = conn.openOutputStream();
            os.write(postData.getBytes());
            os.flush();

            int rc;
            if ((rc = conn.getResponseCode()) != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + rc);
            }


            is = conn.openInputStream();

            int ch;
            conn.getType();

            // Each byte becomes one char, so only single-byte text comes through unchanged.
            while ((ch = is.read()) != -1) {
                reply = reply + (char) ch;
            }
            System.out.println(reply);

            // Both success and failure leave through an IOException carrying the message to show
            if (reply.indexOf("Registration Complete") != -1)
            {
                throw new IOException(successMsg);
            }

            int scriptEnd, period;

            // A failure reply is expected to hold a script; the message is taken from just after
            // the first quote up to the first period inside it. Any other reply is reported as an
            // unexpected one.
            if ((scriptEnd = reply.indexOf("</script>")) != -1) {
                // Example: for the reply <script>alert('Name taken.');</script>, the +8 skips the
                // eight characters of <script> and leaves alert('Name taken.');, and the next
                // substring runs from after the first quote to the period, giving Name taken.
                reply = reply.substring(reply.indexOf("<script>") + 8, scriptEnd);

                if ((period = reply.indexOf(".")) != -1) {

                    reply = reply.substring(reply.indexOf("'") + 1, period);
                    throw new IOException(reply);
                }
            }
            throw new IOException("Unexpected reply from the registration server");


        } catch (IOException exp) {
            Displayable currentScreen = this.display.getCurrent();


            // A one-millisecond timeout lets the progress alert close, and the short sleep gives
            // the display time to move on, so the screen read again afterwards is the one beneath
            // the alert.
            progressAlert.setTimeout(1);

            try {
                Thread.sleep(100);
                currentScreen = this.display.getCurrent();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // Matches only the exact success text thrown above; every other message, network
            // errors included, is shown as a failure.
            if (successMsg.equals(exp.getMessage())) {
                Alert successAlert = new Alert("Regesteraion Success", exp.getMessage(), null, AlertType.INFO);
                successAlert.setTimeout(2000);
                this.display.setCurrent(successAlert, previousScreen);


                owner.hasAccount = true;
                owner.saveHasAccount();

                // Removes entry 0 and inserts the add-profile entry in its place, which requires
                // the list to hold at least one entry.
                profileList.delete(0);
                profileList.insert(0, "Add new profile...", Icons.addProfileIcon);


            } else {
                this.display.setCurrent(currentScreen);
                // The display returns to the screen set just before once the error alert is
                // dismissed.
                this.display.setCurrent(new Alert("Regesteraion Failure", exp.getMessage(), null, AlertType.ERROR));

            }

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
