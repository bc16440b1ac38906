/*
 * Holds one account's settings as public fields and converts them to and from a byte record.
 * toBytes writes a fixed sequence of UTF strings and ints followed by zero padding, and fromBytes
 * reads the same sequence back in the same order, so the two methods must always change together.
 * The colors and id are not part of the record. The getters map stored values to what callers use:
 * a null status becomes empty, a reconnect delay of 0 or less becomes 10, a presence code becomes
 * a short text, and setVolume turns 0 into 100.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** 
 * Settings of one account and their serialized form.
 */
public final class AccountSettings {

    /**
     * Neither color is written to the record, so both keep their current values through fromBytes.
     */
    public int onlineColor = 0x00DD00;
    public int errorColor = 0xFF0000;
    public String userName = "";
    public String host = "messenger.example";
    public String userAddress = "@messenger.example";
    public String password = "";
    public String resource = "";
    public String description = "";
    public String statusText = "";
    public String groupName = "";
    public String note = "";
    public String alias = "";
    public String status = Icons.defaultStatus;
    public int proxyType = 0;
    public int launchAtStart = 0;
    public int port = 5222;
    public int ssl = 0;
    /** Presence type, see getPresenceText(). */
    public int presence = 0;
    public int visible = 1;
    /**
     * Not written to the record, so fromBytes leaves it as it was; within this class only toString
     * reads it.
     */
    public int id = 0;
    private int retries = 0;
    public int compression = 0;
    public int encryption = 0;
    private int keepAliveSeconds = 0;
    public int autoLogin = 0;
    public int autoConnect = 1;
    public int loadCount = 0;
    public int stored = 0;
    /** Seconds to wait before reconnecting; values of 0 or less mean 10. */
    private int reconnectDelay = 10;
    /** Volume of the sounds played, 0 to 100 (default is 100) */
    public int volume = 100;
    public int sortOrder = 1;
    private int lastUpdated = 0;
    /** MSN and Yahoo gateways: 1 registers with the gateway at login. */
    public int msnEnabled = 0;
    public String msnUser = "";
    public String msnPassword = "";
    public int yahooEnabled = 0;
    public String yahooUser = "";
    public String yahooPassword = "";

    /**
     * Copies the nickname into userName and the account id into userAddress; every other field
     * keeps its default.
     */
    public AccountSettings(final RegistrationScreen registrationScreen) {
        this.userName = registrationScreen.nickName;
        this.userAddress = registrationScreen.accountId;
    }

    public AccountSettings() {
    }

