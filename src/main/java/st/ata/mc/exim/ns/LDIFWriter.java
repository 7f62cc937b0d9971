/*
 * Writes records as LDIF-style text. Each record becomes a dn line, one line per other key, member
 * lines for the "members" array, and an objectclass line, followed by a blank line. Long lines are
 * folded at LINE_LEN, and values with bytes outside printable ASCII are written as Base64.
 */
package st.ata.mc.exim.ns;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import st.ata.util.AList;

import java.util.Base64;

public class LDIFWriter
{
	PrintWriter mPw ;

	public static final int LINE_LEN = 77 ; // chars per output line, continuation space included
	public static final String SEP = ":" ;
	static Base64.Encoder encoder = Base64.getEncoder() ;

	public LDIFWriter(PrintWriter pw)
	{
		mPw = pw ;
	}

	private void writeLine(String fn, String fv)
	{
		String line = fn + ": " + fv ;

		// A Base64 value arrives as ": <data>", so joining it directly to the name gives "name::
		// <data>".
		if (fv.startsWith(":"))
			line =  fn + SEP + fv;

		int more = line.length() ;
		int maxchars = LINE_LEN ;

		// For a 200-char line, the first segment holds 77 chars, then " " plus 76, then " " plus
		// 47, and each segment ends with a newline.
		while (more > 0)
		{
			int temp = Math.min(maxchars, more) ;
			String str = line.substring(line.length() - more, line.length() - more + temp) ;
			if (more != line.length())
				mPw.print(" " + str) ;
			else
			{
				maxchars-- ; // continuation lines lose one char to the leading space
				mPw.print(str) ;
			}
			more -= temp ;
			mPw.print('\n') ;
		}
	}


	public void writeNextRecord(AList record) throws IOException
	{
		String dn = record.getString("dn") ;

		// A record with an empty dn produces no output at all.
		if (dn.equals("")) return ;

		writeLine("dn", dn) ;

		String[] keys  = record.getKeyArray() ;
		for (int i = 0 ; i < keys.length ; i++)
		{
			if (keys[i].equals("dn")) continue ;

			if (keys[i].equals("members"))
			{
				String[] members = record.getStringArray("members") ;
				for (int j = 0 ; j < members.length ; j++)
				{
					writeLine("member", members[j]) ;
				}
				continue ;
			}

			String fv = record.getString(keys[i]) ;

			// Member values above are written as given; only other fields are tested for Base64.
			if (needBase64Encoding(fv.getBytes(StandardCharsets.UTF_8)))
			{
				fv = ": " + encoder.encodeToString(fv.getBytes(StandardCharsets.UTF_8)) ;
			}

			writeLine(keys[i], fv) ;
		}

		writeLine("objectclass", "top") ; // add objectclass = top

		mPw.print('\n') ;
	}

	public void close()
    {
        mPw.flush();
        mPw.close();
    }

	private boolean needBase64Encoding(byte[] fv)
	{
		// use b64 if characters are out of range 32 - 127 (ascii range)
		for (int i = 0 ; i < fv.length ; i++)
		{
			// Java bytes are signed, so every byte of a non-ASCII UTF-8 character is negative and
			// fails the lower bound. Tab is the one control byte allowed.
			if ((fv[i] < 32 || (fv[i] > 127)) && fv[i] != 9)
				return true ;
		}

		return false ;
	}
}
