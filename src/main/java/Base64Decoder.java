import java.io.ByteArrayOutputStream;

/**
 * Decodes base64; characters outside its alphabet, such as white space and padding, are skipped.
 */
public final class Base64Decoder {

    public static byte[] decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            int v = CryptoUtil.BASE64.indexOf(data[i]);
            if (v == -1) {
                continue;
            }
            bits = (bits << 6) | v;
            count += 6;
            // A byte is written once 8 bits are held; any 2 or 4 bits left after the last
            // character are dropped.
            if (count >= 8) {
                count -= 8;
                out.write((bits >> count) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
