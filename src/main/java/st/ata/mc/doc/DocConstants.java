/*
 * Shared header names, media types, subtypes, parameter names, transfer encodings, charset names
 * and disposition words used when parsing document headers. Names and parameters are held as Text
 * so they can be compared directly against parsed header values. Charset and disposition values
 * are plain Strings.
 */
package st.ata.mc.doc;

import st.ata.util.Text;

/*
** A collection of constants which help 
** parsing documents.
*/

public interface DocConstants
{
    //-----------------------------------------------------------------------
    // Content-Type information
    //-----------------------------------------------------------------------
    public static final Text CONTENT_TYPE = new Text("Content-Type");
    /**
     * Top-level media type names, in the same order as the MT_TEXT through MT_MESSAGE codes in
     * Doc.
     */
    public static final Text TEXT = new Text("text");
    public static final Text IMAGE = new Text("image");
    public static final Text AUDIO = new Text("audio");
    public static final Text VIDEO = new Text("video");
    public static final Text APPLICATION = new Text("application");
    public static final Text MULTIPART = new Text("multipart");
    public static final Text MESSAGE = new Text("message");

    /**
     * DocAttachment compares RFC822 and DIGEST against a part's media subtype to decide how to
     * name and size embedded messages.
     */
    public static final Text PLAIN = new Text("plain");
    public static final Text RFC822 = new Text("rfc822");

    /**
     * Content-Type parameter names. BOUNDARY delimits multipart bodies, and NAME and FILENAME can
     * carry the part's filename.
     */
    public static final Text BOUNDARY = new Text("boundary");
    public static final Text NAME = new Text("name");
    public static final Text FILENAME = new Text("filename");

    public static final Text DIGEST = new Text("digest");

    //-----------------------------------------------------------------------
    // Content-Encoding information
    //-----------------------------------------------------------------------
    public static final Text CONTENT_TRANSFER_ENCODING =
        new Text("Content-Transfer-Encoding");
    /**
     * Content-Transfer-Encoding values.
     */
    public static final Text SEVEN_BIT = new Text("7bit");
    public static final Text BASE_64 = new Text("base64");
    public static final Text QUOTED_PRINTABLE =
        new Text("quoted-printable");

    //-----------------------------------------------------------------------
    // Content-Disposition information
    //-----------------------------------------------------------------------
    public static final Text CONTENT_DISPOSITION =
        new Text("Content-Disposition");

    //-----------------------------------------------------------------------
    // Character set information
    //-----------------------------------------------------------------------
    public static final Text CHARSET = new Text("charset");
    /**
     * Lower-case charset names.
     */
    public static final String USASCII = "us-ascii";
    public static final String UTF_8 = "utf-8";
    public static final String ISO_8859_1 = "iso-8859-1";
    public static final String Windows_1252 = "windows-1252";

    /**
     * Disposition words. They match the literal strings that DocAttachment.getPartInfo stores in
     * mContentDisposition.
     */
    public static final String INLINE = "inline";
    public static final String ATTACHMENT = "attachment";
}
