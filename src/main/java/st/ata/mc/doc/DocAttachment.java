/*
 * Walks a compound document once, when it is built, and records a PartInfo for each part it
 * recognizes. scan chooses a branch from the top-level media type, and for multipart from the
 * subtype: alternative, report, or any other. getPartInfo fills in each record and measures its
 * size by reading the part's decoded body to the end through the size overloads. Every record goes
 * into mParts; those flagged as attachments also go into mSummary and raise mAttachments. After
 * construction the accessors only copy or convert these lists, so there is no required order of
 * calls.
 */
package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

/*
** Collects information about the parts and attachments of a compound
** document.
*/

public class DocAttachment
{
    private static final Logger LOGGER =
        Logger.getLogger("st/ata/mc/summarymgr/DocAttachment");
    /**
     * All collections are filled by scan during construction. mParts keeps every recorded part in
     * scan order. mSummary is the subset passed to addPart as attachments, and mAttachments always
     * equals its size.
     */
    private final CompoundDoc mDoc;
    private int mAttachments;
    private final List mParts;
    private final List mSummary;

    /**
     * Key names written by PartInfo.getAsAList.
     */
    private static final String MEDIA_TYPE = "Media-Type";
    private static final String MEDIA_SUBTYPE = "Media-Subtype";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String CONTENT_ID = "Content-Id";
    private static final String CONTENT_LOCATION = "Content-Location";
    private static final String NAME = "Name";
    private static final String SIZE = "Size";
    private static final String PART_NUMBER = "Part-Number";

    /**
     * Subtype and header names compared against parsed Text values in scan, handleAppleDouble and
     * getFileExtension.
     */
    private static final Text PLAIN = new Text( "plain" );
    private static final Text ALTERNATIVE = new Text( "alternative" );
    private static final Text APPLEDOUBLE = new Text( "appledouble" );
    private static final Text APPLEFILE = new Text( "applefile" );
    private static final Text SUBJECT = new Text( "Subject" );
    private static final Text REPORT = new Text( "report" );
    private static final Text RFC822 = new Text( "rfc822" );

    /**
     * Local codes passed to getPartInfo and mapped to the strings "attachment", "inline" and
     * "unknown". They are not the same numbers as Doc.DT_*, where inline is 1 and attachment is 2,
     * so the two sets must not be mixed.
     */
    static final int ATTACHMENT = 0;
    static final int INLINE = 1;
    static final int UNKNOWN = 2;

    /**
     * Adds up the body sizes of every nested part, recursing into compound parts. A part that is
     * neither a SimpleDoc nor a CompoundDoc adds nothing, so a document with no body parts
     * measures 0.
     */
    private static int size( CompoundDoc doc ) throws IOException
    {
        DocStream ds = doc.getBodyParts();
        int len = 0;
        Doc d;
        while( (d = ds.nextDoc()) != null )
        {
            if( d instanceof SimpleDoc )
            {
                len += size( (SimpleDoc)d );
            }
            else if( d instanceof CompoundDoc )
            {
                len += size( (CompoundDoc)d );
            }
		}
        return len;
    }

    private static int size( SimpleDoc doc ) throws IOException
    {
        int len = 0;
        // The count is the number of bytes returned by getBody, read in 8192-byte chunks until
        // read returns -1.
        int bufsize = 8192;
        int bytesRead;
        byte[] buf = new byte[bufsize];
        InputStream is = doc.getBody();
        try
        {
            while( (bytesRead = is.read(buf)) != -1 )
            {
                len += bytesRead;
            }
        }
        finally
        {
            // The stream is closed even when a read throws.
            is.close();
        }
        return len;
    }        

    public DocAttachment( CompoundDoc cd, boolean topLevel ) throws IOException
    {
        mDoc = cd;
        mParts = new ArrayList();
        mSummary = new ArrayList();
        // The scan runs inside the constructor, so a DocAttachment is fully populated before any
        // accessor can be called.
        scan( topLevel );
    }

