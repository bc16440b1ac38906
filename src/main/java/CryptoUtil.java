/*
 * Computes an MD5 digest of the bytes given to the constructor and turns bytes into lowercase hex
 * or padded base64 text. The base64 alphabet here is also what Base64Decoder looks characters up
 * in.
 */
import java.security.MessageDigest;

/**
 * MD5 digest of a byte array, and the hex and base64 forms that SASL uses.
 */
public final class CryptoUtil {

    static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private final byte[] data;

    public CryptoUtil(byte[] data) {
        this.data = data;
    }

    /**
     * The MD5 digest of the data, 16 bytes.
     */
    public final byte[] digest() throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data, 0, data.length);
        byte[] out = new byte[16];
        md.digest(out, 0, out.length);
        return out;
    }

    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first, so byte 0xA5 gives "a5". Masking with 15 after the
            // shift also maps negative bytes into 0-15.
            sb.append("0123456789abcdef".charAt((bytes[i] >> 4) & 15)).append("0123456789abcdef".charAt(bytes[i] & 15));
        }
        return sb.toString();
    }

    public static String toBase64(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i += 3) {
            // Each group of three bytes forms a 24-bit number cut into four 6-bit indexes; missing
            // bytes count as zero and their places become '=', so {0x41, 0x42} gives "QUI=".
            int n = (bytes[i] & 0xFF) << 16;
            if (i + 1 < bytes.length) {
                n |= (bytes[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < bytes.length) {
                n |= bytes[i + 2] & 0xFF;
            }
            sb.append(BASE64.charAt(n >> 18)).append(BASE64.charAt((n >> 12) & 63));
            sb.append(i + 1 < bytes.length ? BASE64.charAt((n >> 6) & 63) : '=');
            sb.append(i + 2 < bytes.length ? BASE64.charAt(n & 63) : '=');
        }
        return sb.toString();
    }
}
