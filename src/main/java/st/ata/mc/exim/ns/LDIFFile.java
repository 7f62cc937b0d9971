/*
 * Reads a UTF-8 file of "name: value" records separated by blank lines and returns one record per
 * getNextRecord call, or null once the reader is exhausted. Successive calls share the reader's
 * position.
 */
package st.ata.mc.exim.ns;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Vector;

import st.ata.util.AList;
import st.ata.util.FileUtil;
import st.ata.util.HashtableAList;
import st.ata.util.X;

public class LDIFFile
{
	LDIFLineReader mLR ;
	static Base64.Decoder decoder = Base64.getMimeDecoder() ;
	public LDIFFile(String f) throws FileNotFoundException, UnsupportedEncodingException
	{
		mLR = new LDIFLineReader(new BufferedReader(new InputStreamReader(new DataInputStream(FileUtil.createFileInputStream(f)), "UTF8"))) ;
	}

	private String skipBlankLines() throws IOException
	{
		String line = null ;
		while ((line = mLR.readLine()) != null && line.length() == 0) ;
		return line ;
	}
	public AList getNextRecord() throws IOException
	{
		int totalsize = 0 ;
		// Blank lines before a record are consumed here. A null result means no record is left.
		String line = skipBlankLines() ;
		if (line == null) return null ;

		AList record = new HashtableAList() ;
		java.util.Vector members = new Vector() ;
		// A line that is blank after trimming ends the record, and the next call resumes after it.
		while (line != null && line.trim().length() != 0)
		{
			totalsize += line.length() ;
			int idx = line.indexOf(':') ;

			X.check(idx >= 0) ;

			// Field names are kept in lower case.
			String fn = line.substring(0,idx).toLowerCase() ;
			// The value starts just past the colon: "cn: Ann" gives "Ann", while "cn:: xyz" gives
			// ": xyz", whose leading colon marks a Base64 value.
			String fv = line.substring(fn.length() + 1).trim() ;
			if (fv.startsWith(":"))
			{
				fv = fv.substring(1).trim() ;
				fv = new String(decoder.decode(fv), "UTF8") ;
			}

			// Repeated member lines are gathered in order and stored together under "members" as a
			// string array.
			if (fn.equals("member"))
			{
				members.add(fv) ;
			}
			else
			{
				record.putObject(fn, fv) ;
			}

			line = mLR.readLine() ;
		}

		if (members.size() > 0)
		{
			String[] membersarray = new String[members.size()] ;
			for (int i = 0 ; i < membersarray.length ; i++)
				membersarray[i] = (String) members.elementAt(i) ;

			record.putStringArray("members", membersarray) ;
		}

		// This is the sum of the field lines' character counts, without line ends.
		record.putInt("record-size", totalsize) ;

		return record ;
	}


}
