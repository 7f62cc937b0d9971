package st.ata.mc.doc;

import java.io.IOException;
import java.io.OutputStream;

import st.ata.util.Text;

/*
** A lightweight data type that represents an email header.
**
** A struct-like simple container of data for the Header
** type.  Essentially a header has a name (e.g. To) and
** a value.
**
** The name and value may refer to the buffers the parser used
** to parse the header.
*/
public class Header 
{
    //-----------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------
    private static final byte[] COLON = ": ".getBytes();
    /**
     * These byte arrays come from getBytes() with the default charset. Their contents are plain
     * ASCII, so the bytes are the same in ASCII-compatible charsets.
     */
    private static final byte[] CRLF = "\r\n".getBytes();

    private static final byte[] TWO_DASHES = "--".getBytes();
    /**
     * Eight spaces indent each continuation line written by writeHeader().
     */
    private static final byte[] SPACES = "        ".getBytes();

    private static final int BYTES_PER_LINE = 78;

    //-----------------------------------------------------------------------
    // Data
    //-----------------------------------------------------------------------
    public Text name;             // The name of the header
    public Text value;            // ...and its value
    
    /*
    ** The zero arg ctor.
    */
    public Header()
    {
    }

    /*
    ** A constructor that sets the header field and its value
    */
    public Header(Text aName, Text aValue)
    {
        name = aName;
        value = aValue;
    }

    /*
    ** Return the value as parsed by ISOParser.
    */
    public String getValue()
    {
        return ISOParser.parse(value);
    }

    /*
    ** Procedure that canonizes a header.  Canonization is the
    ** process of normalizing a header such that its components
    ** are self consistent and appropriate for cross reference in
    ** a hash table for example.
    ** <p>
    ** A header is canonical if it is within the form:
    ** <code>CAP1[-CAP2]+</code> where <code>CAPn</code> is a string whose
    ** first character is capatilazed and the rest are in lower case.
    ** Multiple <code>CAPn</code>s are separated by a dash (<em>-</em>);
    ** e.g. <em>To</em>, <em>From</em> or <em>Message-id</em>
    ** </p>
    ** <p>
    ** So the canonization process starts at the beginning, lower cases
    ** all capital letters in the rest of the field, moves to the character after
    ** a dash and capatilizes that character.
    ** </p>
    */
    public static void canonizeHeader(byte[] aBuf, int aStart, int aEnd)
    {
        boolean capitalize = true;

        for (int i=aStart; i<aEnd; i++)
        {
            // This rewrites the buffer in place. For example, "content-TYPE" becomes
            // "Content-Type".
            aBuf[i] = capitalize ? Text.toUpper(aBuf[i]) : Text.toLower(aBuf[i]);
            // Only the character after a dash is capitalised, so each dash starts a new word.
            capitalize = aBuf[i] == '-';
        }
    }

    /*
    ** Canonization a Text
    */
    public static void canonizeHeader(Text aText)
    {
        canonizeHeader(
            aText.buf,
            aText.start,
            aText.end);
    }

    /*
    ** Determine if a particular section of text is in canonical
    ** order or not.  See canonizeHeader for details on what this
    ** means
    ** 
    ** @returns true iff this header is of canonical form 
    */
    public static boolean isCanonical(byte[] aBuf, int aStart, int aEnd)
    {
        // An empty range counts as canonical. "Message-ID" is not canonical because the 'D' is
        // upper case.
        boolean capital = true;

        for (int i=aStart; i<aEnd; i++)
        {
            if (capital)
            {
                if (!Text.isUpper(aBuf[i]))
                    return false;
            }
            else
            {
                if (Text.isUpper(aBuf[i]))
                    return false;
            }
            capital = aBuf[i] == '-';
        }
        return true;
    }

