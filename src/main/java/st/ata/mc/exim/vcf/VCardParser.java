/*
 * Splits vCard text into ParsedEntity objects, one for each property line, holding its name,
 * parameters and decoded value. nextEntity reads characters from the inherited stream through a
 * line-state machine: it joins folded lines and honours quoted-printable soft line breaks. Each
 * character it keeps goes to processChar, whose parse-state machine fills the name, the parameters
 * and the value. getEntity then decodes the value according to the ENCODING parameter.
 */
package st.ata.mc.exim.vcf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import st.ata.io.Base64InputStream;
import st.ata.io.QPInputStream;
import st.ata.util.BaseParser;
import st.ata.util.Parameter;
import st.ata.util.ParseException;
import st.ata.util.ParsedEntity;

public class VCardParser extends BaseParser
{
  private boolean mQPWrap = false;

  public VCardParser(InputStream in) throws IOException
  {
    super(in);
  }

  /**
   * Reads to end of stream; an IOException ends reading quietly and returns the bytes read so far.
   */
  private static byte[] getContents(InputStream is)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try
    {
      int c;
      while ((c = is.read()) != -1)
      {
        baos.write(c);
      }
    }
    catch(IOException e){}

    return baos.toByteArray();
  }

  /**
   * Null or 7BIT returns the text unchanged. Quoted-printable and base64 are decoded through
   * default-charset bytes, and any other encoding gives null.
   */
  private String decodePropValue(String encoding, String propValue)
  {
    if (encoding == null || encoding.equals("7BIT"))
    {
      return propValue;
    }
    else if (encoding.equals("QUOTED-PRINTABLE"))
    {
      byte[] ba = propValue.getBytes();
      InputStream is = new QPInputStream(new ByteArrayInputStream(ba, 0, ba.length));
      return new String(getContents(is));
    }
    else if (encoding.equals("BASE-64") || encoding.equals("BASE64"))
    {
      byte[] ba = propValue.getBytes();
      InputStream is = new Base64InputStream(new ByteArrayInputStream(ba, 0, ba.length));
      return new String(getContents(is));
    }

    return null;
  }

  public ParsedEntity getEntity(ParseState pst) throws ParseException
  {
    // Only a line that reached the value state becomes an entity; for example "FN;TYPE=X" with no
    // colon fails here.
    if (pst.state != 4)
      throwParseException("Unreconized input: " + pst.state);

    String encoding = pst.getEncoding();
    pst.value = decodePropValue(encoding, pst.buffer.toString());
    pst.unsetEncoding();
    ParsedEntity pe = new ParsedEntity(pst.name, (Parameter[]) pst.params.toArray(new Parameter[0]), pst.value);
    return pe;
  }

  public ParsedEntity nextEntity() throws IOException, ParseException
  {
    // A stream that ended in an earlier call yields no more entities.
    if (mChar == -1)
      return null;

    // line states: 1 = in line, 2 = after CR, 3 = after CRLF, 4 = after LF
    int state = 1;

    ParseState pst = new ParseState();
    mQPWrap = false;

    do
    {
      switch (state)
      {
        // A CR not followed by LF falls through and is treated as a line end.
        case 2:
          if (mChar == '\n')
          {
            state = 3;
            continue;
          }
        case 3:
        case 4:
          mLineNumber++;

          // A space or tab after a line break continues the property, and both the break and that
          // one whitespace character are dropped, so "NOTE:ab\r\n cd" gives "abcd".
          if (mChar == ' ' || mChar == '\t')
          {
            state = 1;
            continue;
          }
          else if (!pst.isEmpty())
          {
            // The character that starts the next property stays in mChar, and the next call begins
            // with it.
            return getEntity(pst);
          }

          // the current character starts a new line
          state = 1;
        case 1:
          // During a soft break, CR and LF go to processChar, which drops them, so the line is not
          // ended.
          if (mChar == '\r' && !mQPWrap)
          {
            state = 2;
            continue;
          }
          else if (mChar == '\n' && !mQPWrap)
          {
            state = 4;
            continue;
          }

          processChar(pst, (char) mChar);
          break;
      }
    }
    while ((mChar = mIn.read()) != -1);

    // Reaching the end of the stream closes it.
    mIn.close();

    if (pst.isEmpty())
      return null;

    // Trailing text with no colon is an error.
    if (pst.state != 4)
      throwParseException("Unexpected end of stream");
    return getEntity(pst);
  }

  // parse states: 1 = name, 2 = parameter name, 3 = parameter value,
  // 4 = value, 5 = encoding parameter value
  protected void processChar(ParseState pst, char c) throws ParseException
  {
    // Outside the value, quote marks switch quoting on and off and are dropped, so a ':' or ';'
    // inside quotes is kept as text.
    if (pst.state != 4 && c == '"')
    {
      pst.inQuote = !pst.inQuote;
      return;
    }
    else
    {
      // Read through when in a quoted string
      if (!pst.inQuote)
      {
        switch (pst.state)
        {
          case 1:
            if (c == ':' || c == ';')
            {
              String name = pst.buffer.toString().trim().toUpperCase();
              if (name.length() == 0)
                throwParseException("Empty property name");
              pst.name = name;
              pst.buffer.setLength(0);
              // "TEL;HOME:1" gives the name TEL, then parameter state.
              pst.state = (c == ':')?4:2;
              return;
            }
            break;
          case 2:
            // An ENCODING parameter name leads to state 5, where the value is checked against the
            // known encodings.
            if (c == '=')
            {
              String pname = pst.buffer.toString().trim().toUpperCase();
              if (pname.length() == 0)
                throwParseException("Empty parameter name");
              pst.paramName = pname;
              pst.buffer.setLength(0);

              if (pname.equals("ENCODING"))
                pst.state = 5;
              else
                pst.state = 3;
              return;
            }
            else if (c == ':' || c == ';')
            {
              pst.state = 3;
              pst.paramName = "";
            }
          case 3:
            if (c == ':' || c == ';')
            {
              String pvalue = pst.buffer.toString().trim();
              if (pvalue.length() == 0)
                throwParseException("Empty parameter value");
              // For example, "TYPE=WORK;" stores Parameter("TYPE", "WORK") and goes back to
              // parameter-name state.
              pst.params.add(new Parameter(pst.paramName, pvalue));
              pst.buffer.setLength(0);
              pst.state = (c == ':')?4:2;
              return;
            }
          case 5:
            if (c == ':' || c == ';')
            {
              String pvalue = pst.buffer.toString().trim();
              if (pvalue.length() == 0)
                throwParseException("Empty parameter value");
              pst.params.add(new Parameter(pst.paramName, pvalue));

              // set encoding
              if (pvalue.equals("7BIT") ||
                  pvalue.equals("QUOTED-PRINTABLE") ||
                  pvalue.equals("BASE-64") ||
                  pvalue.equals("BASE64"))
              {
                pst.setEncoding(pvalue);
              }
              else
              {
                // Only 7BIT, QUOTED-PRINTABLE, BASE64 and BASE-64 are accepted, matched case-sensitively.
                throwParseException("Unknown encoding: " + pvalue);
              }

              pst.buffer.setLength(0);
              pst.state = (c == ':')?4:2;
              return;
            }
          case 4:
            // Looks ahead two characters and resets the stream, so its position is unchanged; '='
            // followed by CRLF marks a quoted-printable soft line break.
            if (c == '=')
            {
              try
              {
                mIn.mark(5);
                int next1 = mIn.read();
                int next2 = mIn.read();
                mIn.reset();
                if ((next1 == '\r') && (next2 == '\n'))
                  mQPWrap = true;
              }
              catch (IOException ioe)
              {
                throwParseException("Error in reading inputstream.");
              }
            }
            break;
        }
      }

      // During a soft break the '=', CR and LF are dropped and the LF ends the break, so
      // "=41=\r\nB" leaves "=41B" for QP decoding.
      if (mQPWrap && (pst.state == 4))
      {
        if ((c != '=') && (c != '\r') && (c != '\n'))
          pst.buffer.append(c);
        if (c == '\n') mQPWrap = false;
      }
      else
      {
        pst.buffer.append(c);
      }
    }
  }
}
