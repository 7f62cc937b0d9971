/*
 * Holds one calendar property: a name, a parameter map and an array of typed Values. newInstance
 * builds one from a parsed line. setValue picks the value kind from the VALUE parameter or the
 * name's default, splits on unescaped commas, unescapes each part and then applies any TZID zone.
 * toString writes the property back as a content line, quoting parameters and escaping text
 * values. Parse failures give null rather than an exception.
 */
package st.ata.mc.calendar;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.ata.util.Parameter;
import st.ata.util.ParsedEntity;

class Property {
  private static final Logger LOGGER = Logger.getLogger(Property.class.getName());
  private final String mName;
  private int mValueKind;
  private Value[]  mValues;
  protected final Map mParams;
  
  /**
   * Parameter values containing a comma, semicolon or colon are written in double quotes.
   */
  private static final Pattern mPattern = Pattern.compile(".*[,;:].*");

  private Property(
      final String name, 
      final Parameter[] params, 
      final String value) throws InvalidFormatException 
  {
    mParams = new Hashtable();
    mName = name.toUpperCase();
    // Parameters go in before setValue, which reads VALUE and TZID from them.
    for (int i = 0; i < params.length; ++i)
      addParameter(params[i]);
    
    setValue(value);
  }
  
  public Property(final String name, Value v) {
    // Unlike the parsing constructor, this one keeps the name as given and does not upper-case it.
    mName = name;
    mParams = new Hashtable();
    
    setValue(v);  
  }
	public static Property newInstance(final ParsedEntity pe) {
		return newInstance(pe.name, pe.params, pe.value);
	}
  /**
   * Invalid value formats and bad numbers are logged and turned into null; the stream readers skip
   * such properties.
   */
  public static Property newInstance(final String name, final Parameter[] params, final String value) {
    try {
      return new Property(name, params, value);
    } catch (InvalidFormatException e) {
      LOGGER.warning("Invalid format for " + name + ": " + e);
    } catch (NumberFormatException e) {
      LOGGER.warning("Invalid number format for " + name + ": " + e);
    } 
    return null;
  }
  
  public static Property newInstance(final String name, final String value) {
    return newInstance(name, new Parameter[0], value);
  }
  
  public void setValue(final String value) throws InvalidFormatException {
    Parameter pp = getParameter("VALUE");
    mValueKind = (pp != null) ? CalConstants.valueKindFromString(pp.value) : 
      CalConstants.getDefaultValueKind(mName);

    String[] values;
    // 2003 is the binary value kind, which is never split.
    if (mValueKind == 2003) {
      values = new String[]{value};
    } else {
      // Splits on commas not preceded by a backslash and swallows the spaces after them: "a\,b, c"
      // gives "a\,b" and "c", which unescape turns into "a,b" and "c".
      values = value.split("(?<!\\\\), *");
    }
    mValues = new Value[values.length];
    for (int i = 0; i < values.length; i++) {
      String v = unescape(values[i]);
      mValues[i] = Value.valueFromString(mValueKind, v);
    }
    Parameter tzid = getParameter("TZID");
    // Times in the values are re-read in the zone named by TZID.
    if (tzid != null) setZone(Time.zoneForId(tzid.value));
  }

  /** Reads the floating times of this property in the given zone. */
  void setZone(final TimeZone zone) {
    for (int i = 0; i < mValues.length; i++) {
      Time t = mValues[i].timeValue();
      // Values without a time are left as they are.
      if (t != null) mValues[i] = new Value(mValues[i].kind(), t.inZone(zone));
    }
  }
  
