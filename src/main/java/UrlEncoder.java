import java.io.UnsupportedEncodingException;

/**
 * application/x-www-form-urlencoded encoding.
 */
public final class UrlEncoder {

    /**
     * Encodes the UTF-8 bytes of the text: letters, digits and "-_.*" stay, a space becomes '+',
     * every other byte becomes %XX.
     */
    public static String encode(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Without UTF-8, the platform's default encoding is used.
            bytes = text.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xFF makes bytes 128–255 positive, so b >> 4 stays within 0–15. For example,
            // "é" gives "%C3%A9".
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) != -1) {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }
}