    /**
     * Generate a serialized opaque blob.
     */
    public final byte[] toBytes() {
        // Strings are written with writeUTF, a two-byte length followed by modified UTF-8, so a
        // null string field throws and ends in the catch below.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // The order of these writes is the record layout, and fromBytes reads fields in
            // exactly this order; inserting, removing or reordering a write needs the same change
            // there, and records written before the change would be misread.
            dos.writeUTF(userName);
            dos.writeUTF(host);
            dos.writeUTF(userAddress);
            dos.writeUTF(password);
            dos.writeUTF(status);

            dos.writeInt(proxyType);
            dos.writeInt(launchAtStart);
            dos.writeInt(port);

            dos.writeInt(ssl);
            dos.writeInt(presence);
            dos.writeInt(visible);
            dos.writeInt(retries);
            dos.writeInt(keepAliveSeconds);
            dos.writeInt(autoLogin);
            dos.writeInt(autoConnect);
            dos.writeInt(stored);
            dos.writeInt(reconnectDelay);
            dos.writeInt(volume);
            dos.writeInt(sortOrder);
            dos.writeInt(lastUpdated);
            dos.writeUTF(this.resource);
            dos.writeUTF(description);
            dos.writeInt(encryption);
            dos.writeUTF(statusText);
            dos.writeUTF(groupName);
            dos.writeInt(compression);
            dos.writeUTF(note);
            dos.writeUTF(alias);
            dos.writeInt(loadCount);
            dos.writeInt(msnEnabled);
            dos.writeUTF(msnUser);
            dos.writeUTF(msnPassword);
            dos.writeInt(yahooEnabled);
            dos.writeUTF(yahooUser);
            dos.writeUTF(yahooPassword);

            // Padding: one zero int for each byte the record is short of 255.
            dos.flush();
            // Each pass writes four bytes while the bound counts one. For example, a 200-byte
            // record gets 55 ints and ends at 420 bytes, and a record of 255 bytes or more gets
            // none.
            for (int i = bos.size(); i < 255; ++i) {
                dos.writeInt(0);
            }

            dos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure callers get an empty array, not null.
            return new byte[0];
        }
    }

    /**
     * Parse and save the given payload as the definition of this object.
     */
    public final boolean fromBytes(byte[] payload) {

        try {
            // Each read must mirror the matching write in toBytes. A payload that ends early
            // throws EOFException, caught below; fields read before that point keep their new
            // values and the rest keep their old ones.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(payload));
            userName = dis.readUTF();
            host = dis.readUTF();
            userAddress = dis.readUTF();
            password = dis.readUTF();
            status = dis.readUTF();

            proxyType = dis.readInt();
            launchAtStart = dis.readInt();
            port = dis.readInt();

            ssl = dis.readInt();
            presence = dis.readInt();
            visible = dis.readInt();
            retries = dis.readInt();
            keepAliveSeconds = dis.readInt();
            autoLogin = dis.readInt();
            autoConnect = dis.readInt();
            stored = dis.readInt();
            reconnectDelay = dis.readInt();
            // Goes through setVolume, so a stored 0 comes back as 100.
            setVolume(dis.readInt());
            sortOrder = dis.readInt();
            lastUpdated = dis.readInt();
            resource = dis.readUTF();
            description = dis.readUTF();
            encryption = dis.readInt();
            statusText = dis.readUTF();
            groupName = dis.readUTF();
            compression = dis.readInt();
            note = dis.readUTF();
            alias = dis.readUTF();
            // Trailing padding after the last field is never read.
            loadCount = dis.readInt();
            msnEnabled = dis.readInt();
            msnUser = dis.readUTF();
            msnPassword = dis.readUTF();
            yahooEnabled = dis.readInt();
            yahooUser = dis.readUTF();
            yahooPassword = dis.readUTF();
            dis.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; true means every field was read.
        return false;
    }

    /**
     * Get the status of the account
     *
     * @return String
     */
    public final String getStatus() {
        // status is public and can be assigned null; callers of this getter get "" instead, while
        // toString prints the field as it is.
        if (this.status == null) {
            return "";
        }
        return this.status;
    }

    /**
     * Get descriptive string.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("name = ").append(userName).append(", host = ").append(host).append(", user = ").append(userAddress);
        sb.append(", ").append("status = ").append(status).append(", id = ").append(id);
        return sb.toString();
    }

    /**
     * Get the presence as text
     * @return String
     */
    public final String getPresenceText() {
        // Any code other than 1, 2 or 3, including 0, gives an empty string.
        switch (presence) {
            case 0:
                return "";
            case 1:
                return "away";
            case 2:
                return "xa";
            case 3:
                return "dnd";
            default:
                return "";
        }
    }

    /**
     * Get the delay in seconds after which to attempt a reconnect after a disconnection.
     */
    public final int getReconnectDelay() {
        // Example: a stored 0 or -5 gives 10, while a stored 30 gives 30.
        if (reconnectDelay <= 0) {
            return 10;
        }
        return reconnectDelay;
    }

    /**
     * Set the volume of the sounds played; 0 means 100.
     */
    public final void setVolume(int num) {
        // Only 0 is replaced; negative values and values over 100 are stored as given.
        if (num == 0) {
            num = 100;
        }
        volume = num;
    }
}
