/*
 * Converts between parsed S-expressions and HashtableAList objects. readAList runs an SXParser
 * over a Reader, and parse accepts an already parsed tree. Both hand the top-level Object[] to
 * _parseAList, which reads each element as a (key value) pair. It stores ints, strings, nested
 * alists and arrays tagged date, datearray, intarray, longarray, stringarray or alistarray. _w
 * writes an AList back in the same pair syntax with indentation, and _valid walks nested alists to
 * reject two type codes. Malformed input is reported as ParseException with error offset -1.
 */
package st.ata.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class SXAList
{
  // ************************************************************************
  // Public methods
  // ************************************************************************

  public synchronized AList readAList(Reader in, SXParser p) throws ParseException, IOException
  {
    Object alist = null;
    try {
      // The parser reports bad syntax, including an integer too large for int, as
      // IllegalArgumentException, and that is rethrown here as ParseException.
      alist = p.parse(in);
    }
    catch(IllegalArgumentException e) {
      e.printStackTrace();
      throw new ParseException("Input file could not be parsed (not a legal \"symbolic expression\").",-1);
    }      
    // Null means the input held nothing but whitespace.
    if(alist == null) return null;
    // A bare top-level string or number is rejected; only a parenthesised list of pairs is
    // accepted.
    if(!(alist instanceof Object[]))
      throw new ParseException("Input file is malformed: expected sequence of \"(<key>"
                               +" <value>)\" pairs, but found just a value instead.",-1);
    return _parseAList((Object[])alist);
  }

  public HashtableAList parse(Object alist) throws ParseException
  {
   // Unlike readAList, a null argument fails here too, since null is not an Object[].
   if(!(alist instanceof Object[]))
    throw new  ParseException("Input malformed: expected list of \"(<key>"
                              +" <value>)\" pairs, but not found.",-1);
    return _parseAList((Object[])alist);
  }


  // ************************************************************************
  // Helper methods
  // ************************************************************************

  private SimpleDateFormat mDF = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z");

  /**
   * Each element must be a two-item list whose first item is a String. SXParser returns both
   * symbols and quoted strings as String, so (a 1) and ("a" 1) give the same key.
   */
  private HashtableAList _parseAList(Object[] defs) throws ParseException
  {
    HashtableAList result = new HashtableAList();
    
    for(int i = 0; i < defs.length; i++) {
      if(!(defs[i] instanceof Object[])
         || (((Object[])defs[i]).length != 2)
         || !(((Object[])defs[i])[0] instanceof String))
        throw new ParseException("Input file is malformed: expected \"(<key>"
                                 +" <value>)\" pair, but not found.",-1);
      String key = (String)((Object[])defs[i])[0];
      Object val = ((Object[])defs[i])[1];
      if(val instanceof Integer)
        result.putInt(key,((Integer)val).intValue());
      else if(val instanceof String)
        result.putString(key, (String)val);
      else {
        // Parser output is only String, Integer or Object[], so this cast holds once the first two
        // cases fail.
        Object[] cval = (Object[])val;
        // an empty list or a list of lists is a nested alist
        if((cval.length == 0) || (cval[0] instanceof Object[])) {
          result.putAList(key,_parseAList(cval));
          continue;
        }
        else if(!(cval[0] instanceof String))
          throw new ParseException("Bad input file", -1);
        // The first item names the array type and the rest are its elements. For example,
        // (intarray 1 2 3) gives int[] {1, 2, 3}, and a bare (intarray) gives an empty array.
        String type = (String)cval[0];
        if(type.equals("date")) {
          if((cval.length != 2) || !(cval[1] instanceof String))
            throw new ParseException("Bad date format", -1);
          // A string that does not fit mDF's pattern makes SimpleDateFormat.parse throw
          // ParseException itself.
          result.putDate(key, mDF.parse((String)cval[1]));
        }
        else if(type.equals("datearray")) {
          Date[] v = new Date[cval.length-1];
          try {
            for(int j = 0; j < v.length; j++) {
              // A non-string element fails the cast, and the ClassCastException is converted to
              // ParseException.
              v[j] = mDF.parse((String)cval[j+1]);
            }
          }
          catch(ClassCastException e) {
            throw new ParseException("Bad input file: expected string but didn't find one",
                                     -1);
          }
          result.putDateArray(key,v);
        }
        else if(type.equals("intarray")) {
          int[] v = new int[cval.length-1];
            try {
              for(int j = 0; j < v.length; j++) {
                v[j] = ((Integer)cval[j+1]).intValue(); 
              }
            }
            catch(ClassCastException e) {
              throw new ParseException("Bad input file: expected integer but"
                                       +" didn't find one",
                                       -1);
            }
            catch(NumberFormatException e) {
              throw new ParseException("Bad input file: malformed integer",-1);
            }
            result.putIntArray(key,v);
        }
        else if(type.equals("longarray")) {
          long[] v = new long[cval.length-1];
            try {
              for(int j = 0; j < v.length; j++) {
                // Each element must already be a Long object; any other element type fails the
                // cast and is reported as ParseException.
                v[j] = ((Long)cval[j+1]).longValue(); 
              }
            }
            catch(ClassCastException e) {
              throw new ParseException("Bad input file: expected long but"
                                       +" didn't find one",
                                       -1);
            }
            catch(NumberFormatException e) {
              throw new ParseException("Bad input file: malformed long",-1);
            }
            result.putLongArray(key,v);
        }
        else if(type.equals("stringarray")) {
          String[] v = new String[cval.length-1];
            try {
              for(int j = 0; j < v.length; j++) {
                v[j] = (String)cval[j+1]; 
              }
            }
            catch(ClassCastException e) {
              throw new ParseException("Bad input file: expected string but didn't"
                                       +" find one",
                                       -1);
            }
            result.putStringArray(key,v);
        }
        else if(type.equals("alistarray")) {
          AList[] v = new AList[cval.length-1];
            try {
              for(int j = 0; j < v.length; j++) {
                // Each element is parsed as a complete alist, so (alistarray ((a 1)) ((b 2)))
                // yields two alists.
                v[j] = _parseAList((Object[])cval[j+1]); 
              }
            }
            catch(ClassCastException e) {
              throw new ParseException("Bad input file: expected alist but didn't find one",
                                       -1);
            }
            result.putAListArray(key,v);
        }
        else throw new ParseException("Bad input file: bad type specifier", -1);
      }
    }
    return result;
  }


  /**
   * Writes config in the syntax _parseAList reads: the alist in parentheses with one (key value)
   * pair per line, and lines after the first indented by indent spaces. The type codes are the
   * ones labelled in the cases below.
   */
  private void _w(PrintWriter out, int indent, AList config) throws IOException
  {
    StringBuffer buf = new StringBuffer();
    for(int i = 0; i < indent; i++) {
      buf.append(' ');
    }
    String spaces = buf.toString();

    out.print('(');
    Iterator i = config.getKeys();
    while(i.hasNext()) {
      String key = (String)i.next();
      out.print('(');
      out.print(key);
      out.print(' ');
      switch(config.getType(key)) {
      case 3: // int
        out.print(config.getInt(key));
        break;
      case 5: { // string
        out.print('"');
        String tmpStr = config.getString(key);
        for(int ii = 0; ii < tmpStr.length(); ii++)
        {
          // Only double quotes get a backslash; SXParser drops a backslash and keeps the next
          // character, so an embedded quote does not end the string.
          if(tmpStr.charAt(ii)=='\"')
          {
            out.print("\\");
          }
          out.print(tmpStr.charAt(ii));
        }
        out.print('"');
      }
        break;
      case 2: // date
        out.print("(date \"");
        out.print(mDF.format(config.getDate(key)));
        out.print("\")");
        break;
      case 1: // alist
        // indent+3+key.length skips the pair's '(', the key, the space and the nested '(' so the
        // nested pairs line up. For example, key "ab" at indent 1 gives 6.
        _w(out,indent+3+key.length(),config.getAList(key));
        break;
      case 129: { // alist array
        out.print("(alistarray");
        AList[] alists = config.getAListArray(key);
        for(int j = 0;j< alists.length; j++)
        {
          out.print(" ");
          // Each element is written as a full alist after a space, with its continuation lines
          // indented one column past this one.
          _w(out,indent+1,alists[j]);
        }
        out.print(')');
      }
        break;
      case 130: { // date array
        out.print("(datearray");
        Date[] dates = config.getDateArray(key);
        for(int j = 0;j<dates.length; j++)
        {
          out.print(" \"");
          out.print(mDF.format(dates[j]));
          out.print('"');
        }
        out.print(')');
      }
        break;
      case 131: { // int array
        out.print("(intarray");
        int[] ints = config.getIntArray(key);
        for(int j = 0;j< ints.length; j++)
        {
          out.print(' ');
          out.print(ints[j]);
        }
        out.print(")");
      }
        break;
      case 133: // string array
      {
        out.print("(stringarray");
        String[] strings = config.getStringArray(key);
        for(int j = 0;j< strings.length; j++)
        {
          out.print(" \"");
          out.print(strings[j]);
          out.print('"');
        }
        out.print(')');
      }
        break;
        
      default: X.fail("Bad type in AList");
      }
      // Every pair except the last ends its line; the last closes without a newline so the outer
      // ')' follows directly.
      if(i.hasNext()) {
        out.println(')');
        out.print(spaces);
      }
      else out.print(')');
    }
    out.print(')');
  }

  /**
   * Recurses through nested alists and alist arrays. A key of type 4 or 132 anywhere in the tree
   * raises IllegalArgumentException; all other types pass.
   */
  private void _valid(AList config)
  {
    Iterator i = config.getKeys();
    while(i.hasNext()) {
      String k = (String)i.next();
      switch(config.getType(k)) {
      case 1: _valid(config.getAList(k)); break;
      case 129: {
        AList[] ala = config.getAListArray(k);
        for(int j = 0; j < ala.length; j++)
          _valid(ala[j]);
      }
        break;
      case 4: case 132:
        throw new IllegalArgumentException();
        
      default:
        break;
      }
    }
  }
}
