/*
 * Round-trips messages through MboxWriter and MboxInputStream, parses a MIME multipart message
 * with CompoundDoc, and reads an mbox from a stream that delivers one byte per read. All
 * conversions use ISO-8859-1, so each char maps to exactly one byte and back.
 */
package st.ata.mc.doc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import st.ata.util.Text;

public class DocTest {
    private static byte[] bytes(String s) {
        // ISO-8859-1 maps all 256 byte values to chars one to one, so binary data and 8-bit text
        // survive the trip through String.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 7-byte buffer makes every message arrive in many short reads, so line and separator
        // detection is exercised across read boundaries.
        byte[] b = new byte[7];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void mboxWrittenAndReadBackUnchanged() throws Exception {
        // The first message mixes CRLF and LF lines. It has a "From " line, lines already quoted
        // once and twice, and a partial "Fro" and a lone ">" at the end. The second has no final
        // newline.
        String[] msgs = {
            "Subject: one\r\n\r\nhello\r\nFrom the start of a line\r\n>From quoted\r\n>>From twice\nFro\n>\n",
            "Subject: two\n\nFrom here\nbye" };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MboxWriter w = new MboxWriter(out);
        long n = 0;
        for (int i = 0; i < msgs.length; i++) {
            n += w.newDoc(new ByteArrayInputStream(bytes(msgs[i])), new Text("joe@example.com"),
                new Text("Mon Jan  1 10:00:00 2024"));
        }
        w.close();
        // newDoc returns the bytes it wrote, so the sum must equal everything in the output.
        assertEquals(out.size(), n);
        String box = out.toString("ISO-8859-1");
        // The writer adds one ">" to each line matching ">*From ": "From the start" becomes ">From
        // the start" and ">>From twice" becomes ">>>From twice".
        assertTrue(box.contains("\r\n>From the start") && box.contains("\n>>>From twice") && box.contains("\n>From here"));

        MboxInputStream in = new MboxInputStream(new ByteArrayInputStream(out.toByteArray()));
        for (int i = 0; i < msgs.length; i++) {
            assertTrue(in.next());
            assertEquals("joe@example.com", in.sender);
            assertEquals("Mon Jan  1 10:00:00 2024", in.date);
            // Reading must undo the quoting exactly, so each message comes back byte for byte,
            // trailing newline included.
            assertEquals(msgs[i], readAll(in));
        }
        assertFalse(in.next());
    }

    @Test
    public void multipartWithQuotedPrintableAndAttachment() throws Exception {
        // The text part uses quoted-printable with a soft line break and escaped bytes, and the
        // attachment is base64; a preamble precedes the first boundary.
        String msg = "From: a@example.com\r\nSubject: parts\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"XX\"\r\n\r\npreamble\r\n"
            + "--XX\r\nContent-Type: text/plain; charset=iso-8859-1\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
            + "caf=E9 au l=\r\nait =3D 2\r\n"
            + "--XX\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=\"a.bin\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nAAECAwQ=\r\n--XX--\r\n";
        CompoundDoc cd = new CompoundDoc(new ByteArrayInputStream(bytes(msg)));
        assertEquals("parts", cd.getFirstHeader(new Text("Subject")));
        assertEquals(Doc.MT_MULTIPART, cd.getMType());
        DocStream parts = cd.getBodyParts();

        // Each body part is itself a CompoundDoc whose own body parts yield the decoded SimpleDoc.
        CompoundDoc text = (CompoundDoc) parts.nextDoc();
        SimpleDoc body = (SimpleDoc) text.getBodyParts().nextDoc();
        // The bytes read are decoded as UTF-8, so the quoted-printable Latin-1 byte must come out
        // converted to UTF-8. The soft break joins "l" and "ait", and the escaped "=" appears as
        // itself.
        String s = new String(readAll(body.getBody()).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        assertEquals("caf\u00e9 au lait = 2", s.trim());

        CompoundDoc att = (CompoundDoc) parts.nextDoc();
        assertEquals("a.bin", att.getFilename());
        assertEquals(Doc.DT_ATTACHMENT, att.getDispositionType());
        SimpleDoc data = (SimpleDoc) att.getBodyParts().nextDoc();
        // The base64 body must decode to exactly the five bytes listed.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, bytes(readAll(data.getBody())));

        // After the closing boundary the stream yields null.
        assertNull(parts.nextDoc());
        cd.close();
    }

    @Test
    public void mboxReadFromShortReadStream() throws Exception {
        byte[] box = bytes("From joe Mon\nSubject: a\n\nhello\nFrom ann Tue\nSubject: b\n\nbye\n");
        InputStream oneByte = new FilterInputStream(new ByteArrayInputStream(box)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every read at one byte, so the parser must cope with reads far shorter than
                // asked.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        MboxInputStream in = new MboxInputStream(oneByte);
        assertTrue(in.next());
        assertEquals("joe", in.sender);
        // The line end before the next separator belongs to the separator, so "hello" loses its
        // newline, while the last message keeps "bye\n" because nothing follows it.
        assertEquals("Subject: a\n\nhello", readAll(in));
        assertTrue(in.next());
        assertEquals("ann", in.sender);
        assertEquals("Subject: b\n\nbye\n", readAll(in));
        assertFalse(in.next());
    }
}