  private static String escape(final String s) {
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); ++i) {
      char c;
      // Newlines become \n and \r; a backslash, semicolon or comma gains a leading backslash and
      // then falls through to default to be copied.
      switch (c = s.charAt(i)) {
      case '\n':
      case '\r':
        sb.append('\\');
        sb.append((c == '\n') ? 'n' : 'r');
        break;
      case '\\':
      case ';':
      case ',':
        sb.append('\\');
      default:
        sb.append(c);
      }
    }
    return sb.toString();
  }
  
  private static String unescape(final String s) {
    // Only \n and \r are translated; any other escaped character is kept as itself, and a trailing
    // lone backslash is dropped.
    if (s.indexOf('\\') == -1) return s;
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if (c == '\\') {
        ++i;
        if (i >= s.length()) {
          // Something is wrong.
          break;
        }
        c = s.charAt(i);
        switch (c) {
        case 'n':    
          sb.append('\n');
          continue;
        case 'r':
          sb.append('\r');
          continue;
        }
      }
      sb.append(c);
    }
    return sb.toString();
  }
  
  protected void addParameter(Parameter p) {
    // A later parameter with the same name replaces the earlier one; Hashtable rejects null names
    // and values.
    mParams.put(p.name, p.value);
  }
	public Parameter getParameter(final String name) {
    final String v = (String)mParams.get(name);
    // Builds a fresh Parameter from the stored value on each call.
    return (v == null) ? null : new Parameter(name, v);
	}
	
  public void addParameters(Parameter[] params) {
    for (int i = 0; i < params.length; ++i) {
      addParameter(params[i]);
    }
  }
  public void addParameters(final Map params) {
    Map m = new Hashtable();
    for (Iterator itr = params.keySet().iterator(); itr.hasNext(); ) {
      String key = (String)itr.next();
      mParams.put(key, params.get(key));
    }
    mParams.putAll(m);
  }
  
 	protected String getName() {
 		return mName;
 	}
 	
 	protected int getValueKind() {
 		// Recomputes the kind only when it is negative.
 		if (mValueKind < 0) {
 			final Parameter pp = getParameter("VALUE");
 	    mValueKind = (pp != null) ? CalConstants.valueKindFromString(pp.value) :
 	    	CalConstants.getDefaultValueKind(mName);
 		}
		return mValueKind;
	}
 	
  public String toString() {
		StringBuffer buf = new StringBuffer();
    buf.append(mName);
    
    int defaultKind = CalConstants.getDefaultValueKind(mName);
    int kind        = this.getValueKind();
    // VALUE is written only when the kind differs from the name's default, and the stored VALUE
    // entry is skipped below so it never appears twice.
    if (kind != defaultKind) {
    	appendParameter(buf, "VALUE", CalConstants.valueKindToString(kind));
    }
 
    // Parameters come out in Hashtable iteration order.
    for (Iterator itr = mParams.keySet().iterator(); itr.hasNext(); ) {
      String key = (String)itr.next();
      if (!key.equals("VALUE")) {
        appendParameter(buf, key, (String)mParams.get(key));
      }
    }
    buf.append(":");
    for (int i = 0; i < mValues.length; i++) {
      if (i != 0) {
        buf.append(", ");
        }
      // 2009 is the text value kind, which needs escaping.
      String str = (mValueKind == 2009) ? escape(mValues[i].toString()) : mValues[i].toString();
      buf.append(str);
    }
    return buf.toString();
  }
  public String getValueString()
  {
    // Joins values with a comma and a space, without the text escaping that toString applies.
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<mValues.length; i++)
    {
      if (i != 0) 
        sb.append(", ");
      sb.append(mValues[i]);
    }
    return sb.toString();
  }
  private static void appendParameter(
      final StringBuffer buf, 
      final String pname, 
      final String pvalue) 
  {
    buf.append(";");
    buf.append(pname);
    buf.append('=');
    Matcher m = mPattern.matcher(pvalue);
    if (m != null && m.matches()) {
      buf.append('"');
      buf.append(pvalue);
      buf.append('"');
    } else {
    	buf.append(pvalue);
    }
  }
  public Value getValue() {
    return ((mValues!=null) && (mValues.length>0)) ? mValues[0] : null;
  }
  public Value[] getValues() {
  	return mValues;
  }
	/**
	 * Also updates the kind, which setValues leaves unchanged.
	 */
	public void setValue(Value v) {
		mValues = new Value[1];
    mValues[0] = v;
    mValueKind = v.kind();
	}
  public void setValues(Value[] vv) {
  	mValues = vv; 
  }
  public void addValue(Value v) {
    Value[] vv = getValues();
    // Copies into a new array one slot longer; mValues must already be non-null.
    Value[] nv = new Value[vv.length+1];
    System.arraycopy(vv, 0, nv, 0, vv.length);
    nv[vv.length] = v;
    setValues(nv);
  }
}
