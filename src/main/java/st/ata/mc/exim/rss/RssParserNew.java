/*
 * Pulls RSS fields out of a character stream with a hand-written tag scanner instead of an XML
 * parser. Each tag is reduced to an int: its index in TAGS for the thirteen known names, COUNT for
 * any other tag, comment or CDATA section, ENDTAGBIT added for a closing tag, and -1 at end of
 * stream. reset must run first; it stores the reader, creates the field buffers and consumes the
 * channel header up to the first item start tag. Each nextItem call then fills the buffers up to
 * the next item start tag and returns them in a DataUnit, or returns null once no tag remains.
 */
package st.ata.mc.exim.rss;

import java.io.IOException;
import java.io.Reader;

public class RssParserNew
{

    /**
     * Matches what Reader.read returns at end of stream; the tag scanners also report that case as
     * -1.
     */
    private final static int EOF = -1;
    private static final int AUTHOR = 0;
    private static final int COMMENTS = 1;
    private static final int DESCRIPTION = 2;
    private static final int GUID = 3;
    private static final int ITEM = 4;
    private static final int LINK = 5;
    private static final int PUBDATE = 6;
    private static final int TITLE = 7;
    private static final int EDITOR = 8;
    private static final int WEBMASTER = 9;
    private static final int IMAGE = 10;
    private static final int TEXTINPUT = 11;
    private static final int DATE = 12;
    /**
     * Number of known tags, and also the code finishTag returns for unknown tags, comments and
     * CDATA sections, so a test such as c < COUNT picks out known start tags only.
     */
    private static final int COUNT = 13;
    /**
     * ORed into the code of a closing tag while the low 16 bits keep the tag index: </item>
     * becomes 65536 + 4 = 65540, and masking with 0xffff recovers 4.
     */
    private static final int ENDTAGBIT = 1 << 16;
    /**
     * Names are lower case and matched case-insensitively by equiv, so pubDate and managingEditor
     * match; the order must stay in step with the index constants above.
     */
    static private String[] TAGS = { "author",
                                     "comments",
                                     "description",
                                     "guid",
                                     "item",
                                     "link",
                                     "pubdate",
                                     "title",
                                     "managingeditor",
                                     "webmaster",
                                     "image",
                                     "textinput",
                                     "date" };

    // RSS fields: 0=author 1=comments 2=description 3=guid 4=item
    // 5=link 6=pubdate 7=title 8=managingeditor 9=webmaster
    // 10=image 11=textinput 12=date

    private final StringBuffer[] fields = new StringBuffer[COUNT];
    /**
     * Channel header fields captured by reset, null for tags not seen; each entry is the same
     * buffer object as in mFields, so the next nextItem call empties it.
     */
    private final StringBuffer[] cfields = new StringBuffer[COUNT];
    /**
     * One reusable buffer per tag, created in reset and emptied in place by each nextItem; the
     * DataUnit returned by nextItem refers to these buffers, so its text changes on the following
     * call.
     */
    private final StringBuffer[] mFields = new StringBuffer[COUNT];

    /**
     * Name of the tag last scanned by finishTag, without any namespace prefix, used only for the
     * lookup in TAGS.
     */
    private final StringBuffer mTagBuffer = new StringBuffer(15);

    private Reader mIn;

    /**
     * Does no setup; reset must be called before nextItem, because the reader and the buffers in
     * mFields are created there.
     */
    public RssParserNew() throws IOException
    {
        super();
    }
    
    public void reset(Reader in) throws IOException
    {
        mIn = in;

        for (int i = 0; i < COUNT; i++)
        {
            cfields[i] = null;
            // Fresh buffers on each reset, so a DataUnit taken from an earlier stream keeps its
            // text.
            mFields[i] = new StringBuffer();
        }

        // Walks header tags until the first item start tag or end of stream; that start tag is
        // consumed, so nextItem begins inside the first item.
        int c = nextTag();
        while (c != ITEM && c != -1)
        {
            // Image and text input blocks are skipped to their own closing tag, so the title, link
            // and other tags nested in them are not taken as header fields.
            if (c == TEXTINPUT || c == IMAGE)
            {
                c = skipChunk(c);
            }
            else if (0 <= c && c < COUNT)
            {
                StringBuffer data = mFields[c];

                // nextChunk returns the tag that stopped it, and the next pass handles that tag
                // without reading again.
                int nc = nextChunk(c, data);

                mapentities(data);
                cfields[c] = data;

                c = nc;
            }
            else
            {
                // Closing tags, unknown tags and comments carry no field here.
                c = nextTag();
            }
        }
    }

