/*
 * Builds and serializes the summary record for an RSS item, using format number 7. Built from a
 * stored document, it takes source, link and title from the From, link and Subject headers, plus
 * the resolved date; built from Text, it is restored through decode. Only the three strings are
 * encoded, in the order source, link, title, with no fixed or optional fields. The get* accessors
 * map keys onto those strings.
 */
package st.ata.mc.summarymgr;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.repository.DocPlus;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

public final class SummaryRecRss extends AbstractSummaryRec
{
    /**
     * Logger for this class.
     */
    private final static Logger LOGGER = Logger.getLogger(SummaryRecMessage.class.getName());


    /**
     * Encoded and decoded in declaration order: source, link, title.
     */
    private String mSource;
    private String mLink;
    private String mTitle;
    private final static Text SOURCE   = new Text("From");
    private final static Text LINK    = new Text("X-Link-WPMail-Rss");
    private final static Text TITLE   = new Text("Subject");




    public SummaryRecRss(Text t, boolean useLocal)
    {
        super(7, useLocal);
        decode(t);
    }

    /**
     * Reads the three headers through safeString and takes the date from getResolvedDate given the
     * creation time. The compound document and the stream are closed in finally blocks, with close
     * errors only logged.
     */
    public SummaryRecRss(DocPlus dp)
            throws IOException
    {
        super(7, dp);
        InputStream in = dp.getAsInputStream();
        try {
            CompoundDoc cd = new CompoundDoc(in);
            try {
                mSource  = safeString(cd.getFirstHeader(SOURCE));
                mLink  = safeString(cd.getFirstHeader(LINK));
                mTitle  = safeString(cd.getFirstHeader(TITLE));
                mDate   = cd.getResolvedDate(dp.getCreationTime());
            } finally {
                try {cd.close();}catch(IOException ioe){LOGGER.log(Level.SEVERE, "Unable to close compound document", ioe);}
            }
        } finally {
            try {in.close();}catch(IOException ioe){LOGGER.log(Level.SEVERE, "Unable to close document stream", ioe);}
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(new StringBuffer().append(" source:").append(mSource).toString());
        buf.append(new StringBuffer().append(" link:").append(mLink).toString());
        buf.append(new StringBuffer().append(" title:").append(mTitle).toString());
        buf.append(new StringBuffer().append(" date:").append(mDate.toString()).toString());
        return buf.toString();
    }

    /**
     * Adds Title, Link and Source to the list the superclass builds.
     */
    public AList getAList()
    {
        AList result = super.getAList();
        result.putString("Title", mTitle);
        result.putString("Link", mLink);
        result.putString("Source", mSource);
        return result;
    }

    private final static String S_FROM    = "From";
    private final static String S_SUBJECT = "Subject";
    private final static String S_LINK    = "Link";

    /**
     * Only Size is recognized; any other key returns 0 without an error.
     */
    public int getInt(String key) {
        int result = 0;
        if (key.equals("Size")) {
            result = mSize;
        }
        return result;
    }

    /**
     * Subject maps to the title and Link to the link; any other key, including From, returns "".
     */
    public String getString(String key) {
        String result = "";
        if (key.equals(S_SUBJECT)) {
            result = mTitle;
        } else if (key.equals(S_LINK)) {
            result = mLink;
        }
        return result;
    }

    /**
     * From yields one entry whose Display-Name is the source string, with no address parsing;
     * other keys get a new empty array.
     */
    public AList[] getAListArray(String key)
    {
        if (key.equals(S_FROM)) {
            AList l = new HashtableAList();
            l.putString("Display-Name", mSource);
            return new AList[] {l};
        } else {
            return new AList[0];
        }
    }


    /**
     * No fixed or optional fields are written, so only the three strings and the superclass
     * portion are counted.
     */
    protected int encSize()
    {
        int length = 0;
        length += getEncodedLength(new String[] {mSource, mLink, mTitle});

        length += super.encSize();
        return length;
    }


    protected int encOptionalFields(byte[] buffer, int pos) {
        return pos;
    }

    protected int encManFixlen(byte[] buffer, int pos) {
        return pos;
    }

    protected int encManVarlen(byte[] buf, int pos)
    {
        pos = encodeString(mSource, buf, pos);
        pos = encodeString(mLink, buf, pos);
        pos = encodeString(mTitle, buf, pos);
        return pos;
    }

    //
    // Decoding methods
    //

    protected void truncate(int num) {
        if (mSource.length() > num) {
            mSource = mSource.substring(0, num);
        }
        if (mLink.length() > num) {
            mLink = mLink.substring(0, num);
        }
        if (mTitle.length() > num) {
            mTitle = mTitle.substring(0, num);
        }
    }
    /**
     * Empty because encOptionalFields and encManFixlen write nothing; the two sides must change
     * together if fields are added.
     */
    protected void decOptionalFields(Text t, int end) {
    }

    protected void decManFixlen(Text t) {
    }

    protected void decManVarlen(Text t) {
        // Same order as encManVarlen: source, link, title.
        mSource = decodeString(t);
        mLink = decodeString(t);
        mTitle = decodeString(t);
    }
}
