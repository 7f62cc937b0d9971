package st.ata.io;

/**
 * Quoted-printable encoding (RFC 2045). Every byte but printable ASCII other than "=" is written
 * as "=XX", line breaks in the data included; a space or tab is written as is unless it would end
 * a line. Lines are kept to 76 characters with soft line breaks ("=" CRLF).
 */
public class QPEncoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static final int MAX_LINE = 76;

    public static String encode(final byte[] b) {
        // The initial capacity allows one eighth extra for escapes and soft breaks.
        final StringBuffer sb = new StringBuffer(b.length + b.length / 8);
        int line = 0;
        for (int i = 0; i < b.length; i++) {
            final int c = b[i] & 0xff;
            final boolean last = i == b.length - 1;
            // Only a blank that is the last byte is escaped. A blank before a soft break is
            // written as is, because the "=" follows it.
            final boolean plain = (c >= 33 && c <= 126 && c != '=') || ((c == ' ' || c == '\t') && !last);
            final int w = plain ? 1 : 3;
            // keep room for the "=" of a soft break unless this is the last byte
            if (line + w > (last ? MAX_LINE : MAX_LINE - 1)) {
                sb.append("=\r\n");
                line = 0;
            }
            if (plain) {
                sb.append((char) c);
            } else {
                // A line feed, byte 10, is written as "=0A"; line breaks in the data are never
                // kept as they stand.
                sb.append('=').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
            line += w;
        }
        return sb.toString();
    }
}