    public void close() throws IOException
    {
    }
    
    /**
     * Holds one buffer per known tag for the item just read, null where the item lacked that tag;
     * being an inner class, it can only be created through an RssParserNew instance.
     */
    class DataUnit
    {
        public final StringBuffer mAuthor;
        public final StringBuffer mComments;
        public final StringBuffer mDescription;
        public final StringBuffer mGuid;
        public final StringBuffer mItem;
        public final StringBuffer mLink;
        public final StringBuffer mPubDate;
        public final StringBuffer mTitle;
        public final StringBuffer mManagingEditor;
        public final StringBuffer mWebmaster;
        public final StringBuffer mImage;
        public final StringBuffer mTextInput;
        public final StringBuffer mDate;
    
        public DataUnit(StringBuffer sbAuthor, StringBuffer sbComments, StringBuffer sbDescription,
                        StringBuffer sbGuid, StringBuffer sbItem, StringBuffer sbLink, StringBuffer sbPubDate,
                        StringBuffer sbTitle, StringBuffer sbManagingEditor, StringBuffer sbWebmaster,
                        StringBuffer sbImage, StringBuffer sbTextInput, StringBuffer sbDate)   
        {
            mAuthor = sbAuthor;
            mComments = sbComments;
            mDescription = sbDescription;
            mGuid = sbGuid;
            mItem = sbItem;
            mLink = sbLink;
            mPubDate = sbPubDate;
            mTitle = sbTitle;
            mManagingEditor = sbManagingEditor;
            mWebmaster = sbWebmaster;
            mImage = sbImage;
            mTextInput = sbTextInput;
            mDate = sbDate;            
        }
    
    }

    /**
     * Returns the fields found before the next item start tag or end of stream; after the last
     * item, the next call finds no tag and returns null.
     */
    public DataUnit  nextItem() throws IOException
    {
        // RSS fields: 0=author 1=comments 2=description 3=guid
        // 4=item 5=link 6=pubdate 7=title 8=managingeditor
        // 9=webmaster 10=image 11=textinput 12=date

        for (int i = 0; i < COUNT; i++)
        {
            // Clearing fields marks every tag as absent until this item shows it.
            fields[i] = null;
            mFields[i].setLength(0);
        }

        int c = nextTag();
        if (c == -1)
            return null;

        // The loop ends on the next item start tag, consuming it so that the following call starts
        // inside that item; end of stream closes the last item.
        while (c != -1 && c != ITEM)
        {
            if (0 <= c && c < COUNT)
            {
                StringBuffer data = mFields[c];

                // A tag repeated within one item appends its second chunk to the same buffer,
                // because the buffer is not emptied between them.
                fields[c] = data;

                int nc = nextChunk(c, data);

                mapentities(data);

                c = nc;
            }
            else if ((c & ENDTAGBIT) != 0 && (c & 0xffff) == 4)
            {
                // skip all garbage tags and stop on an item
                while (c != -1 && c != ITEM)
                    c = nextTag();
            }
            else
            {
                // Closing tags of fields and unknown tags are passed over.
                c = nextTag();
            }
        }
        
        DataUnit dataUnit = new DataUnit( fields[ AUTHOR],
                                        fields[ COMMENTS],
                                        fields[ DESCRIPTION],
                                        fields[ GUID],
                                        fields[ ITEM],
                                        fields[ LINK],
                                        fields[ PUBDATE],
                                        fields[ TITLE],
                                        fields[ EDITOR],
                                        fields[ WEBMASTER],
                                        fields[ IMAGE],
                                        fields[ TEXTINPUT],
                                        fields[ DATE]);
        return dataUnit;                                                        
    }


    /**
     * Reads up to the next tag and returns its code.
     */
    private int nextTag() throws IOException
    {
        // Text before the '<' is discarded, so character data outside a field is lost.
        int c;
        while ((c = mIn.read()) != EOF)
        {
            if (c == '<')
                break;
        }

        if (c == EOF)
        {
            return -1;
        }
        else
        {
            // finishTag gets no buffer here because the tag text is not kept.
            return finishTag(null);
        }
    }

