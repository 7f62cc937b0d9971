package st.ata.io;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a string as one RFC 2047 encoded word ("=?UTF-8?Q?...?=") when it holds anything but
 * printable ASCII, or text that would read as an encoded word; otherwise returns it unchanged.
 * ISOParser.parse decodes it.
 */
public class RFC2047Encoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String encode(final String s) {
        if (s == null || !needsEncoding(s)) {
            return s;
        }
        final byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // Room for each byte to double, plus the 12 characters of "=?UTF-8?Q?" and "?=".
        final StringBuffer sb = new StringBuffer(b.length * 2 + 12);
        sb.append("=?UTF-8?Q?");
        for (int i = 0; i < b.length; i++) {
            final int c = b[i] & 0xff;
            // Space becomes "_", as the Q encoding allows, which is why "_" itself is escaped
            // below.
            if (c == ' ') {
                sb.append('_');
            } else if (c > ' ' && c < 127 && c != '=' && c != '?' && c != '_' && c != '"' && c != '\\') {
                sb.append((char) c);
            } else {
                sb.append('=').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return sb.append("?=").toString();
    }

    private static boolean needsEncoding(final String s) {
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // Any char outside printable ASCII, including any non-ASCII char, makes the whole
            // string encoded.
            if (c < ' ' || c > '~') {
                return true;
            }
        }
        // Text holding "=?" is encoded so that a decoder cannot take it for an encoded word.
        return s.indexOf("=?") >= 0;
    }
}
