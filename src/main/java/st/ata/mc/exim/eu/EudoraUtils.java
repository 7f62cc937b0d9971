/*
 * Writes imported Eudora messages in MIME form. It turns an attachment file into Content-Type,
 * Content-Disposition and base64 transfer headers whose body lives in a temporary file, writes
 * header lines folded near 78 bytes, locates attachment files and formats dates. writeHeader
 * encodes the name as ASCII, and the value as ASCII when possible, otherwise as RFC 2047 base64
 * encoded words in ISO-8859-1 or UTF-8 built by encode. The three charset encoders are shared
 * static state reset after every use, and writeHeader is synchronized so only one thread drives
 * them at a time.
 */
package st.ata.mc.exim.eu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import st.ata.io.Base64Encoder;
import st.ata.io.IOUtil;
import st.ata.mc.doc.DocConstants;
import st.ata.util.AList;
import st.ata.util.Text;
import st.ata.util.X;

public class EudoraUtils {
	private static final Logger LOGGER = Logger.getLogger(EudoraUtils.class.getName());

	/**
	 * Dot-separated extension lists searched by getContentTypeFromExt, which checks images, then
	 * video, then audio.
	 */
	public static final Text AUDIO_FILES
		= new Text(".wav.mp3.snd.mdi");

	public static final Text IMAGE_FILES
		= new Text(".bmp.tif.jpg.gif.png.wmf.xpm");

	public static final Text VIDEO_FILES = new Text(".avi.wmv");
	public static final Text APPLIC_FILES = new Text(".exe.com");

	private static String CONTENT_TYPE
		= DocConstants.CONTENT_TYPE.toString();

	private static String CONTENT_DISPOSITION
		= DocConstants.CONTENT_DISPOSITION.toString();

	private static String CONTENT_TRANSFER_ENCODING
		= DocConstants.CONTENT_TRANSFER_ENCODING.toString();

	/**
	 * Shared, stateful encoders; each use in writeHeader is followed by reset so the next call
	 * starts clean.
	 */
	private static CharsetEncoder mAsciiEncoder;
	private static CharsetEncoder mISO8859_1Encoder;
	private static CharsetEncoder mUTF8Encoder;

	static {
		mAsciiEncoder = Charset.forName("US-ASCII").newEncoder();
		mISO8859_1Encoder = Charset.forName("ISO-8859-1").newEncoder();
		mUTF8Encoder = Charset.forName("UTF-8").newEncoder();

	}

