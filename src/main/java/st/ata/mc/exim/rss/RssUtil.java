/*
 * Renders one parsed feed item as a message of header lines followed by a small HTML body and
 * reports how many bytes it wrote. writeDoc writes headers in a fixed sequence, mapping internal
 * names to output header names through HEADER_MAPPINGS, and then writes the HTML body. Each helper
 * returns its byte count, and the total becomes the item size that RssStorageProtocol uses to
 * place items end to end in one buffer. Null item fields are omitted.
 */
package st.ata.mc.exim.rss;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import st.ata.mc.exim.ExImUtil;

public class RssUtil {
    
    private static final Logger LOGGER
                                  = Logger.getLogger(RssUtil.class.getName());
    
    /**
     * Maps the names used in writeDoc to output header names: the item title becomes Subject, the
     * source becomes From, and feed-only fields get X- headers.
     */
    public static final Map HEADER_MAPPINGS = new HashMap();
    
    static {
        HEADER_MAPPINGS.put( "AUTHOR", "X-Author-WPMail-Rss" );
        HEADER_MAPPINGS.put( "COMMENTS", "X-Comments-WPMail-Rss" );
        HEADER_MAPPINGS.put( "DESCRIPTION", "X-Description-WPMail-Rss" );
        HEADER_MAPPINGS.put( "GUID", "X-Guid-WPMail-Rss" );
        HEADER_MAPPINGS.put( "LINK", "X-Link-WPMail-Rss" );
        HEADER_MAPPINGS.put( "PUBDATE", "X-Pubdate-WPMail-Rss" );
        
        HEADER_MAPPINGS.put( "DATE",  "Date" );
        HEADER_MAPPINGS.put( "TITLE",  "Subject" );
        HEADER_MAPPINGS.put( "SOURCE", "From" );
        HEADER_MAPPINGS.put( "MIME-Version",  "MIME-Version"  );

        HEADER_MAPPINGS.put( "X-WPMail-Content-Type",  "X-WPMail-Content-Type" );
        HEADER_MAPPINGS.put( "Content-Type", "Content-Type" );
    }
    
    private static int writeHdr(final OutputStream out,
                                final String hdr, String hdrVal
                               ) 
    throws IOException
    {
        // Every name that writeDoc passes has an entry here, so the lookup yields the header name
        // to write.
        String key = (String)HEADER_MAPPINGS.get(hdr);
        return ExImUtil.writeHeader( out, key, hdrVal );
    }
    
    /**
     * Inserts " GMT" before the numeric zone offset of an ISO 8601
     * date-time; other strings are only trimmed.
     */
    private static String un8601(final String s)
    {
        String s2 = s.trim();
        int size = s2.length();
        // Matches the shape yyyy-mm-ddThh:mm:ss followed by a sign and hh:mm, checking dashes at 4
        // and 7, T at 10, the colon three characters from the end and the sign six characters from
        // the end.
        if (   size > 10
            && s2.charAt(4) == '-'
            && s2.charAt(7) == '-'
            && s2.charAt(10) == 'T'
            && s2.charAt(size -1 - 2) == ':'
            && (s2.charAt(size -1 - 5) == '+'
                 || s2.charAt(size-1 - 5) == '-'
               )
           ) 
        {
            // Example: 2004-05-12T10:20:30+02:00 has length 25, a colon at 22 and a plus at 19, so
            // it becomes 2004-05-12T10:20:30 GMT+02:00; a value ending in Z fails the checks and
            // is only trimmed.
            s2 = s2.substring(   0, size - 1 - 5)
                + " GMT"
                + s2.substring(size-1 - 5);
        }
        return s2;
    }
    
