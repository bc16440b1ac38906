/**
 * Sends a status stanza to the server.
 */
public interface StatusSender {
    /**
     * msg is the full stanza text.
     */
    void send(String msg);
}
