/*
 * Holds one vCard property line and converts it both ways: a parser fills it through setName,
 * addGroup, setParam and setValue, and save writes it back as group.NAME;params:value followed by
 * CRLF. Recognized parameters (value kind, encoding, charset, language, types) go into fields,
 * while X- parameters and X- types, values or encodings are kept as opaque key/value pairs and
 * written back quoted. The value is kept as its raw encoded bytes; getAsStream decodes it by the
 * current encoding, and getValues splits the decoded UTF-8 text on unescaped semicolons. An AGENT
 * property writes its embedded vCard in place of a value.
 */
package st.ata.mc.exim.vcf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import st.ata.io.Base64InputStream;
import st.ata.io.QPInputStream;
import st.ata.mc.doc.ISOParser;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

/**
Representation of a single vCard property: its group, name, parameters
and value, or an embedded agent vCard. */
public class VCardProperty implements Cloneable {
	
	////////////////////////////////////////////////////////////////////////////
	private static final String CRLF = "\r\n";
	
	private String mName = "";
	/**
	 * Starts empty rather than null, so the first addGroup call yields a leading dot (e.g. "home"
	 * becomes ".home"); save strips that dot when writing.
	 */
	private String mGrpName = "";
	/**
	 * The defaults "INLINE" and "7BIT" are the values save treats as implied, so it emits VALUE=
	 * and ENCODING= only when they differ.
	 */
	private String mValueDisp = "INLINE";
	private String mEncoding = "7BIT";
	private String mCharset = "ASCII";
	private String mLanguage = "en-US";
	
	private Vector mType;
	/**
	 * Raw bytes as read, still in mEncoding form and with backslash escapes intact; save writes
	 * them unchanged and getValues decodes and unescapes them.
	 */
	private byte[] mValue = new byte [0];
	private VCard mAgent; // Only one agent per property
	private AList mOpaqueData;
	