    private void scan( boolean topLevel ) throws IOException
    {
        int type = mDoc.getMType();
        // A top-level, non-multipart part with attachment disposition becomes part 0. For a nested
        // document (topLevel false) this branch records nothing.
        if( (type == Doc.MT_TEXT ||
			 type == Doc.MT_IMAGE ||
			 type == Doc.MT_AUDIO || 
			 type == Doc.MT_VIDEO ||
			 type == Doc.MT_APPLICATION) &&
			mDoc.getDispositionType() == Doc.DT_ATTACHMENT )
        {
            // single non-multipart attachment
            if( topLevel )
            {
                PartInfo info = getPartInfo( mDoc, 0, ATTACHMENT );
                addPart( info, true );
            }
        }
        else if( type == Doc.MT_MULTIPART )
        {
            int id = 0;
            DocStream ds = mDoc.getBodyParts();
            CompoundDoc dd;
            PartInfo info;
            int attachType;
            // In multipart/alternative every part is an equivalent rendering. Each one is recorded
            // as "unknown" and none counts as an attachment. Each part is cast to CompoundDoc, so
            // a part of any other class raises ClassCastException.
            if( mDoc.getMediaSubtype().equals(ALTERNATIVE) )
            {
                while( (dd = (CompoundDoc)ds.nextDoc()) != null )
                {
                    info = getPartInfo( dd, id++, UNKNOWN );
                    addPart( info, false );
                }
            }
            else if( mDoc.getMediaSubtype().equals(REPORT) )
            {
                // In multipart/report a part counts as an attachment when it is a message/rfc822
                // or has attachment disposition. Every other part is recorded as "unknown".
                while( (dd = (CompoundDoc)ds.nextDoc()) != null )
                {
                    if(  (dd.getMType() == Doc.MT_MESSAGE &&
						  dd.getMediaSubtype().equals(RFC822)) ||
						 dd.getDispositionType() == Doc.DT_ATTACHMENT )
                    {
                        info = getPartInfo( dd, id++, ATTACHMENT );
                        addPart( info, true );
                    }
					else
					{
                        info = getPartInfo( dd, id++, UNKNOWN );
                        addPart( info, false );
					}
                }
            }
            else
            {
                // The first part is treated as the message body, and it counts as an attachment
                // only when its disposition is explicitly attachment.
                dd = (CompoundDoc)ds.nextDoc();
                if( dd != null )
                {
                    if( dd.getMediaSubtype().equals(APPLEDOUBLE) )
                    {
                        // The id advances only when handleAppleDouble actually recorded a part,
                        // which keeps part numbers contiguous.
                        if( handleAppleDouble(dd, id) )
                            ++id;
                    }
                    else
                    {
                        //body
                        attachType = (dd.getDispositionType() == Doc.DT_ATTACHMENT)
							? ATTACHMENT : UNKNOWN;
                        info = getPartInfo( dd, id++, attachType );
                        addPart( info, attachType == ATTACHMENT );
                    }
                }
                // For each later part, inline disposition gives "inline" and anything else gives
                // "attachment", but both kinds are counted. Example: a mixed message with a text
                // body, an inline image and a PDF produces ids 0, 1 and 2, and attachmentCount
                // returns 2.
                while( (dd = (CompoundDoc)ds.nextDoc()) != null )
                {
                    if( dd.getMediaSubtype().equals(APPLEDOUBLE) )
                    {
                        if( handleAppleDouble(dd, id) )
                            ++id;
                    }
                    else
                    {
                        attachType = (dd.getDispositionType() == Doc.DT_INLINE)
							? INLINE : ATTACHMENT;
                        info = getPartInfo( dd, id++, attachType );
                        addPart( info, true );
                    }
                }
            }
        }
        else if( type == Doc.MT_MESSAGE && 
				   mDoc.isMultipart() )
        {
            // This branch is reached only for message/digest or message/rfc822, which are the
            // cases where isMultipart is true for MT_MESSAGE. Every body part here is recorded as
            // an attachment.
            int id = 0;
            DocStream ds = mDoc.getBodyParts();
            Doc dd;
            PartInfo info;
            while( (dd = ds.nextDoc()) != null )
            {
                info = getPartInfo( (CompoundDoc) dd, id++, ATTACHMENT );
                addPart( info, true );
            }
        }
    }

    /**
     * Expects the first inner part to be application/applefile and records the second inner part
     * as the attachment under the given id. It returns false and records nothing if either part is
     * absent or the first part does not match.
     */
    private boolean handleAppleDouble( CompoundDoc subdoc, int id )
		throws IOException
    {
        DocStream ds = subdoc.getBodyParts();
        PartInfo info;
        CompoundDoc dd = (CompoundDoc)ds.nextDoc();
        if( dd != null &&
			dd.getMType() == Doc.MT_APPLICATION &&
            dd.getMediaSubtype().equals(APPLEFILE) )
        {
            dd = (CompoundDoc)ds.nextDoc();
            if( dd != null )
            {
                info = getPartInfo( dd, id, ATTACHMENT );
                addPart( info, true );
                return true;
            }
        }
        return false;
    }

    private void addPart( PartInfo info, boolean isAttachment )
		throws IOException
    {
        // A null info comes from getPartInfo rejecting a part. Such a part is dropped entirely and
        // consumes no count, though the caller has already advanced its id.
        if( info != null )
        {
            mParts.add( info );
            if( isAttachment )
            {
                ++mAttachments;
                mSummary.add( info );
            }
        }
    }

    private static PartInfo getPartInfo( CompoundDoc cd, int partno, int attachType )
		throws IOException

