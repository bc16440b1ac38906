/**
 * Text helpers.
 */
public final class TextUtil {

    /**
     * Turns the character references of HTML and XML text (amp, lt, gt, quot, apos and numeric
     * ones) into their characters; others stay as they are.
     */
    public static String decodeHtml(String text) {
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int amp;
        // Text between references is copied unchanged; each '&' either starts a recognized
        // reference ended by the next ';' or is kept as a plain '&'.
        while ((amp = text.indexOf('&', pos)) != -1) {
            sb.append(text.substring(pos, amp));
            int semi = text.indexOf(';', amp);
            String ref = semi == -1 ? "" : text.substring(amp + 1, semi);
            String ch = null;
            if (ref.equals("amp")) {
                ch = "&";
            } else if (ref.equals("lt")) {
                ch = "<";
            } else if (ref.equals("gt")) {
                ch = ">";
            } else if (ref.equals("quot")) {
                ch = "\"";
            } else if (ref.equals("apos")) {
                ch = "'";
            } else if (ref.startsWith("#")) {
                try {
                    ch = String.valueOf((char) (ref.startsWith("#x") || ref.startsWith("#X")
                            ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1))));
                } catch (NumberFormatException e) {
                    ch = null;
                }
            }
            // Unrecognized: the '&' is kept and scanning resumes just after it, so "a & b;" stays
            // as it is, because the ref " b" matches nothing.
            if (ch == null) {
                sb.append('&');
                pos = amp + 1;
            } else {
                sb.append(ch);
                pos = semi + 1;
            }
        }
        sb.append(text.substring(pos));
        return sb.toString();
    }
}