	////////////////////////////////////////////////////////////////////////////
	public VCardProperty() {
		mType = new Vector();
		mOpaqueData = new HashtableAList();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public void addGroup(String grp) {
		if (mGrpName == null) {
			mGrpName = grp;
		}
		else {
			// Nested groups are joined with dots, e.g. ".a" then "b" gives ".a.b".
			mGrpName = new StringBuffer().append(mGrpName).append(".").append(grp).
				toString();
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public boolean isX() {
		return mName.toUpperCase().startsWith("X-");
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public boolean isAgent() {
		return mName.equals("AGENT");
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public void setParam(String key, String value, boolean isFromJNI) {
		// Keys are compared in upper case, and values of recognized parameters are stored
		// upper-cased; opaque values keep their original case.
		key = key.toUpperCase();
		String valUpper = value.toUpperCase();
		if (key.length() == 0) {
			if (value.length() == 0) {
				return;
			}
			else {
				// A value without a parameter name: classify it by its token
				int t = VCFParser.getInt(valUpper);
				// These token ranges come from VCFParser.getInt and decide which field a parameter
				// with an empty key updates.
				if ((t >= 1) && (t <= 53)) { // It's a vCard type
					mType.add(valUpper);
				}
				else if ((t >= 54) && (t <= 57)) { // It's a vCard "value"
					mValueDisp = valUpper; // type of the property
				}
				else if ((t >= 57) && (t <= 61)) { // It's a vCard encoding type
					mEncoding = valUpper;
				}
				else { // Guess it must a charset
					System.out.println("Warning!! Is it a charset?");
				}
			}
		}
		else if (key.equals("TYPE")) {
			// A TYPE of the form X-... is not added to mType but stored as opaque data under the
			// key "TYPE".
			if (!valUpper.startsWith("X-")) { // We know what to do with it
				mType.add(valUpper);
			}
			else { // Don't know how to use it, treat it as opaque data
				mOpaqueData.putString(key, value);
			}
		}
		else if (key.equals("VALUE")) {
			if (!valUpper.startsWith("X-")) { // We know what to do with it
				mValueDisp = valUpper;
			}
			else { // Don't know how to use it
				mOpaqueData.putString(key, value);
			}
		}
		else if (key.equals("ENCODING")) {
			if (!valUpper.startsWith("X-")) { // We know what to do with it
				mEncoding = valUpper;
			}
			else { // Don't know how to use it
				mOpaqueData.putString(key, value);
			}
		}
		else if (key.equals("CHARSET")) {
			mCharset = valUpper;
		}
		else if (key.equals("LANGUAGE")) {
			mLanguage = valUpper;
		}
		else if ((key.startsWith("X-")) || (mName.startsWith("X-"))) { // Opaque data
			// KLUDGE - ISO-parse iff not from a JNI dll!
			if ((!isFromJNI) && (key.equals("X-WPMAIL-COMMENT"))) {
				value = ISOParser.parse(new Text(value));
			}
			// Reverses the quote escaping that save applies, so a value written as "&22;" reads
			// back as a double quote.
			mOpaqueData.putString(key, value.replaceAll("&22;", "\""));
		}
		else {
			// Parameters that match no branch are reported and dropped; they do not survive a
			// save.
			System.out.println(new StringBuffer().append("Unknown parameter").append(key).toString());
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public Collection getAllTypes() {
		// Returns the live Vector, so callers that change the collection change this property's
		// types.
		return mType;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public AList getOpaqueData() {
		return mOpaqueData;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public void setOpaqueData(String key, String value) {
		mOpaqueData.putString(key, value);
	}
	
	////////////////////////////////////////////////////////////////////////////
	public void setName(String name) {
		mName = name.toUpperCase();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public String getName() {
		return mName;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public String getEncoding() {
		return mEncoding;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public void removeType(String type) {
		mType.remove(type);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public VCard getAgent() {
		return mAgent;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public void setAgent(VCard card) {
		mAgent = card;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public String getValue() {
		// Get the first value as a String
		String[] values = getValues();
		// An empty value, or one whose decoded text splits into nothing, gives "".
		if (values.length > 0) {
			return values[0];
		}
		else {
			return "";
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public void setValue(byte[] val) {
		mValue = val;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public String[] getValues() {
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		
		// Get an inputstream
		// Take each char from the stream and split on unescaped ';'.
		InputStream is = getAsStream();
		InputStreamReader iStrReader = null;
		try {
			iStrReader = new InputStreamReader(is, "UTF-8");
		}
		catch (UnsupportedEncodingException uee) {
		}
		int c;
		boolean escaped = false;
		try {
			// Example: decoded text a\;b;c gives ["a;b", "c"]; text x;; gives ["x", ""], because
			// the final semicolon leaves an empty buffer that is not added.
			while ((c = iStrReader.read()) != -1) {
				switch (c) {
				case '\\':
					escaped = true;
					break;
				case ';':
					if (escaped) {
						sb.append((char)c);
						escaped = false;
						break;
					}
					v.add(sb.toString());
					sb.setLength(0);
					break;
				default:
					if (escaped) {
						System.out.println("Warning unknown escape");
						// A backslash before anything but ';' is kept literally, so \n stays as
						// the two characters backslash and n.
						sb.append('\\');
						sb.append((char)c);
						escaped = false;
					}
					else {
						sb.append((char)c);
					}
				}
			}
		}
		catch (IOException ioe) {
			// Keep the values read so far
		} 
		
		if (sb.length() > 0) {
			// Note that if sb.length() == 0 then either :; or EOF was
			// encountered which ignores a trailing ;
			v.add(sb.toString().trim());
		}
		
		// Convert the vector to an array of Strings
		return (String[]) (v.toArray(new String[v.size()]));
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public void save(OutputStream out, boolean writeConfidential) throws IOException {
		
		// X-USERNAME and X-PASSWORD properties are skipped completely unless writeConfidential is
		// set.
		if (isConfidentialData(writeConfidential, mName)) {
			return;
		}
		
		if (mGrpName.length() > 0) {
			// Example: group ".home", name TEL and type HOME are written as home.TEL;HOME:
			// followed by the value.
			write(out, new StringBuffer().append(mGrpName.startsWith(".") ? mGrpName.substring(1) : mGrpName).
				append(".").toString());
		}
		write(out, mName);
		if (!mValueDisp.equals("INLINE")) {
			out.write(';');
			write(out, new StringBuffer().append("VALUE=").append(mValueDisp).toString());
		}
		if (!mEncoding.equals("7BIT")) {
			out.write(';');
			write(out, new StringBuffer().append("ENCODING=").append(mEncoding).toString());
		}
		if (mType.size() > 0) {
			for (int i = 0; i < mType.size(); i++) {
				out.write(';');
				write(out, (String)mType.get(i));
			}
		}
		// Write some opaque data
		Iterator iter = mOpaqueData.getKeys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			
			if (isConfidentialData(writeConfidential, key)) {
				continue;
			}
			String val = mOpaqueData.getString(key);
			// Double quotes become "&22;" so the value can be wrapped in quotes; setParam turns
			// them back on reading.
			val = val.replaceAll("\"", "&22;");
			val = new StringBuffer().append("\"").append(val).append("\"").
				toString();
			out.write(';');
			// Opaque pairs bypass write(), so semicolons inside them are not backslash-escaped.
			out.write(new StringBuffer().append(key).append("=").append(val).
				toString().getBytes());
		}
		write(out, ":");
		
		// Whether a property is an agent depends only on the name AGENT; its value bytes are then
		// ignored and the embedded card is written on the lines that follow.
		if (isAgent()) {
			write(out, CRLF);
			mAgent.save(out, writeConfidential);
		}
		else {
			out.write(mValue);
		}
		write(out, CRLF);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public InputStream getAsStream() {
		// Each call builds a new stream over mValue, so repeated calls all start from the
		// beginning.
		ByteArrayInputStream bis = new ByteArrayInputStream(mValue);
		InputStream in = null;
		if ((mEncoding.equals("7BIT")) || (mEncoding.equals("8BIT"))) {
			in = bis;
		}
		else if (mEncoding.equals("QUOTED-PRINTABLE")) {
			in = new QPInputStream(bis);
		}
		else if (mEncoding.equals("BASE-64") || mEncoding.equals("BASE64")) {
			in = new Base64InputStream(bis);
		}
		return in;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	private static void write(OutputStream out, String s) throws IOException {
		// Escape each ; encountered.
		byte[] b = s.getBytes();
		for (int i = 0; i < b.length; i++) {
			// Each ';' byte gets a backslash in front so it cannot be read as a parameter
			// separator; other bytes pass unchanged.
			if (b[i] == ';') {
				out.write('\\');
			}
			out.write(b[i]);
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	/** Equality via instance contents */
	public boolean equals(Object other) {
		
		if (!(other instanceof VCardProperty)) {
			return false;
		}
		VCardProperty vcp = (VCardProperty) other;
		
		if (!mName.equals(vcp.mName)) {
			return false;
		}
		
		if (!mName.equals(vcp.mName)) {
			return false;
		}
		
		if (!mGrpName.equals(vcp.mGrpName)) {
			return false;
		}
		
		if (!mValueDisp.equals(vcp.mValueDisp)) {
			return false;
		}
		
		if (!mEncoding.equals(vcp.mEncoding)) {
			return false;
		}
		
		if (!mCharset.equals(vcp.mCharset)) {
			return false;
		}
		
		if (!mLanguage.equals(vcp.mLanguage)) {
			return false;
		}
		
		// Types must match as a multiset: each entry must map to a distinct index in the other
		// list.
		if (mType.size() != vcp.mType.size()) {
			return false;
		}
		
		// Indexes already matched in the other list, so a repeated type must match a distinct
		// entry; e.g. [HOME, HOME, WORK] against [HOME, WORK, WORK] fails on the second HOME.
		ArrayList indexes = new ArrayList(); // List of indices checked.
		
		for (int i = 0; i < mType.size(); i++) {
			String self = (String) mType.get(i);
			int idx = -1;
			for (int j = 0; j < vcp.mType.size() && idx == -1; j++) {
				if (!indexes.contains(new Integer(j)) && self.equals(vcp.mType.get(j))) {
					idx = j;
				}
			}
			if (idx == -1) {
				return false;
			}
			indexes.add(new Integer(idx));
		}
		
		if (((mAgent!=null) && (vcp.mAgent==null)) ||
			((mAgent==null) && (vcp.mAgent!=null))) {
			return false;
		}
		
		if ((mAgent!=null) && (vcp.mAgent!=null) && !mAgent.equals(vcp.mAgent)) {
			return false;
		}
		
		// Values are compared as raw bytes, so the same text in different encodings is not equal.
		if (mValue.length != vcp.mValue.length) {
			return false;
		}
		
		for (int i = 0; i < mValue.length; i++) {
			if (mValue[i] != vcp.mValue[i]) {
				return false;
			}
		}
		
		if (((mOpaqueData!=null) && (vcp.mOpaqueData==null)) ||
			((mOpaqueData==null) && (vcp.mOpaqueData!=null))) {
			return false;
		}
		
		if (!mOpaqueData.equals(vcp.mOpaqueData)) {
			return false;
		}
		
		return true;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	private boolean isConfidentialData(boolean writeConfidential, String name) {
		if (name == null) {
			return false;
		}
		if (writeConfidential) {
			return false;
		}
		// Matching is exact and case-sensitive; property names are upper-cased by setName, and
		// opaque keys by setParam but not by setOpaqueData.
		if (name.equals("X-USERNAME") || name.equals("X-PASSWORD")) {
			return true;
		}
		return false;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(new StringBuffer().append("[Name=").append(mName).append("]\n").toString());
		b.append(new StringBuffer().append("[Group=").append(mGrpName).append("]\n").toString());
		b.append(new StringBuffer().append("[Encoding=").append(mEncoding).append("]\n").toString());
		b.append(new StringBuffer().append("[Value=").append(mValueDisp).append("]\n").toString());
		b.append(new StringBuffer().append("[Type=").append(mType).append("]\n").toString());
		if (!isAgent()) {
			// Non-agent values are shown decoded and split, and only the first piece is included.
			b.append(new StringBuffer().append("[Value=").append(getValue()).append("]\n").toString());
		}
		else {
			b.append(new StringBuffer().append("[Agent=").append(mAgent).append("]\n").toString());
		}
		b.append(new StringBuffer().append("[OpaqueData=").append(mOpaqueData).append("]\n").toString());
		return b.toString();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	/** Clone implementation */
	public Object clone() {
		try {
			// super.clone copies references only, so the mutable members below are cloned
			// separately to keep the copy independent of this property.
			VCardProperty result = (VCardProperty) super.clone();
			if (mType != null) {
				// Vector.clone is shallow, which is enough here because its elements are immutable
				// Strings.
				result.mType = (Vector)mType.clone();
			}
			if (mValue != null) {
				result.mValue = (byte[])mValue.clone();
			}
			if (mAgent != null) {
				result.mAgent = (VCard)mAgent.clone();
			}
			if (mOpaqueData != null) {
				result.mOpaqueData = (AList)mOpaqueData.clone();
			}
			return result;
		}
		catch (CloneNotSupportedException e) {
			return null; // Won't happen
		}
	}
}