    /*
    ** Remove all comments found in the Text
    ** of this header.  It is assumed that the text is in a valid
    ** format.  This method may have the effect of shortening the
    ** exposed text and repositioning the start and end pointers
    ** while destructively overwriting the underlying byte array.
    ** No modifications are made to the name section off the header.
    */
    public void stripComments()
    {
        value =
            stripComments(
                value.buf,
                value.start,
                value.end);
    }

    /*
    ** Inner routine which does the grunt work for stripping out
    ** comments from the text sections of the header.
    ** Note that this method is destructive to the contents of the
    ** buffer and the amount of expose part of the buffer
    ** may be changed after running.
    */
    private Text stripComments(byte[] aBuf, int aStart, int aEnd)
    {
        // Only parentheses outside double quotes start comments, and nested comments are removed
        // as one unit. A ')' with no open comment is ignored. An unclosed '(' leaves the text
        // unchanged.
        int pos = aStart;
        int commentStart = 0;
        int nestingLevel = 0;
        boolean inQuote = false;

        for (pos=aStart; pos<aEnd; pos++)
        {
            if (inQuote)
            {
                if (aBuf[pos] == '"')
                    inQuote = false;
            }
            else
            {
                if (aBuf[pos] == '(')
                {
                    if (nestingLevel++ == 0)
                        commentStart = pos;
                }
                else if (aBuf[pos] == ')')
                {
                    if (nestingLevel != 0 && --nestingLevel == 0)
                    {
                        if (commentStart == aStart)
                        {
                            // A leading comment is dropped by moving the start past it and any
                            // following whitespace. No bytes are moved.
                            aStart = Text.trimLeft(aBuf, pos+1, aEnd);
                        }
                        else if (pos+1 == aEnd)
                        {
                            // A trailing comment is dropped by moving the end back to where it
                            // began, trimming the whitespace before it.
                            aEnd = Text.trimRight(aBuf, aStart, commentStart);
                        }
                        else
                        {
                            // A middle comment is overwritten by shifting the rest of the text
                            // left. For example, "a (x) b" over 0..7 becomes "a  b" with end 4.
                            System.arraycopy(
                                aBuf,
                                pos+1,
                                aBuf,
                                commentStart,
                                aEnd-pos-1);
                            aEnd -= pos + 1 - commentStart;

                            // continue scanning at the bytes moved into the comment's place
                            pos = commentStart - 1;
                        }
                    }
                }
                else if (aBuf[pos] == '"')
                {
                    inQuote = true;
                }
            }
        }
        return new Text(aBuf, aStart, aEnd);
    }

    public static void writeHeader(OutputStream out, byte[] name, byte[] value)
        throws IOException
    {
        out.write(name);
        out.write(COLON);

        int written = name.length + COLON.length;
        int toWrite = value.length;
        int pos = 0;
        int i;
        // Lengths are counted in bytes. Lines fold at the last space within 78 bytes. For example,
        // "Subject: " uses 9, leaving 69 for the value.
        while (written + toWrite > 78)
        {
            i = pos + 78 - written;
            while (i > pos && value[i] != ' ')
                --i;
            if (i == pos)
            {
                // search forward for the next space
                i = pos + 78 + 1;
                while (i < value.length && (value[i] != ' '))
                    ++i;
            }

            // When no later space exists, the rest of the value is written unsplit on one line.
            if (i >= value.length)
                break;

            assert(value[i] == ' ') : ("value[" + i + "]:" + value[i]);

            out.write(value, pos, i-pos);
            out.write(CRLF);
            // Each break falls just before a space, so every continuation line begins with that
            // space after the eight-space indent.
            pos = i;
            toWrite = value.length - i;

            written = SPACES.length;
            out.write(SPACES);
        }

        out.write(value, pos, value.length-pos);
        out.write(CRLF);
    }

    /*
    ** Simple debugging utility function
    */
    public String toString()
    {
        return
            new StringBuffer()
                .append("[")
                .append(name.toString())
                .append("=")
                .append(value.toString())
                .append("]")
                .toString();
    }

}