    {
        // isValid always returns true, so the only null results come from the message branches
        // below.
        if( !isValid(cd) )
        {
            return null;
        }
        PartInfo info = new PartInfo();
        info.mPartNo = partno;
        info.mContentType = cd.getMediaType().toString();
        info.mContentDisposition = (attachType == ATTACHMENT)
			? "attachment"
			: (attachType == INLINE) ? "inline" : "unknown";
        info.mContentSubType = cd.getMediaSubtype().toString();
        info.mContentID = cd.getFirstHeader(new Text(CONTENT_ID));
        info.mContentLocation = cd.getFirstHeader(new Text(CONTENT_LOCATION));
        String name = cd.getFilename();
        if( name != null )
		{
            // Every '?' in the filename is replaced with '_'.
            info.mName = name.toString().replace('?', '_');
		}

        if( cd.getMType() == Doc.MT_MESSAGE )
        {
            // For an enclosed rfc822 message without a filename, the name is its Subject plus
            // ".eml", or "noname.eml" if there is no Subject. The size is the summed size of the
            // enclosed message's parts. An empty enclosure yields null.
            if( cd.getMediaSubtype().equals(DocConstants.RFC822) )
            {
                DocStream ds = cd.getBodyParts();
                CompoundDoc dd = (CompoundDoc)ds.nextDoc();
                if( dd != null )
                {
                    if( info.mName == null )
					{
                        String subject = dd.getFirstHeader(SUBJECT);
						String nm = subject!=null ? subject : "noname";
                        info.mName = new StringBuffer()
							.append(nm).append(".eml").toString();
					}
                    info.mSize = size( dd );
                }
                else
                {
                    return null;
                }
            }
            else if( cd.getMediaSubtype().equals(DocConstants.DIGEST) )
            {
                // not supported
                return null;
            }
            else
            {
                // Any other message subtype without a filename is named after the subtype, for
                // example "delivery-status.txt".
                if( info.mName == null )
                    info.mName = new StringBuffer()
                        .append((Object)cd.getMediaSubtype()).append(".txt").toString();
                info.mSize = size( cd );
            }
        }
        else
        {
            // A non-message part without a filename gets a generated name, for example image/png
            // as part 3 gives "ATT3.png".
            if( info.mName == null )
                info.mName =
                    new StringBuffer()
						.append("ATT").append(partno)
						.append( getFileExtension(cd.getMType(), cd.getMediaSubtype()) )
						.toString();
            info.mSize = size( cd );
        }
        return info;
    }

    /**
     * text/plain maps to ".txt" and message/rfc822 maps to ".eml". Any other subtype is appended
     * after a dot, so application/pdf gives ".pdf".
     */
    public static String getFileExtension( int type, Text subtype )
    {
        String ret;
        if( type == Doc.MT_TEXT && subtype.equals(PLAIN) )
        {
            ret = ".txt";
        }
        else if( type == Doc.MT_MESSAGE && subtype.equals(RFC822) )
        {
            ret = ".eml";
        }
        else
        {
            ret = new StringBuffer().append(".").append((Object)subtype).toString();
        }
        return ret;
    }

    private static boolean isValid( CompoundDoc cd ) throws IOException
    {
        return true;
    }

    public int attachmentCount()
    {
        return mAttachments;
    }

    /**
     * Each call returns a new array in scan order.
     */
    public PartInfo[] getPartInfo()
    {
        return (PartInfo[])mParts.toArray( new PartInfo[mParts.size()] );
    }

    public PartInfo[] getSummaryInfo()
    {
        return (PartInfo[])mSummary.toArray( new PartInfo[mSummary.size()] );
    }

    public AList[] getPartsAsAList() throws IOException
    {
        AList[] ret = new AList[mParts.size()];
        PartInfo info;
        for( int i=0; i<mParts.size(); i++ )
        {
            info = (PartInfo)mParts.get(i);
            ret[i] = info.getAsAList();
        }
        return ret;
    }

    public static class PartInfo
    {

        public String mName;
        public int mSize;
        public int mPartNo;
        public String mContentType;
        public String mContentSubType;
        public String mContentDisposition;
        public String mContentID;
        public String mContentLocation;

        /**
         * Content-Id and Content-Location are added only when present. The other six keys are
         * always written.
         */
        public AList getAsAList()
        {
            AList alist = new HashtableAList();
            alist.putString( NAME, mName );
            alist.putInt( SIZE, mSize );
            alist.putInt( PART_NUMBER, mPartNo );
            alist.putString( MEDIA_TYPE, mContentType );
            alist.putString( MEDIA_SUBTYPE, mContentSubType );
            alist.putString( CONTENT_DISPOSITION, mContentDisposition );
            if( mContentID != null ) alist.putString( CONTENT_ID, mContentID);
            if( mContentLocation != null ) alist.putString( CONTENT_LOCATION, mContentLocation);
            return alist;
        }

        public String toString()
        {
            return new StringBuffer()
				.append("[")
				.append(mName).append(":")
                .append(mSize).append(":")
                .append(mPartNo).append(":")
                .append(mContentType).append(":")
                .append(mContentSubType).append(":")
                .append(mContentDisposition).append(":")
                .append(mContentID).append(":")
                .append(mContentLocation).append("]")
				.toString();
        }

    }
}
