/*
 * Builds and serializes the summary record for a mail message. A record is built in one of two
 * ways: from a stored document, by reading its headers and parts through CompoundDoc and
 * DocAttachment, or from an encoded Text passed to decode. When decoding, decManFixlen,
 * decManVarlen and decOptionalFields read back what encManFixlen, encManVarlen and
 * encOptionalFields write, and encSize sizes that output. Subject, sender and recipients are kept
 * as length-bounded strings, along with an attachment count and per-part SummaryInfo. For incoming
 * mail, the recipients are checked against the owner's addresses to produce duck and profile tags.
 * getAList, initialTags and the get* accessors expose the stored fields by key.
 */
package st.ata.mc.summarymgr;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.DocAttachment;
import st.ata.mc.doc.DocConstants;
import st.ata.mc.error.AddressParseException;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.DocPlusPlusImpl;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.X;

public final class SummaryRecMessage
    extends AbstractSummaryRec
{

    /**
     * Logger for this class.
     */
    private final static Logger LOGGER = Logger.getLogger(SummaryRecMessage.class.getName());

    //----- HDRs
    private final static Text SUBJECT   = new Text("Subject");
    private final static Text FROM      = new Text("From");
    private final static Text TO        = new Text("To");
    private final static Text CC        = new Text("Cc");
    private final static Text PRIORITY  = new Text("X-Priority");
    private final static Text MIXED     = new Text("mixed");
    private final static Text ALTERNATIVE   = new Text("alternative");
    private final static Text SPAM_FLAG   = new Text("X-Spam-Flag");

    //----- Values
    private final static int PRIORITY_HIGH    = 1;
    /**
     * PRIORITY_NORMAL is the value used when X-Priority is missing or empty. It is also the pivot
     * in initialTags: lower numbers get the high-priority tag and higher numbers get the
     * low-priority tag.
     */
    private final static int PRIORITY_NORMAL  = 3;
    private final static int PRIORITY_LOW     = 5;
    private final static String YES = "YES";

    //----- Tags
    private final static String TAG_PRIORITY_HIGH   = "$priority_high";
    /**
     * Tag names returned by initialTags; the "$P_" profile tags are built separately in
     * setDuckTags from matching addresses.
     */
    private final static String TAG_PRIORITY_LOW    = "$priority_low";
    private final static String TAG_HAS_ATTACHMENT  = "has-attachment";
    private final static String TAG_SPAM            = "$M_spam";
    private final static String TAG_DELETED         = "$F_Deleted";
    private final static String DUCK_TAG_ONLYME     = "$D_Only me";
    private final static String DUCK_TAG_METOO      = "$D_Me too";

    //----- Limits
    private final static int MAX_SUBJECT_LENGTH = 400;
    /**
     * Limits applied in init: the subject is cut to 396 characters plus "..." (399 in total), From
     * is cut to 79 characters, and the recipient list holds at most MAX_TO_ADDR addresses within
     * MAX_TO_LENGTH characters.
     */
    private final static int MAX_FROM_LENGTH = 80;
    private final static int MAX_TO_LENGTH = 80;
    private final static int MAX_TO_ADDR = 3;

    /**
     * Shared by every instance; appendAddresses and getAList hold its monitor for the whole
     * reset-and-read sequence, because reset replaces the parser's input for all users.
     */
    private static EmailAddressParser mAddressParser = new EmailAddressParser();

    /**
     * Byte count of the mandatory fixed fields written by encManFixlen and read by decManFixlen:
     * message flag, priority, child count.
     */
    private final static int MANDATORY_FIXED_LENGTH = 3;

    private boolean mIsMessage;
    private byte    mPriority = PRIORITY_NORMAL;
    /**
     * Number of parts that init counts as attachments; it is held in a byte, so its range is that
     * of a byte.
     */
    private byte    mChildCount = 0;
    private String  mSubject;
    private String  mFrom;
    private String  mTo;

    // the following are one-byte fields, not multi-byte fields.
    private final static byte OPT_FL_SENSITIVITY = 1;
    private final static byte OPT_FL_STATUS      = 2;
    private final static byte OPT_FL_SPAM        = 4;

    private byte mSensitivity;
    private byte mStatus = 0;
    private boolean mSpam = false;

    /**
     * Id of the variable-length attachment info field, which setField hands to SummaryInfo.decode.
     */
    public final static byte OPT_VL_SUMMARY_ATTACHMENT_INFO = 3;
    private SummaryInfo[] mSummaryInfo;

    /**
     * Set only by setDuckTags, to one of the two duck tag constants; otherwise null.
     */
    private String mDuckTag;
    /**
     * Collects "$P_" tags for matched owner addresses; it is created only by the DocPlus
     * constructor, so records built from Text leave it null.
     */
    private ArrayList mProfilesTag;

    /**
     * Empty column list reported by getRawSummaryFormat.
     */
    private static String[] FORMAT_COLUMNS = new String[0];

    /**
     * FormatCode 5 is the same format number this class passes to both superclass constructors.
     */
    public static AList getRawSummaryFormat() {
        AList result = new HashtableAList();
        result.putInt("FormatCode", 5);
        result.putStringArray("Columns", FORMAT_COLUMNS);
        return result;
    }

    /**
     * Fills the record from a parsed document. Headers supply priority, subject, spam flag, sender
     * and recipients; DocAttachment supplies per-part info and the attachment count. For incoming
     * mail, To and Cc are checked against meList. cd is closed at the end.
     */
    private void init(CompoundDoc cd,
                      String[] meList,
                      boolean isOutgoing)
        throws IOException
    {
        String subject  = cd.getFirstHeader(SUBJECT);
        String priority = cd.getFirstHeader(PRIORITY);

        // Only the first character is read, so "1 (Highest)" gives 1; Character.getNumericValue
        // returns -1 for a character with no numeric value, and initialTags treats anything below
        // 3 as high priority.
        mPriority       = (priority == null || priority.length() == 0) ?
                          (byte)PRIORITY_NORMAL : (byte)Character.getNumericValue(priority.charAt(0));
        mSubject        = (subject == null) ? "(None)" : subject;
        // Example: a 500-character subject becomes its first 396 characters plus "...", 399
        // characters in total.
        if (mSubject.length() > MAX_SUBJECT_LENGTH) {
            mSubject = new StringBuffer().append(mSubject.substring(0, MAX_SUBJECT_LENGTH - 4)).append("...").toString();
        }

        String spamFlag  = cd.getFirstHeader(SPAM_FLAG);
        // Only the exact value "YES" marks spam; "yes" or "YES " leave mSpam false.
        if (spamFlag != null && spamFlag.equals(YES)) {
            mSpam = true;
        }

        String from     = cd.getFirstHeader(FROM);
        if (from == null) {
            mFrom = "";
        } else if (from.length() > MAX_FROM_LENGTH) {
            mFrom = from.substring(0, MAX_FROM_LENGTH - 1);
        } else {
            mFrom = from;
        }

        StringBuffer sb = new StringBuffer();
        // The count returned for To carries into Cc, so MAX_TO_ADDR caps both headers together: if
        // To already supplied three addresses, no Cc address is added.
        int count = appendAddresses(0, sb, cd.getAddressHeaders(TO));

        count = appendAddresses(count, sb, cd.getAddressHeaders(CC));

        if ( sb.length() > MAX_TO_LENGTH ) {
            sb.setLength(MAX_TO_LENGTH);
        }
        mTo = sb.toString();

        DocAttachment da = new DocAttachment(cd, true);
        DocAttachment.PartInfo[] pInfo = da.getSummaryInfo();
        // One SummaryInfo per PartInfo, kept in the same order.
        mSummaryInfo = new SummaryInfo[pInfo.length];
        for (int i = 0; i < pInfo.length; i++) {
            mSummaryInfo[i] = new SummaryInfo(pInfo[i]);

            // Because && binds tighter than ||, a part counts when it is neither inline nor
            // referenced by Content-ID or Content-Location, or when it has no content type, or
            // when its content type equals neither the DocConstants.IMAGE nor the
            // DocConstants.TEXT string. For example, an inline image part with a Content-ID is not
            // counted.
            if (!(pInfo[i].mContentDisposition != null && pInfo[i].mContentDisposition.equalsIgnoreCase("inline")) &&
                !(pInfo[i].mContentID != null || pInfo[i].mContentLocation != null) ||
                (pInfo[i].mContentType == null) ||
                    (!(pInfo[i].mContentType.equals(DocConstants.IMAGE.toString()) ||
                       pInfo[i].mContentType.equals(DocConstants.TEXT.toString())))) {
                mChildCount++;
            }
        }

        // Records built from a document are always messages; only a decoded record can carry false
        // here.
        mIsMessage = true;
        // Duck and profile tags apply only to incoming mail; outgoing records get neither.
        if (! isOutgoing) {
            setDuckTags(meList, cd.getAddressHeaders(TO), cd.getAddressHeaders(CC));
        }

        cd.close();
    }


    /**
     * Utility method to append address' to stringbuffer.
     *
     * @param count number of addresses already written to the stringbuffer.
     * @param sb stringbuffer to apppend addresses to.
     * @param addresses string of comma-seperated list of addresses.
     * @return the updated number of addresses written.
     */
    private int appendAddresses(int count, StringBuffer sb, String addresses) {
        if (addresses != null) {
            synchronized(mAddressParser) { //shared parser, guard all use of it.
                mAddressParser.reset(addresses);
                try {
                    // count rises only when the loop advances to the next address, so a break does
                    // not increment it and at most MAX_TO_ADDR addresses are taken in total. Each
                    // address is appended in normal form followed by a comma, so the list ends
                    // with a trailing comma.
                    for( EmailAddress a = mAddressParser.getNext();
                            (a != null && count < MAX_TO_ADDR);
                            a = mAddressParser.getNext(), count++) {
                        int prevLength = sb.length();
                        sb.append(a.getNormalForm()).append(",");
                        // Example: with 70 characters already written, a 15-character address plus
                        // its comma would reach 86, which exceeds 80. That address is removed and
                        // no later address is tried.
                        if ( sb.length() > MAX_TO_LENGTH ) {
                            sb.setLength(prevLength); //truncate what was just added.
                            break;
                        }
                    }
                } catch (java.text.ParseException e){
                    LOGGER.warning(new StringBuffer()
                        .append("bad address:").append(addresses).append(" ")
                        .append(e.getMessage()).toString());
                }
            }
        }
        return count;
    }

    /**
     * Reads the stored document, fills the record through init, and sets mDate from
     * getResolvedDate given the creation time. The compound document and the stream are closed in
     * finally blocks, and close failures are only logged, so they do not replace an earlier
     * exception.
     */
    SummaryRecMessage(DocPlus dp)
        throws IOException
    {
        super(5, dp);
        // Created before init runs, because setDuckTags adds to it.
        mProfilesTag = new ArrayList();
        InputStream in = dp.getAsInputStream();
        try {
            CompoundDoc cd = new CompoundDoc(in);
            try {
                init(cd, dp.getMeList(), dp.isOutgoing());
                mDate = cd.getResolvedDate(dp.getCreationTime());
            } finally {
                try {cd.close();}catch(IOException ioe){LOGGER.log(Level.SEVERE, "Unable to close compound document", ioe);}
            }
        } finally {
            try {in.close();}catch(IOException ioe){LOGGER.log(Level.SEVERE, "Unable to close document stream", ioe);}
        }

        //propagate the spam flag to the document.
        if (dp instanceof DocPlusPlusImpl) {
            ((DocPlusPlusImpl)dp).setIsSpam(mSpam);
        }
    }

    /**
     * Rebuilds a record from its encoded form. The dec* methods do not restore mDuckTag or
     * mProfilesTag, so both stay null and initialTags adds no duck or profile tags.
     */
    SummaryRecMessage(Text t, boolean useLocal) {
        super(5, useLocal);
        decode(t);
    }

    /**
     * Compares each To and Cc address, lowercased, against meList by exact string equality, so
     * meList entries must be lowercase to match. Each match adds a "$P_" tag, and an address
     * listed twice is tagged twice. If every parsed address matched, the duck tag is Only me; if
     * some matched, Me too; if none matched or none parsed, no duck tag is set.
     */
    private void setDuckTags(String[] meList, String to, String cc){
        if ((meList != null) && ( meList.length != 0)) {
            List list = Arrays.asList(meList);
            int total = 0, found = 0;
            // A local parser, so the shared mAddressParser lock is not needed here.
            EmailAddressParser parser = new EmailAddressParser();

            if (to != null) {
                parser.reset(to);
                try {
                    // A parse error silently ends the scan of this header; addresses seen before
                    // it still count toward total and found.
                    for (EmailAddress a = null; (a = parser.getNext()) != null; ) {
                        String addr = a.getAddress().toLowerCase();
                        if(list.contains(addr)) {
                            //add profile tag.
                            mProfilesTag.add(new StringBuffer().append("$P_").append(addr).toString());
                            found++;
                        }
                        total++;
                    }
                } catch (ParseException pe) {
                }
            }
            // Cc is scanned the same way and adds to the same totals.
            if (cc != null) {
                parser.reset(cc);
                try {
                    for (EmailAddress a = null; (a = parser.getNext()) != null; ) {
                        String addr = a.getAddress().toLowerCase();
                        if(list.contains(addr)) {
                            //add profile tag.
                            mProfilesTag.add(new StringBuffer().append("$P_").append(addr).toString());
                            found++;
                        }
                        total++;
                    }
                } catch (ParseException pe) {
                }
            }

            // Example: one To address that is in meList plus one Cc address that is not gives
            // total 2 and found 1, so the tag is Me too.
            if (total > 0) {
                if (total == found)
                    mDuckTag = DUCK_TAG_ONLYME;
                else if (found > 0)
                    mDuckTag = DUCK_TAG_METOO;
            }
        }
    }

    /**
     * Cuts subject, sender and recipients to at most num characters each; unlike init, it adds no
     * ellipsis.
     */
    protected void truncate(int num) {
        if (mSubject.length() > num) {
            mSubject = mSubject.substring(0, num);
        }
        if (mFrom.length() > num) {
            mFrom = mFrom.substring(0, num);
        }
        if (mTo.length() > num) {
            mTo = mTo.substring(0, num);
        }
    }

    //
    // Decoding methods
    //

    protected void decOptionalFields(Text t, int end) {
        // Reads id-value pairs until t.start reaches end; setField advances t.start past each
        // value, and an unknown id stops decoding with an exception.
        final byte[] buf = t.buf;
        while (t.start < end) {
            byte field_id = buf[t.start++];
            setField(field_id, t);
        }
    }

    protected void decManFixlen(Text t)
    {
        // Reads the three MANDATORY_FIXED_LENGTH bytes in the order encManFixlen writes them and
        // moves t.start past them.
        byte[] b = t.buf;
        int pos = t.start;
        mIsMessage   = b[pos++] != 0;
        mPriority    = (byte)b[pos++];
        mChildCount  = (byte)b[pos++];
        t.start = pos;
    }

    protected void decManVarlen(Text t)
    {
        // Order must match encManVarlen: subject, from, to.
        mSubject = decodeString(t);
        mFrom    = decodeString(t);
        mTo      = decodeString(t);
    }

    private final void setField(int field_id, Text txt)
    {
        // Each one-byte field consumes exactly one byte, while the attachment info lets
        // SummaryInfo.decode read its own length from txt.
        switch (field_id) {
            case OPT_FL_SENSITIVITY:
                mSensitivity = txt.buf[txt.start++];
                break;
            case OPT_FL_STATUS:
                mStatus = txt.buf[txt.start++];
                break;
            case OPT_VL_SUMMARY_ATTACHMENT_INFO:
                mSummaryInfo = SummaryInfo.decode(txt);
                break;
            case OPT_FL_SPAM:
                mSpam = (txt.buf[txt.start++] != 0);
                break;
            default:
                throw new RuntimeException("Unknown FIELD_ID "+field_id);
        }
    }

    /*
    ** Encoding methods
    */
    protected int encSize()
    {
        // The total must cover everything the enc* methods write. It adds the 3 fixed bytes, the
        // three encoded strings, the constants TOFROM (2) and EXT_FIELD (5), SummaryInfo.sizeof
        // for the attachment info, and whatever the superclass counts.
        int length = MANDATORY_FIXED_LENGTH;
        length += getEncodedLength(new String[] {mSubject, mFrom, mTo});
        int TOFROM = 2;
        length += TOFROM;

        int EXT_FIELD = 5;
        length += (EXT_FIELD + SummaryInfo.sizeof(mSummaryInfo));

        length += super.encSize();
        return length;
    }

    protected int encOptionalFields(byte[] buf, int pos)
    {
        // The spam flag is always written, as OPT_FL_SPAM followed by 1 or 0; attachment info is
        // written only when there is at least one entry.
        buf[pos++] = OPT_FL_SPAM;
        buf[pos++] = (byte)(mSpam ? 1: 0);

        if (mSummaryInfo != null && mSummaryInfo.length > 0) {
            pos = SummaryInfo.encode(buf, pos, mSummaryInfo);
        }

        return pos;
    }

    /**
     * Must stay in step with decManFixlen: message flag, priority, child count, one byte each.
     */
    protected int encManFixlen(byte[] buf, int pos)
    {
        //             mIsMessage
        buf[pos++] = (byte)(mIsMessage ? 1 : 0);
        buf[pos++] = mPriority;
        buf[pos++] = mChildCount;
        return pos;
    }

    protected int encManVarlen(byte[] buf, int pos)
    {
        // Same order as decManVarlen; the returned position is where the next section begins.
        pos = encodeString(mSubject, buf, pos);
        pos = encodeString(mFrom, buf, pos);
        pos = encodeString(mTo, buf, pos);
        return pos;
    }

    /** Debug method.
    */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(new StringBuffer().append(" subject:").append(mSubject).toString());
        buf.append(new StringBuffer().append(" from:").append(mFrom).toString());
        buf.append(new StringBuffer().append(" to:").append(mTo).toString());
        buf.append(new StringBuffer().append(" spam:").append(mSpam).toString());
        buf.append(new StringBuffer().append(" duck:").append(mDuckTag).toString());
        // Null entries are reported by index rather than dereferenced.
        if ( mSummaryInfo == null ) {
            buf.append(" summaryinfo: null");
        } else {
            buf.append(new StringBuffer().append(" summaryinfocount:").append(mSummaryInfo.length).toString());
            for (int i =0; i < mSummaryInfo.length; i++) {
                SummaryInfo info = mSummaryInfo[i];
                if (info == null) {
                    buf.append(new StringBuffer().append(" summaryinfo[").append(i).append("] == null").toString());
                } else {
                    buf.append(new StringBuffer().append(" summaryinfo[").append(i).append("] == ").append(info.toString()).toString());
                }
            }
        }
        return buf.toString();
    }

    /**
     * A record whose mIsMessage is false reports only Type, Size and Name, with Name taken from
     * mSubject. Messages also get ids, subject, sender, spam flag, priority, parsed From and To
     * address lists, attachment count, date, tags and attachment info.
     */
    public AList getAList() {
        AList result = new HashtableAList();
        result.putString("Type", mIsMessage ? "Message" : "File");
        result.putInt("Size", mSize);
        if (mIsMessage) {
            result.putString("Docid", String.valueOf(mDocid));
            result.putString("Doctype", mDoctype);
            result.putString("Objectid", String.valueOf(mObjectid));
            result.putString("Collection", mCollection);
            result.putString("Subject", mSubject);
            result.putString("Sender", mFrom);
            result.putInt("Spam", mSpam ? 1 : 0);
            result.putInt(S_PRIORITY, mPriority);

            // Both parses reset the shared parser, so they run under one lock. Only the first From
            // address is kept, while all To addresses are collected. If To parsing fails partway,
            // no To entry is added at all.
            synchronized (mAddressParser) {
                try {
                    mAddressParser.reset(mFrom);
                    EmailAddress a = mAddressParser.getNext();
                    if (a != null) {
                        result.putAList(S_FROM, a.getAsAList());
                    }
                } catch (java.text.ParseException e){
                    LOGGER.warning(new StringBuffer()
                        .append("bad address: ").append(mDocid).append(" ").append(mFrom)
                        .append(" ").append(e.getMessage()).toString());
                } catch (java.lang.RuntimeException e){
                    //ignore.
                }

                try{
                    mAddressParser.reset(mTo);
                    EmailAddress a = mAddressParser.getNext();
                    Vector tos = new Vector();
                    while (a != null) {
                        tos.add(a.getAsAList());
                        a = mAddressParser.getNext();
                    }
                    result.putAListArray(S_TO, (AList[])tos.toArray(new AList[0]));
                } catch (java.text.ParseException e){
                    X.log("SummaryManagerImpl", Level.SEVERE, new StringBuffer().append(mDocid).append(": Parse Exception ").append(mTo).toString(), e);
                } catch (java.lang.RuntimeException e){
                    X.log("SummaryManagerImpl", Level.SEVERE, new StringBuffer().append(mDocid).append(": Runtime Exception ").append(mTo).toString(), e);
                }
            }

            result.putInt(S_ATTACHMENT, mChildCount);
            result.putDate("Date", mDate);

            result.putIntArray("Tags", getTags());

            if (mSummaryInfo != null && mSummaryInfo.length > 0) {
                AList[] lists = new AList[mSummaryInfo.length];
                for (int i = 0; i < mSummaryInfo.length; i++) {
                    lists[i] = mSummaryInfo[i].getAsAList();
                }

                result.putAListArray("AttachmentInfo", lists);
            }
        } else {
            result.putString("Name", mSubject);
        }

        return result;
    }

    /**
     * Example: priority 1, two attachments and spam give $priority_high, has-attachment, $M_spam
     * and $F_Deleted, in that order; priority 3 adds no priority tag.
     */
    public String[] initialTags() {
        ArrayList lst = new ArrayList(5);
        if (mPriority < PRIORITY_NORMAL) {
            lst.add(TAG_PRIORITY_HIGH);
        } else if (mPriority > PRIORITY_NORMAL) {
            lst.add(TAG_PRIORITY_LOW);
        }

        if (mChildCount > 0) {
            lst.add(TAG_HAS_ATTACHMENT);
        }

        if (mSpam) {
            lst.add(TAG_SPAM);
            lst.add(TAG_DELETED);
        }

        if ( mDuckTag != null ) {
            lst.add(mDuckTag);
        }
        if (mProfilesTag != null) {
            lst.addAll(mProfilesTag);
        }

        return (String[])lst.toArray(new String[lst.size()]);
    }

    //
    // Access methods
    //

    private final static String S_SIZE      = "Size";
    private final static String S_SPAM      = "Spam";
    private final static String S_PRIORITY  = "X-Priority";
    private final static String S_ATTACHMENT = "Attachment";
    private final static String S_DOCID     = "Docid";
    private final static String S_SUBJECT   = "Subject";
    private final static String S_SENDER    = "Sender";
    private final static String S_FROM      = "From";
    private final static String S_TO        = "To";

    /**
     * Unknown keys throw a RuntimeException, unlike getString, which returns an empty string.
     */
    public int getInt(String key)
    {
        int result = 0;
        if (key.equals(S_SIZE)) {
            result = mSize;
        } else if (key.equals(S_SPAM)) {
            result = mSpam ? 1 : 0;
        } else if (key.equals(S_PRIORITY)) {
            result = mPriority;
        } else if (key.equals(S_ATTACHMENT)) {
            result = mChildCount;
        } else  {
            throw new RuntimeException("Unknown key "+key);
        }
        return result;
    }

    /**
     * Returns "" for any key other than Docid, Subject or Sender.
     */
    public String getString(String key)
    {
        String result = "";
        if (key.equals(S_DOCID)) {
            result = String.valueOf(mDocid);
        } else if (key.equals(S_SUBJECT)) {
            result = mSubject;
        } else if (key.equals(S_SENDER)) {
            result = mFrom;
        }
        return result;
    }

    private static final AList[] EMPTY_LIST_ARRAY = new AList[0];

    /**
     * Parses the stored sender or recipient string on each call; any other key returns the shared
     * empty array.
     */
    public AList[] getAListArray(String key)
    {
        if (key.equals("From")) {
            return getAddrs(mFrom);
        }
        if (key.equals("To")) {
            return getAddrs(mTo);
        }
        return EMPTY_LIST_ARRAY;
    }

    /**
     * Allocate an array of AList's for each of the addressses in the given string.
     */
    private AList[] getAddrs(String addr) {
        try
        {
            // A fresh parser per call avoids locking the shared mAddressParser; a parse failure is
            // logged and yields an empty array rather than a partial one.
            EmailAddressParser parser = new EmailAddressParser();
            return parser.parseAddresses(addr);
        }
        catch (AddressParseException e)
        {
            X.log("SummaryManagerImpl", Level.INFO, new StringBuffer().append(mDocid).append(": Parse Exception ").append(addr).toString(), e);
            return new AList[0];
        }
    }
}