    /**
     * Reads a chunk of data up to a tag not including the tag.
     */
    private int nextChunk(int tag, StringBuffer sb) throws IOException
    {
        // read next chunk including tags
        int c;
        // For example, after <title>, the text "A <b>B</b></title>" leaves "A <b>B</b>": the b
        // tags are unknown, so they stay as text, and only the title closing tag stops the read.
        while ((c = mIn.read()) != EOF)
        {
            sb.append((char) c);

            if (c == '<')
            {
                // Position of the '<' just appended, so the stopping tag can be cut off again.
                int start = sb.length() - 1;

                // finishTag copies the rest of the tag into sb, so unknown tags, other closing
                // tags, comments and CDATA sections stay in the text.
                int nc = finishTag(sb);
                // At end of stream the partial tag is left in sb.
                if (nc == -1)
                {
                    return nc;
                }
                else if ((nc & ENDTAGBIT) != 0 && (nc & 0xffff) == tag
                         || nc < COUNT)
                {
                    // The read stops on this field's own closing tag or on any known start tag,
                    // item included; the tag text is cut off and its code is returned for the
                    // caller to act on.
                    sb.setLength(start);
                    return nc;
                }
            }
        }

        return -1;
    }

    /**
     * Skips a chunk and stops on an EOF or the matching end tag.
     */
    private int skipChunk(int tag) throws IOException
    {
        // read and drop the next chunk
        int c;
        // Unlike nextChunk, nothing is kept and start tags inside are ignored; only the matching
        // closing tag or end of stream ends the skip.
        while ((c = mIn.read()) != EOF)
        {
            if (c == '<')
            {
                int nc = finishTag(null);
                if (nc == -1)
                {
                    return nc;
                }
                else if ((nc & ENDTAGBIT) != 0 && (nc & 0xffff) == tag)
                {
                    return nc;
                }
            }
        }

        return -1;
    }

    /**
     * Reads the rest of a tag after its '<' and copies every character into data when data is not
     * null. End of stream before the name, or inside a comment or CDATA section, gives -1, but end
     * of stream after the name still returns the tag's code.
     */
    private int finishTag(StringBuffer data)
            throws IOException
    {
        // skip over whitespace between < and tag-name
        int c;
        while ((c = mIn.read()) != EOF && Character.isWhitespace((char) c))
        {
            if (data != null)
                data.append((char) c);
        }
        if (c == -1)
            return c;

        // skip processing, declaratives and comments
        mTagBuffer.setLength(0);

        // The '!' also goes into mTagBuffer, so a declaration such as <!DOCTYPE ...> matches no
        // known name and comes back as COUNT.
        if (c == '!')
        {
            if (data != null)
                data.append((char) c);
            mTagBuffer.append((char) c);

            if ((c = mIn.read()) == -1)
                return -1;
            // For <!-- a -->, the second dash is read next, then characters until two dashes in a
            // row, then one more character taken as the '>'.
            if (c == '-')
            {
                // skip comment up to "--"
                if (data != null)
                    data.append((char) c);
                // skip '-'
                if ((c = mIn.read()) == -1)
                    return -1;
                if (data != null)
                    data.append((char) c);
                // Counts consecutive dashes; any other character starts the count again.
                int dashes = 0;
                while (dashes < 2 && c != -1)
                {
                    if ((c = mIn.read()) == -1)
                        return -1;
                    if (data != null)
                        data.append((char) c);
                    if (c == '-')
                        dashes++;
                    else
                        dashes = 0;
                }
                    
                // read '>'
                if ((c = mIn.read()) == -1)
                    return -1;
                if (data != null)
                    data.append((char) c);
                return COUNT;
            }
            else if (c == '[')
            {
                // skip CDATA up to "]]"
                if (data != null)
                    data.append((char) c);
                
                // Counts consecutive ']'; for <![CDATA[x]]> the loop reads CDATA[x]] and then the
                // '>' is read, so the section stays in data for mapentities to unwrap later.
                int brackets = 0;
                while (brackets < 2 && c != -1)
                {
                    if ((c = mIn.read()) == -1)
                        return -1;
                    if (data != null)
                        data.append((char) c);
                    if (c == ']')
                        brackets++;
                    else
                        brackets = 0;
                }
                    
                // read '>'
                if ((c = mIn.read()) == -1)
                    return -1;
                if (data != null)
                    data.append((char) c);
                return COUNT;
            }
        }

        boolean ends = false;

        // read slash
        if (c == '/')
        {
            ends = true;
            if (data != null)
                data.append((char) c);

            // skip whitespace after slash
            while ((c = mIn.read()) != EOF && Character.isWhitespace((char) c))
            {
                if (data != null)
                    data.append((char) c);
            }
            if (c == -1)
                return c;
        }

        // read tag name
        while (c != EOF
               && (Character.isUnicodeIdentifierPart((char) c) || c == ':'
                   || c == '?'))
        {
            if (data != null)
                data.append((char) c);

            mTagBuffer.append((char) c);
            // A ':' empties the name so a namespace prefix is dropped: dc:date leaves date, which
            // matches DATE (12), and <?xml leaves ?xml, which matches nothing.
            if (c == ':')
            {
                mTagBuffer.setLength(0);
            }

            c = mIn.read();
        }

        // read rest of expression
        while (c != EOF && c != '>')
        {
            if (data != null)
                data.append((char) c);
            // A double-quoted value is read whole, so a '>' inside the quotes does not end the
            // tag.
            if (c == '"')
            {
                while ((c = mIn.read()) != EOF && c != '"')
                {
                    if (data != null)
                        data.append((char) c);
                }

                if (c != -1 && data != null)
                {
                    data.append((char) c);
                }
            }

            c = mIn.read();
        }
        if (c != -1 && data != null)
        {
            data.append((char) c);
        }

        // match a tag; COUNT if none matches
        int tag = 0;
        // A linear search that ends with tag == COUNT when nothing matches; </pubDate>, for
        // example, gives 6 | ENDTAGBIT = 65542.
        while (tag < COUNT && !equiv(mTagBuffer, TAGS[tag]))
        {
            tag++;
        }
        if (ends)
            tag |= ENDTAGBIT;
        return tag;
    }