    protected static int writeDoc(
      final OutputStream out,
      final st.ata.mc.exim.rss.RssParserNew.DataUnit dataUnit,
      final String source
    )
    throws IOException {
       int size = 0;
       // Header order is fixed: MIME and content type headers first, then the source and item
       // fields, then the dates and title, and finally the body.
       size+=writeHdr(out, "MIME-Version", "1.0");
       size+=writeHdr(out, "X-WPMail-Content-Type", "feed/rss");
       size+=writeHdr(out, "Content-Type", "text/html");
       
       size+=writeDataUnit(out, "SOURCE", source);
       size+=writeDataUnit(out, "AUTHOR", dataUnit.mAuthor );
       size+=writeDataUnit(out, "COMMENTS", dataUnit.mComments );
       size+=writeDataUnit(out, "GUID", dataUnit.mGuid );
       size+=writeDataUnit(out, "LINK", dataUnit.mLink );
       
       final boolean hasPubDate = dataUnit.mPubDate != null;
       final boolean hasDate = dataUnit.mDate != null;
       
       if (hasPubDate) {
           size+=writeHdr(out, "PUBDATE", un8601( dataUnit.mPubDate.toString() ) );
       }
       
       // DATE prefers the item's own date and falls back to its publication date, so an item with
       // only a pubdate still gets a Date header and one with neither gets none.
       if (hasDate ) {
           size+=writeHdr(out, "DATE",  un8601( dataUnit.mDate.toString() ) );
       } else if (hasPubDate) {
           size+=writeHdr(out, "DATE",  un8601( dataUnit.mPubDate.toString() ) );
       }
       
       size+=writeDataUnit(out, "TITLE", dataUnit.mTitle);
       // Body bytes are counted too, so the returned size covers the whole rendered item.
       size+= writeHTMLData(out, dataUnit);
       
       return size;
    }
    
    private static int writeHTMLData
      (final OutputStream out,
       final RssParserNew.DataUnit dataUnit
      )  throws IOException
    {
        int size = 0;
        final String CRLF = "\r\n";
       
        StringBuffer buf = new StringBuffer();
        // Each line is prefixed with CRLF, so the body opens with a line break before the HTML
        // tag.
        buf.append( CRLF + "<HTML>" );
   
        buf.append( CRLF + "  <BODY>" );
        buf.append( CRLF + "    <P>" );
        buf.append( CRLF );
        
        // A missing or blank description is left out; otherwise it is copied without escaping and
        // followed by two line breaks.
        if ( dataUnit.mDescription != null )
        {
            final String desc = dataUnit.mDescription.toString().trim();
            if (desc.length() > 0) {
              buf.append(desc);
              buf.append("<BR><BR>");
            }
           
        }
        if ( dataUnit.mLink != null )
        {
           // The link is escaped once and then used both as the href and as the visible text.
           final String link = escapeHtml( dataUnit.mLink.toString().trim() );
           buf.append("<A HREF=\"" + link + "\">" + link + "</A>");
        }
       
       buf.append( CRLF + "    </P>" );
       buf.append( CRLF + "  </BODY>" );
       buf.append( CRLF + "</HTML>" );
       buf.append( CRLF );
       // getBytes uses the platform default charset, and the returned count is the number of bytes
       // written for the body.
       return ExImUtil.writeBytesToStream(out, buf.toString().getBytes() );
    }
    
    private static String escapeHtml(final String s)
    {
        // Replaces the five HTML-special characters with entities, e.g. a?x=1&y=2 becomes
        // a?x=1&amp;y=2.
        final StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private static int writeDataUnit
      (
       final OutputStream out,
       final String hdrName,
       final StringBuffer hdrValue
      )
    throws IOException {
        
        int size = 0;
        // A null field writes nothing and adds 0 to the size.
        if( null!= hdrValue )
        {
            size += writeDataUnit(out, hdrName, hdrValue.toString().trim());
        }
        return size;
    }
    
    /**
     * Writes a header with line breaks in the value replaced by spaces.
     */
    private static int writeDataUnit
      (
       final OutputStream out,
       final String hdrName,
       String hdrValue
      )
    throws IOException {
        int size = 0;
        if( null!= hdrValue )
        {
            // Example: Line1, CR, LF, Line2 becomes Line1 followed by two spaces and Line2, which
            // keeps the header value on one line.
            hdrValue = hdrValue.toString().trim().replace('\r',' ')
                     .replace('\n',' ');
            size += writeHdr( out, hdrName, hdrValue );
        }
        return size; 
    }
    
    private static int writeDate
      (
       final OutputStream out,
       final String hdrName,
       final String hdrValue
      )
    throws IOException {
        int size = 0;
        
        return size;
    }
    
}
