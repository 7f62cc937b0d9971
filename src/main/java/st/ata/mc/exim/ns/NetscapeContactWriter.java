/*
 * Turns one parsed address-book record into a contact document written to a stream. writeContact
 * picks the field mapping from the record's type. Type "80" becomes a card with name, addresses,
 * phones, note, title, organization, birthday, e-mail, web and nickname values, and type "81"
 * becomes a distribution list with nickname, description and members. Any other type gets none of
 * these values. The builder's contact is then passed to SaveContactImporter.writeDoc, and
 * normalizeMulti with the two fromHex helpers unescapes the Notes field only.
 */
package st.ata.mc.exim.ns;

import java.io.IOException;
import java.io.OutputStream;

import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.exim.SaveContactImporter;

class NetscapeContactWriter
{
    /**
     * Reads values by field name from rec and writes one contact to out, which the caller owns and
     * reads back. Fields that the code null-checks are replaced by empty strings, and all other
     * values are passed to the builder exactly as getValue returns them.
     */
    public static void writeContact(OutputStream out, MABParser.Record rec)
            throws IOException
    {

        ContactBuilder builder = new ContactBuilder();

        if (rec.getType().equals("80"))
        {
            // card type

            builder.setVal("X-WPMAIL-CONTACTTYPE", null, null, new String[]{"CARD"});

            builder.setName(rec.getValue("LastName"), rec.getValue("FirstName"), null, null, null);

            builder.setVal("FN", new String[]{}, null, new String[]{rec.getValue("DisplayName")});

            // The two street lines are joined with a single space, so a missing second line leaves
            // a trailing space before normalize runs: "A" and null give "A ".
            String h = rec.getValue("HomeAddress");
            h = (h == null) ? "" : h;
            String h2 = rec.getValue("HomeAddress2");
            h2 = (h2 == null) ? "" : h2;
            String ext = h + " " + h2;
            builder.setAddress(new String[]{"HOME", "QUOTED-PRINTABLE"}, null, null, ContactBuilder.normalize(ext),
                               rec.getValue("HomeCity"), rec.getValue("HomeState"), rec.getValue("HomeZipCode"), rec.getValue("HomeCountry"));
            // The work address reuses h, h2 and ext and follows the same joining rule as the home
            // address.
            h = rec.getValue("WorkAddress");
            h = (h == null) ? "" : h;
            h2 = rec.getValue("WorkAddress2");
            h2 = (h2 == null) ? "" : h2;
            ext = h + " " + h2;
            builder.setAddress(new String[]{"WORK", "QUOTED-PRINTABLE"}, null, null, ContactBuilder.normalize(ext),
                               rec.getValue("WorkCity"), rec.getValue("WorkState"), rec.getValue("WorkZipCode"), rec.getValue("WorkCountry"));

            builder.setVal("TEL", new String[]{"WORK"}, null, new String[]{rec.getValue("WorkPhone")});
            builder.setVal("TEL", new String[]{"HOME"}, null, new String[]{rec.getValue("HomePhone")});
            builder.setVal("TEL", new String[]{"FAX"}, null, new String[]{rec.getValue("FaxNumber")});
            builder.setVal("TEL", new String[]{"PAGER"}, null, new String[]{rec.getValue("PagerNumber")});
            builder.setVal("TEL", new String[]{"CELL"}, null, new String[]{rec.getValue("CellularNumber")});

            // Each custom field and Notes is trimmed, and null becomes empty, so blank entries can
            // be skipped when the note is assembled below.
            String c1 = rec.getValue("Custom1");
            c1 = (c1 == null) ? "" : c1.trim();
            String c2 = rec.getValue("Custom2");
            c2 = (c2 == null) ? "" : c2.trim();
            String c3 = rec.getValue("Custom3");
            c3 = (c3 == null) ? "" : c3.trim();
            String c4 = rec.getValue("Custom4");
            c4 = (c4 == null) ? "" : c4.trim();
            String notes = rec.getValue("Notes");
            notes = (notes == null) ? "" : notes.trim();
            // Only Notes is unescaped; the four custom fields are kept as stored.
            notes = normalizeMulti(notes);

            // Custom1 always starts the note, even when it is empty, and each later non-empty part
            // is appended after a newline and a space. With c1 empty, c2 "x" and notes "y", n
            // becomes "\n x\n y".
            String n = c1;
            if (c2.length() > 0)
            { n += "\n " + c2; }
            if (c3.length() > 0)
            { n += "\n " + c3; }
            if (c4.length() > 0)
            { n += "\n " + c4; }
            if (notes.length() > 0)
            { n += "\n " + notes; }

            builder.setVal("NOTE", new String[]{"QUOTED-PRINTABLE"}, null, new String[]{n});

            builder.setVal("TITLE", new String[]{}, null, new String[]{rec.getValue("JobTitle")});

            String company = rec.getValue("Company");
            company = (company == null) ? "" : company;
            String dept = rec.getValue("Department");
            dept = (dept == null) ? "" : dept;
            // ORG gets two components, company then department, each an empty string rather than
            // null.
            builder.setVal("ORG", new String[]{}, null, new String[]{company, dept});

            String year = rec.getValue("BirthYear");
            String month = rec.getValue("BirthMonth");
            String date = rec.getValue("BirthDay");
            // BDAY is set only when all three parts are present. They are joined with hyphens
            // exactly as stored, with no padding or validation.
            if (year != null && month != null && date != null)
            {
                String bday = year + "-" + month + "-" + date;
                builder.setVal("BDAY", new String[]{}, null, new String[]{bday});                
            }

            builder.setVal("EMAIL", new String[]{"PREF"}, null, new String[]{rec.getValue("PrimaryEmail")});
            builder.setVal("EMAIL", new String[]{}, null, new String[]{rec.getValue("SecondEmail")});

            String url1 = rec.getValue("WebPage1");
            String url2 = rec.getValue("WebPage2");
            // Both web pages go into a single value with two components, either of which may be
            // null.
            builder.setVal("X-WPMAIL-WEB", new String[]{}, null, new String[]{url1, url2});

            builder.setVal("NICKNAME", new String[]{}, null, new String[] {rec.getValue("NickName")});
        }
        else if (rec.getType().equals("81"))
        {
            // list type
            builder.setVal("X-WPMAIL-CONTACTTYPE", null, null, new String[]{"LIST"});
            // The list nickname and the list name become two components of one NICKNAME value.
            builder.setVal("NICKNAME", null, null, new String[] {rec.getValue("ListNickName"), rec.getValue("ListName")});
            builder.setVal("NOTE", new String[]{}, null, new String[]{rec.getValue("ListDescription")});
            // The List field is read as an object and cast to String[], so it must hold a string
            // array or null.
            builder.setVal("X-WPMAIL-DL", null, null, (String[]) rec.getObject("List"));
        }

        // Reached for every record type, so a record of any other type still produces a contact,
        // just without the fields above.
        Contact contact = builder.getContact();

        SaveContactImporter.writeDoc(out, contact);
    }