    /**
     * Compares the collected name with a tag name ignoring case; names of different length never
     * match.
     */
    private static boolean equiv(StringBuffer buf, String tag)
    {
        int length = buf.length();
        if (length != tag.length())
        {
            return false;
        }

        for (int i = 0; i < length; i++)
        {
            if (Character.toLowerCase(buf.charAt(i)) != Character
                    .toLowerCase(tag.charAt(i)))
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Decodes a fixed set of entities in place, then unwraps CDATA sections; any other entity,
     * such as a numeric one, is left as it is.
     */
    private void mapentities(StringBuffer cf)
    {
        // first check for the 'magic' values
        int entref = cf.indexOf("&");
        // The entity pass runs only when an '&' occurs, and each loop rescans from the start after
        // every replacement.
        if (entref != -1)
        {

            // "&amp;" is replaced after the others, so "&amp;lt;" becomes "&lt;" and not "<".
            while ((entref = cf.indexOf("&lt;")) != -1)
                cf.replace(entref, entref + 4, "<");
            while ((entref = cf.indexOf("&gt;")) != -1)
                cf.replace(entref, entref + 4, ">");
            while ((entref = cf.indexOf("&apos;")) != -1)
                cf.replace(entref, entref + 6, "\'");
            while ((entref = cf.indexOf("&quot;")) != -1)
                cf.replace(entref, entref + 6, "\"");
            while ((entref = cf.indexOf("&amp;")) != -1)
                cf.replace(entref, entref + 5, "&");
            while ((entref = cf.indexOf("&nbsp;")) != -1)
                cf.replace(entref, entref + 6, " ");
        }

        int idx;
        int idx2 = 0;
        // Each pass removes one CDATA wrapper; for example, "x<![CDATA[a<b]]>y" becomes "xa<by".
        while ((idx = cf.indexOf("<![CDATA[")) != -1)
        {
            idx2 = cf.indexOf("]]>", idx);
            if (idx2 == -1)
                idx2 = cf.length() - 3;
            // The closing marker is deleted first because it lies after idx, so idx stays valid;
            // deleting the nine-character opener first would shift idx2.
            cf.delete(idx2, idx2 + 3);
            cf.delete(idx, idx + 9);
        }
    }
}
