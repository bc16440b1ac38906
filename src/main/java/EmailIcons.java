import javax.microedition.lcdui.Image;

/**
 * Image of the e-mail notice, set for the gateway that sent the notice.
 */
public final class EmailIcons {
    /**
     * Shared by every EmailNotice; it is null until assigned.
     */
    static Image emailIcon;
}
