/*
 * Wraps one VCardProperty and encodes values before storing them in it. String values lose
 * trailing blank parts, are joined with ';' after escaping semicolons, and are stored as UTF-8
 * bytes. The bytes pass through the property's base-64 or quoted-printable encoding when one is
 * set. mEncoded records whether an ENCODING parameter already exists, so the first non-ASCII
 * component switches the property to quoted-printable only once.
 */
package st.ata.mc.contact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collection;

import st.ata.io.Base64Encoder;
import st.ata.io.QPEncoder;
import st.ata.io.RFC2047Encoder;
import st.ata.mc.exim.vcf.VCardProperty;
import st.ata.util.AList;

/**
 * A single value of a contact field.
 */
public class FieldValue {
    /**
     * Carriage return, line feed and a space: the vCard line-folding sequence placed between
     * base-64 lines.
     */
    private static final String LINE_SEPARATOR = "\r\n ";
    private final VCardProperty mProp;
    private boolean mEncoded;

    FieldValue(VCardProperty prop) {
        mProp = prop;
        mEncoded = prop.getEncoding() != null;
    }

    public FieldValue() {
        mProp = new VCardProperty();
        mEncoded = false;
    }

    /**
     * get the components of a structured field. i.e, for N, n[0] => family
     * name, n[1] => given name
     */
    public String[] getValues() {
        return mProp.getValues();
    }

    /**
     * get the value of a regular field. i.e. email returns just the email
     * address
     */
    public String getValue() {
        return mProp.getValue();
    }

    public InputStream getAsStream() {
        return mProp.getAsStream();
    }

    public String[] getTypes() {
        Collection c = mProp.getAllTypes();
        return (String[]) c.toArray(new String[c.size()]);
    }

    public boolean containsType(String type) {
        return mProp.getAllTypes().contains(type);
    }

    public AList getOpaqueData() {
        return mProp.getOpaqueData();
    }

    /**
     * sets a simple value. i.e, no structured values
     */
    public void setValue(String val) {
        setValue(new String[] { val });
    }

    public void setValue(String val[]) {
        // For example, {"Doe", "A;B", ""} is pruned to {"Doe", "A;B"} and written as the bytes
        // Doe;A\;B.
        val = prune(val);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i < val.length; i++) {
            // Once mEncoded is true, the remaining components skip the ASCII test.
            if (!mEncoded && !asciiEncoder.canEncode(val[i])) {
                mEncoded = true;
                // non-ASCII values are stored quoted-printable
                mProp.setParam("ENCODING", "QUOTED-PRINTABLE", false);
            }
            escapeSemi(bos, val[i]);
            if (i < val.length - 1) {
                bos.write(';');
            }
        }
        // The encoding chosen above is applied here, so it has to be set before the bytes are
        // stored.
        setValue(bos.toByteArray());
    }

    public void setValue(byte[] val) {
        mProp.setValue(encValue(val));
    }

    // comments are stored RFC 2047 encoded
    public void addParam(String ptype, String ptypeval) {
        // An explicit ENCODING parameter keeps setValue from adding quoted-printable on its own.
        if (ptype.equals("ENCODING")) {
            mEncoded = true;
        }
        if (ptype.equals("X-WPMAIL-COMMENT")) {
            ptypeval = RFC2047Encoder.encode(ptypeval);
        }
        mProp.setParam(ptype, ptypeval, true);
    }

    VCardProperty getVCardProperty() {
        return mProp;
    }

    /**
     * Equality and hash follow the wrapped property, which is how ContactField.remove finds a
     * value in its list.
     */
    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(this.getClass())) {
            return false;
        } else {
            FieldValue fv = (FieldValue) obj;
            return mProp.equals(fv.mProp);
        }
    }

    public int hashCode() {
        return mProp.hashCode();
    }

    private byte[] encValue(byte[] val) {
        // Chooses the transform from the property's ENCODING. Base-64 output is folded with
        // LINE_SEPARATOR, quoted-printable output is stored as UTF-8 bytes, and anything else is
        // stored unchanged.
        if (mProp.getEncoding().equals("BASE-64")) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                Base64Encoder.encode(new ByteArrayInputStream(val), baos,
                        LINE_SEPARATOR);
            } catch (IOException e) {
            }
            return baos.toByteArray();
        } else if (mProp.getEncoding().equals("QUOTED-PRINTABLE")) {
            try {
                return QPEncoder.encode(val).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                return QPEncoder.encode(val).getBytes();
            }
        } else {
            return val;
        }
    }

    // drops trailing blank components
    private String[] prune(String[] s) {
        // Scans back from the end to the last component that is not blank, so all-blank input
        // gives an empty array. Elements have to be non-null because each is trimmed.
        int j = s.length - 1;
        for (; j >= 0; j--) {
            if (s[j].trim().length() > 0) {
                break;
            }
        }
        String[] ret = new String[j + 1];
        System.arraycopy(s, 0, ret, 0, j + 1);
        return ret;
    }

    private static void escapeSemi(ByteArrayOutputStream out, String s) {
        byte[] b;
        try {
            // In UTF-8 the byte 59 never occurs inside a multi-byte sequence, so comparing single
            // bytes finds only real semicolons.
            b = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            b = s.getBytes();
        }
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 59) { // semicolon, escape it with a backslash
                out.write('\\');
            }
            out.write(b[i]);
        }
    }

    static private final CharsetEncoder asciiEncoder = Charset.forName(
            "US-ASCII").newEncoder();
}
