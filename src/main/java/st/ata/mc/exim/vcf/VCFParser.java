package st.ata.mc.exim.vcf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import st.ata.util.FileUtil;
import st.ata.util.Parameter;
import st.ata.util.ParseException;
import st.ata.util.ParsedEntity;

/**
 * Reads the vCards of a file or stream one at a time, on VCardParser's property lines.
 */
public class VCFParser
{
  private static final String[] TOKENS = {
    // 1-53: TYPE values
    "DOM", "INTL", "POSTAL", "PARCEL", "HOME", "WORK", "PREF", "VOICE", "FAX", "MSG",
    "CELL", "PAGER", "BBS", "MODEM", "CAR", "ISDN", "VIDEO", "AOL", "APPLELINK", "ATTMAIL",
    "CIS", "EWORLD", "INTERNET", "IBMMAIL", "MCIMAIL", "POWERSHARE", "PRODIGY", "TLX", "X400", "GIF",
    "CGM", "WMF", "BMP", "MET", "PMB", "DIB", "PICT", "TIFF", "PDF", "PS",
    "JPEG", "QTIME", "MPEG", "MPEG2", "AVI", "WAVE", "AIFF", "PCM", "X509", "PGP",
    "TEXT", "TELEX", "OTHER",
    // 54-57: VALUE
    "INLINE", "URL", "CONTENT-ID", "CID",
    // 58-61: ENCODING
    "7BIT", "8BIT", "QUOTED-PRINTABLE", "BASE64"
  };
  private static final Map TOKEN_MAP = new HashMap();
  static
  {
    for (int i = 0; i < TOKENS.length; i++)
    {
      // Numbered from 1 so that getInt can use 0 for unknown: "DOM" is 1, "TEXT" 51, "INLINE" 54,
      // "7BIT" 58 and "BASE64" 61.
      TOKEN_MAP.put(TOKENS[i], new Integer(i + 1));
    }
  }

  private VCardParser mParser;

  public VCFParser()
  {
  }

  /**
   * Returns the vCard 2.1 token number of a bare parameter (upper case), 0 when unknown.
   */
  public static int getInt(String token)
  {
    // The lookup is case-sensitive, so "home" gives 0 while "HOME" gives 5.
    Integer i = (Integer) TOKEN_MAP.get(token);
    return (i == null) ? 0 : i.intValue();
  }

  public static void write(OutputStream out, String s) throws IOException
  {
    // getBytes uses the platform's default charset.
    out.write(s.getBytes());
  }

  public void reset(String path) throws IOException
  {
    reset(FileUtil.createFileInputStream(path));
  }

  public void reset(InputStream in) throws IOException
  {
    // Any earlier input is closed first, so one VCFParser can be reused for several inputs.
    close();
    // A BufferedInputStream is added only when the stream does not already support mark.
    mParser = new VCardParser(in.markSupported() ? in : new BufferedInputStream(in));
  }

  /**
   * Returns the next card, or null when the input has no more. Lines outside BEGIN:VCARD ...
   * END:VCARD are skipped.
   */
  public VCard getNext() throws IOException
  {
    // Before reset, or after close, there is no input and so no card.
    if (mParser == null)
    {
      return null;
    }
    try
    {
      ParsedEntity pe;
      while ((pe = mParser.nextEntity()) != null)
      {
        if (isBegin(pe))
        {
          return readCard();
        }
      }
      return null;
    }
    catch (ParseException e)
    {
      IOException ioe = new IOException("Malformed vCard: " + e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }
  }

  private static boolean isBegin(ParsedEntity pe)
  {
    // The property name must be exactly "BEGIN", while the value is compared ignoring case and
    // surrounding spaces.
    return pe.name.equals("BEGIN") && pe.value.trim().equalsIgnoreCase("VCARD");
  }

  private VCard readCard() throws IOException, ParseException
  {
    VCard card = new VCard();
    ParsedEntity pe;
    while ((pe = mParser.nextEntity()) != null)
    {
      // The end of this card; in a nested card it ends only that card, and reading goes on in the
      // outer one.
      if (pe.name.equals("END") && pe.value.trim().equalsIgnoreCase("VCARD"))
      {
        return card;
      }
      card.addProperty(toProperty(pe));
    }
    // Input that ends inside a card is an error rather than a shorter card.
    throw new IOException("Malformed vCard: no END:VCARD");
  }

  private VCardProperty toProperty(ParsedEntity pe) throws IOException, ParseException
  {
    VCardProperty prop = new VCardProperty();
    // "group1.group2.NAME"
    String[] parts = pe.name.split("\\.");
    for (int i = 0; i < parts.length - 1; i++)
    {
      prop.addGroup(parts[i]);
    }
    // The last dot-separated part is the name and the parts before it are groups: "a.b.TEL" gives
    // groups a and b and the name TEL.
    prop.setName(parts[parts.length - 1]);

    // VCardParser has already decoded a value whose parameter says ENCODING=...: it is text then,
    // and the property keeps it unencoded. Otherwise the value is the raw bytes of the line.
    boolean decoded = false;
    for (int i = 0; i < pe.params.length; i++)
    {
      Parameter p = pe.params[i];
      // ENCODING is not kept as a parameter, because the stored value is already decoded.
      if (p.name.equals("ENCODING"))
      {
        decoded = true;
      }
      else
      {
        prop.setParam(p.name, p.value, false);
      }
    }

    // An AGENT with an empty value takes the following card, which must start with BEGIN:VCARD, as
    // its nested value.
    if (prop.isAgent() && (pe.value.trim().length() == 0 || isBegin(pe)))
    {
      if (!isBegin(pe))
      {
        ParsedEntity begin = mParser.nextEntity();
        if (begin == null || !isBegin(begin))
        {
          throw new IOException("Malformed vCard: AGENT without a vCard");
        }
      }
      // Recursive: the nested card's END:VCARD returns to this card.
      prop.setAgent(readCard());
    }
    else
    {
      // ISO-8859-1 turns each char below 256 back into the one byte it stood for.
      prop.setValue(pe.value.getBytes(decoded ? "UTF-8" : "ISO-8859-1"));
    }
    return prop;
  }

  public void close() throws IOException
  {
    if (mParser != null)
    {
      mParser.close();
      // Set to null so that getNext returns null and a second close does nothing.
      mParser = null;
    }
  }
}
