/*
 * Builds small binary .dbx stores in memory with the Dbx writer and imports them through ExImRun,
 * together with a contacts text file and account settings. folderList describes a folder tree
 * whose leaves name per-folder message files. Each message file holds records whose fields point
 * to bodies stored as linked chains of blocks.
 */
package st.ata.mc.exim.olex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.exim.ExImRun;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

public class OutlookExpressTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes .dbx files in the layout DBXReader reads: signature, item count, one index table. */
    public static class Dbx {
        /**
         * A fixed 64 KiB image that nothing grows, so all records and blocks of one file must fit
         * in it; allocation starts at 0x100, which keeps the header area free.
         */
        byte[] buf = new byte[0x10000];
        int end = 0x100;
        int count;
        final ByteArrayOutputStream index = new ByteArrayOutputStream();

        public Dbx(boolean folders) {
            // The four header words go at offsets 0 to 12, and only the second differs between a
            // folder list and a message file.
            int[] sig = { -32330289, folders ? 1869938118 : 1869938117, 298967910, -1073721702 };
            for (int i = 0; i < 4; i++)
                X.encodeInt(buf, i * 4, sig[i]);
        }

        /**
         * Bump allocator: returns the current end and moves it past n bytes, so regions are laid
         * out in call order and never reused.
         */
        int alloc(int n) {
            int p = end;
            end += n;
            return p;
        }

        /** One item: fields are {type, value}; a String value goes to the data area. */
        public void item(Object[][] fields) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] ptrs = new byte[fields.length * 4];
            // Each field becomes a 4-byte word with the type in the low byte and the value shifted
            // above it; a String or Long value is replaced by its offset in the data area. For
            // f(2, "Inbox") then f(3, "Inbox.dbx") the words are 0x002 and 0x603, because "Inbox"
            // plus its NUL takes six bytes.
            for (int i = 0; i < fields.length; i++) {
                int type = (Integer) fields[i][0];
                int val;
                if (fields[i][1] instanceof String) {
                    val = data.size();
                    data.writeBytes(((String) fields[i][1]).getBytes());
                    data.write(0);
                } else if (fields[i][1] instanceof Long) {
                    val = data.size();
                    byte[] l = new byte[8];
                    X.encodeLong(l, 0, (Long) fields[i][1]);
                    data.writeBytes(l);
                } else {
                    val = (Integer) fields[i][1];
                }
                X.encodeInt(ptrs, i * 4, val << 8 | type);
            }
            // Record layout: its own position, then the size of pointers plus data, then the field
            // count at byte 10, with pointer words from byte 12 and the data area after them.
            int size = ptrs.length + data.size();
            int pos = alloc(12 + size);
            X.encodeInt(buf, pos, pos);
            X.encodeInt(buf, pos + 4, size);
            buf[pos + 10] = (byte) fields.length;
            System.arraycopy(ptrs, 0, buf, pos + 12, ptrs.length);
            System.arraycopy(data.toByteArray(), 0, buf, pos + 12 + ptrs.length, data.size());
            byte[] entry = new byte[12];
            X.encodeInt(entry, 0, pos);
            index.writeBytes(entry);
            count++;
        }

        /** A message body in blocks of at most 20 bytes; returns the first block's position. */
        public int body(String text) {
            byte[] b = text.getBytes();
            int first = 0, prev = -1;
            // Each block has a 16-byte header with the chunk length as a short at byte 8 and the
            // next block's position at byte 12, which is filled in when the next block is
            // allocated; the last block keeps 0 from the zeroed buffer. The 81-byte first message
            // below gives four 20-byte blocks and one of a single byte. Empty text allocates
            // nothing and returns 0.
            for (int off = 0; off < b.length; off += 20) {
                int n = Math.min(20, b.length - off);
                int pos = alloc(16 + n);
                X.encodeShort(buf, pos + 8, n);
                System.arraycopy(b, off, buf, pos + 16, n);
                if (prev < 0)
                    first = pos;
                else
                    X.encodeInt(buf, prev + 12, pos);
                prev = pos;
            }
            return first;
        }

        public void write(File f) throws Exception {
            // The index table is allocated last, after all records, and holds the item count in
            // one byte at offset 17, so at most 255 items fit; the file is cut off at end.
            int table = alloc(24 + index.size());
            buf[table + 17] = (byte) count;
            System.arraycopy(index.toByteArray(), 0, buf, table + 24, index.size());
            X.encodeInt(buf, 0xc4, count);
            X.encodeInt(buf, 0xe4, table);
            Files.write(f.toPath(), Arrays.copyOf(buf, end));
        }
    }

    public static Object[] f(int type, Object value) {
        return new Object[] { type, value };
    }

    /**
     * The expected paths put each entry under the one whose 128 value equals its 129 value, and
     * only the two leaves name a message file in field 3. The fifth entry names no file and is
     * absent from the paths the main test expects.
     */
    public static Dbx folderList() {
        Dbx folders = new Dbx(true);
        folders.item(new Object[][] { f(128, 0), f(129, 0), f(2, "Outlook Express") });
        folders.item(new Object[][] { f(128, 1), f(129, 0), f(2, "Local Folders") });
        folders.item(new Object[][] { f(128, 2), f(129, 1), f(2, "Inbox"), f(3, "Inbox.dbx") });
        folders.item(new Object[][] { f(128, 3), f(129, 1), f(2, "Sent Items"), f(3, "Sent Items.dbx") });
        folders.item(new Object[][] { f(128, 4), f(129, 0), f(2, "imap.example.com") });
        return folders;
    }

    @Test
    public void dbxFoldersMessagesAndContactsAreRead() throws Exception {
        File dir = tmp.newFolder("Outlook Express");
        folderList().write(new File(dir, "Folders.dbx"));
        Dbx inbox = new Dbx(false);
        String m1 = "From: a@example.com\r\nSubject: first one, long enough for two blocks\r\n\r\nbody one\r\n";
        // The assertions below map these 129 values to marks: 0x80|0x20 to flagged, 0 to unread,
        // and 0x80 in the sent folder to sent. Field 132 holds the body's first block position.
        inbox.item(new Object[][] { f(128, 1), f(129, 0x80 | 0x20), f(132, inbox.body(m1)), f(8, "first one"),
                                    f(18, 116444736000000000L) });
        inbox.item(new Object[][] { f(128, 2), f(129, 0), f(132, inbox.body("Subject: second\r\n\r\nbody two\r\n")) });
        inbox.write(new File(dir, "Inbox.dbx"));
        Dbx sent = new Dbx(false);
        sent.item(new Object[][] { f(128, 1), f(129, 0x80), f(132, sent.body("Subject: sent\r\n\r\nbody\r\n")) });
        sent.write(new File(dir, "Sent Items.dbx"));
        // Contacts are blank-line-separated blocks of key: value lines, and repeated keys list
        // several addresses or members; the two blocks become the last two items.
        Files.writeString(new File(dir, OutlookExpressContactsWrapper.CONTACTS_FILE).toPath(),
            "display-name: Jane Doe\ngiven-name: Jane\nsurname: Doe\nemail-address: jane@example.com\n"
            + "email-addresses: jane@example.com\nemail-addresses: jd@work.example.com\n\n"
            + "display-name: Team\ndistribution-list: jane@example.com\ndistribution-list: rick@example.com\n");

        AList acct = new HashtableAList();
        acct.putString("type", "account");
        acct.putString("pop-server", "pop.example.com");
        AList smtp = new HashtableAList();
        smtp.putString("type", "smtp-server");
        smtp.putString("name", "smtp.example.com");
        AList p = new HashtableAList();
        p.putString("olex-directory", dir.getPath());
        p.putAListArray("accounts", new AList[] { acct, smtp });
        ExImRun run = ExImRun.run("outlookexpress", p);

        assertEquals("pop.example.com", run.accounts[0].hostname);
        assertEquals("smtp.example.com", run.smtpServers[0].name);
        assertEquals("Outlook Express:0 Outlook Express/Local Folders:0 Outlook Express/Local Folders/Inbox:0 "
            + "Outlook Express/Local Folders/Sent Items:3 contact:8", run.folderPaths());
        assertEquals(5, run.items.size());
        // The first message must come back byte for byte, so the five blocks are joined in chain
        // order.
        assertEquals(m1, run.texts.get(0));
        assertArrayEquals(new String[] { "flagged" }, run.items.get(0).marks);
        assertTrue(run.texts.get(1).contains("body two"));
        assertArrayEquals(new String[] { "unread" }, run.items.get(1).marks);
        assertEquals("Outlook Express/Local Folders/Sent Items", run.itemFolder(2));
        assertArrayEquals(new String[] { "sent" }, run.items.get(2).marks);
        assertTrue(run.texts.get(3), run.texts.get(3).contains("jd@work.example.com"));
        assertTrue(run.texts.get(4), run.texts.get(4).contains("rick@example.com"));
    }

    @Test
    public void unknownDbxIsReported() throws Exception {
        File dir = tmp.newFolder("oe");
        folderList().write(new File(dir, "Folders.dbx"));
        // A message file without a valid layout yields no items and a problem starting "Unable to
        // read dbx"; Sent Items.dbx is not written in this test.
        Files.writeString(new File(dir, "Inbox.dbx").toPath(), "not a dbx file at all");
        AList p = new HashtableAList();
        p.putString("olex-directory", dir.getPath());
        ExImRun run = ExImRun.run("outlookexpress", p);
        assertEquals(0, run.items.size());
        assertTrue(run.problems.toString(), run.problems.stream().anyMatch(s -> s.startsWith("Unable to read dbx")));
    }
}
