package st.ata.mc.exim.ns;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads logical LDIF lines: a line starting with one space continues the line before it, and
 * that space is dropped. An empty line comes back as "", the end of input as null.
 */
public class LDIFLineReader
{
	private final BufferedReader mReader ;
	private String mNext ;
	private boolean mPeeked ;

	public LDIFLineReader(BufferedReader reader)
	{
		mReader = reader ;
	}

	private String peek() throws IOException
	{
		if (!mPeeked)
		{
			mNext = mReader.readLine() ;
			mPeeked = true ;
		}
		return mNext ;
	}

	public String readLine() throws IOException
	{
		String line = peek() ;
		// Consumes the peeked line so the next peek reads a fresh one.
		mPeeked = false ;
		// The end of input or an empty record separator is returned as it is and is never joined
		// with a following line.
		if (line == null || line.length() == 0) return line ;

		StringBuffer sb = new StringBuffer(line) ;
		String next ;
		// The first line that does not start with a space stays peeked for the next call.
		while ((next = peek()) != null && next.startsWith(" "))
		{
			// Only the single leading space is dropped; any further spaces are kept.
			sb.append(next.substring(1)) ;
			mPeeked = false ;
		}
		return sb.toString() ;
	}
}
