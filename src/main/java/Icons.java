import javax.microedition.lcdui.Image;

/**
 * Images of the client's screens and the default status message.
 */
public final class Icons {

    static String defaultStatus = "Available";

    /**
     * These load when the class is first used; an unreadable image leaves its field null.
     */
    static Image addIcon = load("/imgs/add.png");
    static Image profileIcon = load("/imgs/profile.png");
    static Image registerIcon = load("/imgs/register.png");
    static Image addProfileIcon = load("/imgs/add_profile.png");

    /**
     * Reads an image resource; null when it can't be read.
     */
    static Image load(String path) {
        // Any failure, including a missing resource, gives null instead of an exception.
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