    /**
     * Unescapes MAB field data: "$xx" becomes the character with hex code xx,
     * and a backslash escapes the following "$" or backslash.
     * @param s MAB data from internal field.
     * @return Unescaped data.
     */
    private static String normalizeMulti(String s)
    {
        StringBuffer buf = new StringBuffer();

        // Normalizing happens first, so the escape scan below works on the normalized text.
        s = ContactBuilder.normalize(s);

        final int START = 0;
        final int NORMAL = 1;
        final int ESCAPE = 2;

        // Only ESCAPE, which means just after a backslash, changes how a character is treated;
        // START and NORMAL are handled alike.
        int state = START;

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
                // Outside an escape, "$" introduces two hex digits that are decoded into one char
                // and skipped with i += 2, so "$41" yields the char with code 65. Right after a
                // backslash, "$" is kept literally.
                case '$':
                    if (state == START || state == NORMAL)
                    {
                        // escaped ascii
                        if (i+2 < s.length()-1) {
                            int hex = fromHex((byte) s.charAt(i+1), (byte) s.charAt(i+2));
                            buf.append((char) hex);
                        }
                        i += 2;
                        state = NORMAL;
                    }
                    else if (state == ESCAPE)
                    {
                        // escaped $
                        buf.append(c);
                        state = NORMAL;
                    }
                    break;
                // A first backslash emits nothing and arms ESCAPE, and a second one emits a single
                // backslash, so "\\" yields "\".
                case '\\':
                    if (state == START || state == NORMAL)
                    {
                        state = ESCAPE;
                    }
                    else if (state == ESCAPE)
                    {
                        buf.append(c);
                        state = NORMAL;
                    }
                    break;
                default:
                    buf.append(c);
                    state = NORMAL;
                    break;
            }
        }

        return buf.toString();
    }

    /**
     * Maps a digit 0-9, a-f or A-F to 0-15 by subtracting the start of its range, less 10 for
     * letters: 'c' gives 'c' - ('a' - 10) = 12.
     */
    private static int fromHex(byte b)
    {
        return b - ((b >= '0' && b <= '9')? '0' : ((b >= 'a' && b <= 'f')? 'a'-10 : 'A'-10));
    }

    /**
     * Combines the high and low digit: '7' and 'A' give (7 << 4) + 10 = 122.
     */
    private static int fromHex(byte b1, byte b2) {
        return (fromHex(b1) << 4) + fromHex(b2);
    }
}