	/**
	 * getDateFormat formats with the first pattern: weekday, day, month, two-digit year, time and
	 * zone.
	 */
	private static SimpleDateFormat[] formats = {
		new SimpleDateFormat("EEE, d MMM yy HH:mm:ss Z"),
		new SimpleDateFormat("EEE, d MMM yy HH:mm:ss"),
		new SimpleDateFormat("EEE, d MMM yy HH:mm Z"),
		new SimpleDateFormat("EEE, d MMM yy HH:mm"),
		new SimpleDateFormat("d MMM yy HH:mm:ss Z"),
		new SimpleDateFormat("d MMM yy HH:mm:ss"),
		new SimpleDateFormat("d MMM yy HH:mm Z"),
		new SimpleDateFormat("d MMM yy HH:mm"),
		new SimpleDateFormat("d/M/yy HH:mm"),
		new SimpleDateFormat("EEE M/d/yyyy HH:mm"),
		new SimpleDateFormat("M/d/yy HH:mm:ss"),
		new SimpleDateFormat("EEE d MMM yy HH:mm:ss Z"),
		new SimpleDateFormat("EEE MMM d HH:mm:ss yy"),
		new SimpleDateFormat("EEE MMM d HH:mm:ss yy Z"),
		new SimpleDateFormat("EEE MMM d HH:mm:ss Z yy"),
		new SimpleDateFormat("EEE, MMM yyyy HH:mm:ss"),
		new SimpleDateFormat("EEE dd-MMM-yyyy HH:mm:ss"),
		new SimpleDateFormat("EEE, dd MMM yyyy HH.mm.ss Z"),
		new SimpleDateFormat("EEE MMM dd, yyyy"),
		new SimpleDateFormat("dd-MMM-yyyy"),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z"),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm Z"),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
		new SimpleDateFormat("yyyy-MM-dd")
	};

    /** preferred length of a folded header line */
    public final static int BYTES_PER_LINE
		= 78;
    /**
     * Eight-space indent written at the start of each folded continuation line; writeHeader counts
     * its length as bytes already used on that line.
     */
    public final static byte[] SPACES = "        ".getBytes();
    protected static final byte[] COLON = ": ".getBytes();
    protected static final byte[] CRLF = "\r\n".getBytes();
	public static final String DATE = "Date";
	public static final String RECEIVED = "Received";


	/** Build up a header showing the file as an attachment.
     * Sets up the following headers:
	 * <p><ul>
	 * <li>ContentType</li>
	 * <li>ContentDisposition</li>
	 * <li>ContentTransferEncoding</li>
     * <li>IsMultipart</li>
     * <li>BodyName</li>
	 * </ul></p>
	 * @param filename absolute pathname of the attachment file
	 * @param headers the header list that we will modify
	 */
	public static void makeHeaderFromFileName(Text filename, AList headers)
	throws IOException
	{
		// The extension is everything after the last dot; with no dot it stays the Text.EMPTY
		// instance, which getContentTypeFromExt tests by identity to choose text/plain.
		int lastDotIndex = filename.lastIndexOfByte((byte)'.');
		Text xtension = Text.EMPTY;
		if (lastDotIndex != -1) {
			xtension = new Text(filename.buf, lastDotIndex + 1, filename.end);
		}

		File tempFile = IOUtil.getTempFile();
		File oFile = new File(filename.toString());
		X.check(oFile.exists(), new StringBuffer().append(oFile.getPath()).append("=>")
			.append(oFile.getAbsolutePath()).append("=>")
			.append(oFile.getName()).toString()
		);

		// The file's contents are base64 encoded into the temporary file that BodyName later
		// names, so the headers describe a body already in its transfer encoding.
		Base64Encoder.encode(oFile, tempFile);

		/* compute a content type, disposition */
		headers.putString(CONTENT_TYPE, getContentTypeFromExt(xtension));
		headers.putString(CONTENT_DISPOSITION, getContentDispFromFN(
			oFile.getName())
		);

		/* saved body is base64 encoded */
		headers.putString(CONTENT_TRANSFER_ENCODING,
			DocConstants.BASE_64.toString()
		);

		/* the MBX Document is a single part */
		headers.putInt("IsMultipart", 0);

		/* BodyName Points to the base64 encoded inline file contents
		 * in its own file.
		 */
		headers.putString("BodyName", tempFile.getAbsolutePath());
	}

	/**
	 * Describes an attachment whose file could not be found: text/plain, disposition filename
	 * 'missing <name>', and BodyName pointing at a new temporary file.
	 */
	public static void makeMissingAttachment(Text filename, AList headers)
	throws IOException
	{
		File tempFile = IOUtil.getTempFile();

		/* a tiny placeholder message */
		headers.putString(CONTENT_TYPE, "text/plain");

		headers.putString(CONTENT_DISPOSITION, getContentDispFromFN(
			"missing " + filename.toString())
		);

		/* saved body is base64 encoded */
		headers.putString(CONTENT_TRANSFER_ENCODING,
			DocConstants.BASE_64.toString()
		);

		/* the MBX Document is a single part */
		headers.putInt("IsMultipart", 0);

		/* BodyName Points to the base64 encoded inline file contents
		 * in its own file.
		 */
		headers.putString("BodyName", tempFile.getAbsolutePath());
	}


	private static String getContentTypeFromExt(Text exn) {
		if (exn == Text.EMPTY)
			return "text/plain";

		// Wrapping as '*jpg*' lets the extension match anywhere within a dot-separated list such
		// as IMAGE_FILES, giving 'Image/jpg'; the extension keeps the case it was found in.
		Text extn = new Text(
			new StringBuffer().append("*").append(exn).append("*").toString()
		);

		if (Text.matchWildCard(IMAGE_FILES, extn))
			return new StringBuffer().append("Image/").append(exn).toString();

		if (Text.matchWildCard(VIDEO_FILES, extn))
			return new StringBuffer().append("Video/").append(exn).toString();

		if (Text.matchWildCard(AUDIO_FILES, extn))
			return new StringBuffer().append("Audio/").append(exn).toString();

		if (exn.equals("eml"))
			return "message/rfc822";

		if (exn.equals("txt"))
			return "text/plain";

		if (exn.equals("htm") || exn.equals("html"))
			return "text/html";

		// Unknown extensions become Application/<ext>, e.g. 'pdf' gives 'Application/pdf'.
		return new StringBuffer().append("Application/").append(exn).toString();

	}

	private static String getContentDispFromFN(String filename)
	{
		return new StringBuffer()
			.append("attachment;filename=")
			.append(filename).toString();
	}

    public static synchronized void writeHeader(OutputStream out, String hname,
			String hvalue) throws IOException
	{
		// Header names must be pure ASCII; anything else is logged and rejected with an
		// IOException.
		if (mAsciiEncoder.canEncode(hname) == false) {
			String emsg = new StringBuffer().append("Cannot encode header name: ")
				.append(hname).toString();
			LOGGER.warning(emsg);
			throw new IOException(emsg);
		}

		byte[] name;

		ByteBuffer bb = mAsciiEncoder.encode(CharBuffer.wrap(hname));
		mAsciiEncoder.reset();
		name = new byte[bb.limit()];
		// Copies only the encoded bytes up to limit, since the buffer's backing array can be
		// longer.
		System.arraycopy(bb.array(), 0, name, 0, name.length);

		byte[] value;
		// The value's encoding is chosen in order: ASCII, then ISO-8859-1, then UTF-8. The last
		// two produce encoded words through encode.
		if (mAsciiEncoder.canEncode(hvalue)) {
			ByteBuffer bb1 = mAsciiEncoder.encode(CharBuffer.wrap(hvalue));
			mAsciiEncoder.reset();
			value = new byte[bb1.limit()];
			System.arraycopy(bb1.array(), 0, value, 0, value.length);

		} else if (mISO8859_1Encoder.canEncode(hvalue)) {
			value = encode(mISO8859_1Encoder, "ISO-8859-1", hvalue);
			mISO8859_1Encoder.reset();

		} else {
			value = encode(mUTF8Encoder, "UTF-8", hvalue);
			mUTF8Encoder.reset();

		}
		if (name.length > 498) {
			String emsg = new StringBuffer().append("header name too long: ")
				.append(hname).toString();
			LOGGER.warning(emsg);
			throw new IOException(emsg);
		}

		out.write(name);
		out.write(COLON);
		int written = name.length + COLON.length;
		int toWrite = value.length;
		int pos = 0;
		int i;
		// Normally 78; only when the name and ': ' leave under 2 bytes of room does the limit grow
		// to twice the prefix plus 2, e.g. a 90-byte name gives written 92 and a limit of 186.
		int effective_BYTES_PER_LINE = (BYTES_PER_LINE > 2 + written)?
			BYTES_PER_LINE : (2 * written) + 2;
		while (written + toWrite > effective_BYTES_PER_LINE) {
			// Looks back from the byte that would end the line for the last space after pos; e.g.
			// 'Subject: ' makes written 9, so the first search starts at value index 69.
			for (i = pos + effective_BYTES_PER_LINE - written;
			i > pos && value[i] != ' '; i--);
			if (i == pos) { // we didn't find a space
				// No space before the limit: search forward from one past it for the first space;
				// if none remains, folding stops and the rest is written as one long line.
				for (i = pos + effective_BYTES_PER_LINE - written + 1;
				 i < value.length && value[i] != ' ';
				 i++);
				if (i >= value.length) {
					break;
				} else if (i < 0 || value[i] != ' ') {
					break;
				}
			}
			// Breaks before the space, so the space stays at the start of the next segment, after
			// the eight-space indent.
			out.write(value, pos, i - pos);
			out.write(CRLF);
			pos = i;
			toWrite = value.length - i;
			written = SPACES.length;
			out.write(SPACES);
		}
		{ // emit a warning if we exceeded maximum allowed (998)
			// Counts how far the final unfolded piece overruns the 998-byte line limit, given the
			// bytes already on the line; this only logs a warning, and the value is still written.
			int beyondLineLimit
				= (value.length - pos) - (998 - written);
			if(beyondLineLimit > 0) {
				String valString = new String(value);
				String valStringClip = null;
				int cut = 25;
				// Values over 60 characters appear in the log as their first and last 25
				// characters around '[...]'.
				if(valString.length() > cut * 2 + 10){
				valStringClip = new StringBuffer().append(valString.substring(0, cut))
			 			.append("[...]").append(valString.substring(
			 												valString.length() - cut))
			 			.toString();
				}else{
					valStringClip = valString;
				}
				LOGGER.warning(
				    new StringBuffer().append("rfc822 required line length exceeded by ")
					.append(beyondLineLimit)
				    .append(" bytes by header ")
					.append(new String(name))
                    .append(":").append(valStringClip).toString()
				);
			}
		}

		// write the rest

		out.write(value, pos, value.length - pos);
		out.write(CRLF);
    }

	private static byte[] encode(CharsetEncoder encoder, String name,
			String value) throws IOException
	{
		// Builds one or more encoded words '=?charset?B?...?= ', each followed by a space that
		// writeHeader can use as a fold point between words.
		value = value.trim();
		byte[] pre=(new StringBuffer()).append("=?").append(name).append("?B?").toString().getBytes();
		byte[] post="?= ".getBytes();
		// For ISO-8859-1 the prefix '=?ISO-8859-1?B?' is 15 bytes, leaving 75-15-3 = 57 bytes and
		// blocks of 42 one-byte characters; for UTF-8 the 46 raw bytes divide by its 3-byte
		// maximum to give 15 characters.
		int avail = 75 - pre.length - post.length;
		// Converts the base64 room to raw bytes (times 3/4) and then to characters using the
		// charset's maximum width, e.g. 62*3/4 = 46 bytes.
		int maxChars= (int)((avail * 3/4) / encoder.maxBytesPerChar());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		do{
			//split value in maxChars blocks,
			//avoiding splitting words
			String toEncode;

			if (value.length() > maxChars) {
				int p;

				// Scans back from maxChars for whitespace so words are not split; the whitespace
				// character itself is dropped between blocks.
				for (p = maxChars; p >= 0;
					p--) {
					if (Character.isWhitespace(value.charAt(p)))
						break;
				}

				// When there is no whitespace, or only at index 0, the whole remainder becomes one
				// encoded word even if it is longer than maxChars.
				if (p > 0) {
					toEncode = value.substring(0,p);
					value = value.substring(p+1);
				} else {
					toEncode = value;
					value = null;
				}
			} else {
				toEncode = value;
				value = null;
			}

			CharBuffer cb = CharBuffer.wrap(toEncode);
			ByteBuffer bb = encoder.encode(cb);
			
			bos.write(pre);
			bos.write(Base64Encoder.encode(bb.array(), 0, bb.limit()));
			bos.write(post);
		}while(value !=null);
		return bos.toByteArray();
	}

	/**
	 * The boundary depends only on level, so nested multiparts get distinct boundaries while parts
	 * at the same level share one.
	 */
	public static String getUniqueBoundary(int level) {
        return new StringBuffer().append("WPMail_eudora_importer_boundary_Part_").
	        append(level).toString();
	}

	/**
	 * Returns the eudoraDir/attach directory, or null when it cannot be read.
	 */
	static File findAttachDir(File eudoraDir)
	{
		File result = new File(eudoraDir,"attach");
		if (! result.canRead())
		{
			result = null;
		}
		return result ;
	}
	
	/**
	 * Tries path as given, then its last component inside mAttachDir, so C:\Eudora\attach\a.pdf is
	 * looked up as a.pdf. Returns null when neither is readable.
	 */
	public static File getAttachmentFile(File mAttachDir, String path)
   {
       File result = new File(path);
       if (result.canRead())
       {
           return result ;
       }
       if (null != mAttachDir)
       {
           // Backslashes become slashes so the name is taken after the last separator of either
           // style; with no separator, loc is -1 and the whole path is used.
           path = path.replace('\\','/');
           int loc = path.lastIndexOf('/');
           String name = path.substring(loc+1);
           result = new File(mAttachDir,name);
           if (result.canRead())
           {
               return result ;
           }
       }
       return null ;
   }
	
	public static String getDateFormat(Date date) {
		return formats[0].format(date);
	}
}
