import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One XML element read from an XMPP stream, with its attributes, text and child elements.
 */
public final class XmlNode {

    private String name = "";
    private String text = "";
    private Hashtable attributes = new Hashtable();
    public Vector children = new Vector();

    private String before;
    private int beforePos;
    private InputStream input;

    /**
     * Reads the next element, byte by byte and never past its end. Text read earlier that comes
     * before the stream is given first. The XML prolog, white space, comments, end tags and the
     * opening stream tag each give a node named "". The end of the stream is an IOException.
     */
    public final void parse(String before, InputStream input) throws IOException {
        this.before = before;
        this.beforePos = 0;
        this.input = input;
        name = "";
        text = "";
        attributes = new Hashtable();
        // Everything is reset, so a reused node holds nothing from the previous element.
        children = new Vector();
        // Any character before '<', such as white space, gives an empty node and consumes only
        // that character.
        if (readChar() != '<') {
            return;
        }
        String tag = readTag();
        // The stream tag stays open for the whole session, so it is not read as an element.
        if (tag.startsWith("?") || tag.startsWith("!") || tag.startsWith("/") || tag.startsWith("stream:stream")) {
            return;
        }
        readElement(this, tag);
    }

    private void readElement(XmlNode node, String tag) throws IOException {
        boolean empty = tag.endsWith("/");
        if (empty) {
            tag = tag.substring(0, tag.length() - 1);
        }
        int i = 0;
        // The element name ends at the first space or control character.
        while (i < tag.length() && tag.charAt(i) > ' ') {
            i++;
        }
        node.name = tag.substring(0, i);
        int eq;
        while ((eq = tag.indexOf('=', i)) != -1) {
            int start = eq + 1;
            // The value starts at the first quote after '='; the key is the text from i to '=',
            // trimmed.
            while (tag.charAt(start) != '"' && tag.charAt(start) != '\'') {
                start++;
            }
            // The value ends at the next quote of the same kind, so a value in "..." may contain
            // '.
            int end = tag.indexOf(tag.charAt(start), start + 1);
            node.attributes.put(tag.substring(i, eq).trim(), TextUtil.decodeHtml(tag.substring(start + 1, end)));
            i = end + 1;
        }
        if (empty) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        int c;
        while (true) {
            if ((c = readChar()) != '<') {
                sb.append((char) c);
                continue;
            }
            String child = readTag();
            // Any end tag closes this element; its name is not checked.
            if (child.startsWith("/")) {
                break;
            }
            // Comments and processing instructions inside an element are skipped.
            if (!child.startsWith("?") && !child.startsWith("!")) {
                XmlNode childNode = new XmlNode();
                readElement(childNode, child);
                node.children.addElement(childNode);
            }
        }
        // Text from between all children is joined into one string.
        node.text = TextUtil.decodeHtml(sb.toString());
    }

    /** Reads a tag after its '<' up to its '>', which may stand inside quoted values. */
    private String readTag() throws IOException {
        StringBuffer sb = new StringBuffer();
        int quote = 0;
        int c;
        // A '>' inside a quoted value does not end the tag.
        while ((c = readChar()) != '>' || quote != 0) {
            if (c == '"' || c == '\'') {
                // A quote of the other kind inside a value does not close it.
                quote = quote == 0 ? c : (quote == c ? 0 : quote);
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** Reads one character: from the text given first, then UTF-8 from the stream. */
    private int readChar() throws IOException {
        // The earlier text is used first, one char at a time, without UTF-8 decoding.
        if (beforePos < before.length()) {
            return before.charAt(beforePos++);
        }
        int c = readByte();
        // Three bytes: E2 82 AC gives 0x20AC.
        if (c >= 0xE0) {
            return ((c & 0x0F) << 12) | ((readByte() & 0x3F) << 6) | (readByte() & 0x3F);
        }
        if (c >= 0xC0) {
            // Two bytes: C3 A9 gives 0xE9.
            return ((c & 0x1F) << 6) | (readByte() & 0x3F);
        }
        return c;
    }

    private int readByte() throws IOException {
        int c = input.read();
        // Turning -1 into an exception keeps the read loops from running forever at the end of the
        // stream.
        if (c == -1) {
            throw new IOException("End of stream");
        }
        return c;
    }

    public final String getName() {
        return name;
    }

    public final String getText() {
        return text;
    }

    /** The attribute's value, "" when absent. */
    public final String getAttribute(String key) {
        String value = (String) attributes.get(key);
        return value == null ? "" : value;
    }

    /** The first child of that name, an empty node when there is none. */
    public final XmlNode getChild(String childName) {
        for (int i = 0; i < children.size(); i++) {
            XmlNode child = (XmlNode) children.elementAt(i);
            if (child.name.equals(childName)) {
                return child;
            }
        }
        // Returns a new empty node, not null, so getChildText and chained calls need no check.
        return new XmlNode();
    }

    public final String getChildText(String childName) {
        return getChild(childName).text;
    }

    /** True when a child's text equals the given text. */
    public final boolean containsValue(String value) {
        for (int i = 0; i < children.size(); i++) {
            if (((XmlNode) children.elementAt(i)).text.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
