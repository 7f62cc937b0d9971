/*
 * Models one pending change to an address book entry: a type code, a lowercase key built from the
 * entry's name and mail, the address parsed from that key, and the record itself. Successive
 * changes to the same key are merged in place through a state table, so a create followed by a
 * delete collapses to nothing. Actions are written to a log as quoted s-expressions and read back
 * through AddressSXParser. Static helpers convert between flat LDIF-style attribute records and
 * the nested internal form. One static parser is shared by the constructor and ak2cnmail.
 */
package st.ata.mc.addressmgr;

import java.io.IOException;
import java.io.PushbackReader;
import java.text.ParseException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.error.FormatException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

/**
 * One action per key; mOffset and mId travel with it into the log and through merges.
 */
class AddressAction {
  /**
   * These codes are indexes into both ops and the rows and columns of TRANSITION; RENAME_UPDATE
   * has a name in ops but no column, so appendNewAction maps it to UPDATE.
   */
  public static final int TRIVIAL = 0;
  public static final int CREATE = 1;
  public static final int UPDATE = 2;
  public static final int DELETE = 3;
  public static final int RENAME_UPDATE = 4;

  private static final String
  FAMILYNAME = "familyname", COMMONNAME = "commonname", 
  GIVENNAME = "givenname", GROUP = "group";

  public static String
  ADDRESS_KEY = "addresskey", MEMBERS = "members",
  MEMBER = "member", IS_ADHOC = "isadhoc", TYPE = "type",
  MAIL = "mail";

  /**
   * The position of each name equals its type code, which getOp and toLogString both rely on.
   */
  static final String [] ops = {"trivial", "create", "update", 
                                "delete", "rename"};

  static final int SUBARRALIST = 20;
  static final int SUBALIST = 21;

  //special transition types
  static final int INVALID_KEY_NOT_UNIQUE = 10;
  /**
   * These codes start at 10 so they can never be mistaken for an index into ops.
   */
  static final int INVALID_KEY_NOT_FOUND = 11; 
  static final int UPDATE_CREATE = 12;


  /**
   * Indexed as TRANSITION[current type][incoming type] to give the merged type, e.g. CREATE then
   * DELETE gives TRIVIAL, DELETE then CREATE gives UPDATE, and CREATE then CREATE gives
   * INVALID_KEY_NOT_UNIQUE; both indexes must be 0 to 3.
   */
  static final int [][] TRANSITION = {
    //TRIVIAL      CREATE      UPDATE        DELETE
    {TRIVIAL,      CREATE,     UPDATE,       DELETE},
    {CREATE,       INVALID_KEY_NOT_UNIQUE, CREATE,       TRIVIAL},
    {UPDATE,       INVALID_KEY_NOT_UNIQUE, UPDATE,       DELETE},
    {DELETE,       UPDATE,                 INVALID_KEY_NOT_FOUND, 
     INVALID_KEY_NOT_FOUND} 
  };

  int mType;
  String mKey;
  EmailAddress mAddr;
  AList mRecord; 

  /**
   * Only moves forward: appendNewAction requires any positive incoming offset to be strictly
   * greater.
   */
  long mOffset = 0;
  long mId = 0;
  
  /**
   * The parser keeps state between reset and getNext, so each use resets it immediately before
   * reading.
   */
  static EmailAddressParser parser = new EmailAddressParser(); 
  
  /**
   * Linear reverse lookup of ops; an unknown name gives -1.
   */
  public static int getOp(String op) {
    for(int i=0; i<ops.length; i++)
      if(op.equals(ops[i])) return i;
    return -1;
  }

  /**
   * With a null key the key is forged from rec, so rec must then be non-null; the key is always
   * parsed as an address, and a ParseException is rethrown as FormatException.
   */
  public AddressAction(int type, long id, String k, 
                       AList rec) {
    mType = type;
    if(k == null) k = forgeKey(rec);
    mKey = k; 
    try {
      parser.reset(k);
      mAddr = parser.getNext();
    } catch (ParseException e) {
      throw new FormatException(0, e);
    }

    mRecord = rec;
    mId = id;
    // Runs last because it reads mRecord.
    zCheck();
  }

  /**
   * Reads one logged action from the stream through AddressSXParser.
   */
  public static AddressAction readFromLog(PushbackReader push) throws IOException {
    return AddressSXParser.doIt(push);
  }


  /**
   * XXX: This is written with the assumption that the keys of the
   * record can't be changed by subsequent updates. Won't work if we
   * allow key changes!
   */
  public void appendNewAction(AddressAction action, boolean throwEx)
    throws AddressUpdateException {
    //simple sanity checks
    int type = action.mType;
    AList newRecord = action.mRecord;

    // A TRIVIAL incoming action is rejected, and a rename is treated as an update because
    // TRANSITION has no column for it.
    if(!assertionsOff && !(type > TRIVIAL)) throw new AssertionError("type:"+type + " trivial:"+TRIVIAL);
    if(type == RENAME_UPDATE) type = UPDATE;
    int nType = TRANSITION[mType][type];
    if(mType==CREATE && action.mType==DELETE) {
      if(!assertionsOff && !(nType == TRIVIAL)) throw new AssertionError("type:"+nType + " trivial:"+TRIVIAL);      
    }
    if(mType==CREATE && action.mType==UPDATE) {
      if(!assertionsOff && !(nType == CREATE)) throw new AssertionError("type:"+nType);
    }
    if(!assertionsOff && !(nType != DELETE)) throw new AssertionError(mType+":"+action.mType+";"+mKey);
    
    // A second create for a live key fails with code 2 when throwEx is set; otherwise the current
    // type is kept, though the record is still replaced below.
    if(nType == INVALID_KEY_NOT_UNIQUE) {
      if(throwEx) throw new AddressUpdateException(2);
      nType = mType; 
    }
    else if (nType == INVALID_KEY_NOT_FOUND) {
      if(throwEx) throw new AddressUpdateException(1);
      nType = type; 
    }

    // The whole record is replaced; the key is not recomputed.
    mRecord = newRecord;
    mType = nType;
    if(action.mOffset > 0) {
      if(!assertionsOff && !(action.mOffset > mOffset)) throw new AssertionError("aOffset:"+action.mOffset + " offset:"+mOffset);
      mOffset = action.mOffset;
    }
  }

  /**
   * Every check here is an explicit assertion, so with assertions disabled for this class the
   * method has no effect; a null record skips it entirely.
   */
  public void zCheck() {
    if(mRecord ==null) return;
    checkName(COMMONNAME);
    checkName(GIVENNAME);
    checkName(FAMILYNAME);
    if(!assertionsOff && !(forgeKey(mRecord).trim().length() > 0)) throw new AssertionError("forgekey:"+forgeKey(mRecord).trim().length());
  }
    

  /**
   * Allowed characters are letters, digits, comma, period, double quote and space characters; an
   * absent or null field passes.
   */
  private void checkName(String nametype) {
    if(!mRecord.containsKey(nametype)) return;
    String name = mRecord.getString(nametype);
    if(name == null) return;
    for(int i=0; i<name.length(); i++) {
      char c = name.charAt(i);
      if (!assertionsOff && !
          (Character.isLetterOrDigit(c)||c==','||c=='.'|| c=='\"' ||Character.isSpaceChar(c))
          ) throw new AssertionError("c:"+c);
    }
  }
    

  /**
   * Every element must be an AList, or toArray throws ArrayStoreException.
   */
  public static AList [] vecToAListArray(Vector vec) {
    return ((AList [])vec.toArray(new AList[vec.size()]));
  }

  /**
   * True for CREATE, UPDATE and RENAME_UPDATE, the types that leave a record in place.
   */
  public boolean existsRecord() {
    return (mType != AddressAction.TRIVIAL && mType != AddressAction.DELETE);
  }

  /**
   * Only groups can be cloned: the copy keeps the common name and a new members array, but the
   * member ALists are shared with this record and every other field is dropped; the constructor
   * then reparses the key and reruns zCheck.
   */
  protected Object clone() {
    X.checkstate(isGroup(mRecord), 
                 "Non-groups can not be cloned");
    AList record = new HashtableAList();
    record.putString(COMMONNAME, mRecord.getString(COMMONNAME));
    AList [] mems = mRecord.getAListArray(MEMBERS);
    mems = (AList[])mems.clone();
    record.putAListArray(MEMBERS, mems);
    AddressAction that = new AddressAction(mType, mId, mKey, 
                                           record);
    return that;
  }

  /**
   * Type must be 1 to 4 so ops yields a name; a null record is logged as (). Each entry has the
   * form ((op "create") (id "7") (addresskey "...") (record (...))).
   */
  public String toLogString() {
    if(!assertionsOff && !(mType > TRIVIAL && mType < ops.length)) throw new AssertionError("type:"+mType + " opsLen:"+ops.length);
    String record = "()";
    if(mRecord != null) record = toAddressSXExpr(mRecord);
    String key = quoteEscape(mKey);
    //stored as SEXP
    String sexp = "\n((op \"" +ops[mType]+"\") \n"
      + " (id \""+mId+"\")\n"
      + " (addresskey \""+key+"\")\n"
      + " (record ("+record+" )))\n";
    return sexp;
  }

  /**
   * Puts a backslash before each double quote and newline so the key stays inside its quoted
   * field.
   */
  private String quoteEscape(String s) {
    StringBuffer sb = new StringBuffer();
    for(int i=0; i<s.length(); i++) {
      if(s.charAt(i) == '\"' || s.charAt(i) == '\n') sb.append('\\');
      sb.append(s.charAt(i));
    }
    return sb.toString();
  }


  /**
   * The key is forged again from the record rather than taken from mKey, so mRecord must be
   * non-null.
   */
  public AList toAList() {
    HashtableAList alist = new HashtableAList();
    alist.putString(ADDRESS_KEY, forgeKey(mRecord));
    alist.putString(TYPE, mRecord.getString(TYPE));
    return alist;
  }


  /**
   * Compares ignoring case, whereas matchKey compares exactly.
   */
  public void checkMatchKey(AList newRecord) {
    String newKey = forgeKey(newRecord);
    boolean match = newKey.equalsIgnoreCase(mKey);
    if(!assertionsOff && !(match)) throw new AssertionError("newK = " + newKey + "; oldKey = "+mKey);
  }
    

  /**
   * Groups match only on their common name; other records also match on quickname, mail, given or
   * family name, or the forged key. Values are lowercased before comparing, so the prefix should
   * be lowercase.
   */
  public boolean prefixMatch(String prefix) {
    if(AddressAction.isGroup(mRecord)) return pmatch(COMMONNAME, prefix);
    return (pmatch(COMMONNAME, prefix) || 
            pmatch("quickname", prefix) ||
            pmatch(MAIL, prefix) ||
            pmatch(GIVENNAME, prefix) ||
            pmatch(FAMILYNAME, prefix) ||
            forgeKey(mRecord).toLowerCase().startsWith(prefix));
  }

  /**
   * Matches the whole value or any token split on spaces and commas, e.g. "van der berg" matches
   * prefix "der" through its second token.
   */
  private boolean pmatch(String key, String prefix) {
    if(!mRecord.containsKey(key)) return false;
    String str = mRecord.getString(key);
    if(str == null) return false;
    str = str.toLowerCase();
    if(str.startsWith(prefix)) return true;
    StringTokenizer tok = new StringTokenizer(str, " ,");
    while(tok.hasMoreTokens()) {
      if(tok.nextToken().startsWith(prefix)) return true;
    }		    
    return false;
  }

  /**
   * Every type starting with "group" counts; the record must have a type.
   */
  public static boolean isGroup(AList record) {
    return (record.getString(TYPE).startsWith(GROUP));
  }

  /**
   * Writes each entry as (key "value"), nested lists as (key ( ... )) and arrays as (key
   * (alistarray ( ... ) ...)); longs are quoted like strings, and any other type code throws.
   * Entry order follows the record's key iteration.
   */
  public static void toAddressSXExpr(AList al, StringBuffer sb) {
    if(al == null) {sb.append("()"); return;}    
    Iterator it = al.getKeys();
    while(it.hasNext()) {
      String key = (String)it.next();
      int keyType = al.getType(key);
      if( keyType == 1) { // nested alist
        sb.append("(");
        sb.append(key);
        sb.append(" (");
        toAddressSXExpr(al.getAList(key), sb);
        sb.append(" )) ");
      } else if ( keyType == 5) { // string
        sb.append("(");
        sb.append(key);
        sb.append(" \"");
        String s = al.getString(key);
        for(int i=0; i<s.length(); i++) {
          if(s.charAt(i) == '\"' || s.charAt(i) == '\n') sb.append('\\');
          sb.append(s.charAt(i));
        }
        sb.append("\") ");
      } else if ( keyType == 129) { // alist array
        AList arr[] = al.getAListArray(key);
        sb.append("(");
        sb.append(key);
        sb.append(" (alistarray ");
        for(int i=0; i<arr.length; i++) {
          sb.append("(");
          toAddressSXExpr(arr[i], sb);
          sb.append(" )");            
        }
        sb.append(" ))");
      } else if (keyType == 4) { // long
        sb.append ("(");
        sb.append (key);
        sb.append (" \"");
        sb.append (al.getLong(key));
        sb.append ("\") ");
      } else throw new RuntimeException(""+al.getType(key)+";"+key); 
    }
  }

  public static String toAddressSXExpr(AList al) {
    StringBuffer sb = new StringBuffer();
    toAddressSXExpr(al, sb);
    return sb.toString();
  }

  /**
   * Exact comparison, so key must already be lowercase to match.
   */
  public static boolean matchKey(String key, AList newRecord) {
    return (forgeKey(newRecord).equals(key));
  }

  /**
   * A non-empty common name wins; otherwise given and family names are joined by one space, e.g.
   * "Ann" and "Lee" give "Ann Lee", family only gives " Lee", and neither gives "".
   */
  public static String forgeCommonName(AList record) {
    if(record.containsKey(COMMONNAME) &&
       !record.getString(COMMONNAME).equals(""))
      return record.getString(COMMONNAME);
    String result = "";
    if(record.containsKey(GIVENNAME)) 
      result = record.getString(GIVENNAME);
    if(record.containsKey(FAMILYNAME)) 
      result += " "+record.getString(FAMILYNAME);
    return result;
  }

  public static String forgeKey(AList record) {
    String common = forgeCommonName(record);
    
    if(record.containsKey(MAIL))
      return (common+'<'+record.getString(MAIL)+'>').toLowerCase();
    return common.toLowerCase();    
  }

  /**
   * Mappings hold pairs of (LDIF name, internal name); with i2l the internal name is looked up at
   * odd positions and its LDIF partner returned, so "fax" gives "facsimiletelephonenumber".
   * Returns null when nothing matches.
   */
  private static String translateI2L(String key, String [] mapping, 
                                     boolean i2l) {
    if(i2l) {
      for(int i=1; i<mapping.length; i+=2) 
        if(mapping[i].equals(key)) return mapping[i-1];
    } else {
      for(int i=0; i<mapping.length; i+=2) 
        if(mapping[i].equals(key)) return mapping[i+1];
    }

    return null;
  }

  static final String [] PHONE_MAPPING = {
     "telephonenumber", "work", "homephone", "home",
     "facsimiletelephonenumber", "fax", "pagerphone", "pager",
     "cellphone", "cell"
  };

  static final String [] ADDRESS_MAPPING = {
    "locality", "city", "st", "state", "streetaddress", "street", 
    "postalcode", "zip", "countryname", "country"
  };

  
  /**
   * ldifRecord is PRESUMED to have 'cn', 'o', 'mail', as well!
   */
  protected static AList LDIF2Internal(AList ldifRecord) {
    // Members arrive as strings and become ALists holding an addresskey and isadhoc "true", e.g.
    // "cn=Ann,mail=a@b" becomes "Ann<a@b>".
    AList iRecord = (AList)ldifRecord.clone();
    
    //conversion group-entries
    AList [] members;
    if(iRecord.containsKey(AddressAction.MEMBERS)) {
      String [] frommem = ldifRecord.getStringArray(AddressAction.MEMBERS);
      members = new AList[frommem.length];
      for(int i=0; i<members.length; i++) {
        members[i] = new HashtableAList();
        members[i].putString(ADDRESS_KEY, cnmail2ak (frommem[i]));
        members[i].putString(AddressAction.IS_ADHOC, "true");
      }    
      iRecord.putAListArray(AddressAction.MEMBERS, members);
    }

    //ldif contains all attributes in a flattened form and
    //hence we will translate all these into embedded 
    //datastructure
    //
    //PHONE DATA
    boolean firsttime = true;
    AList phones =null;
    // Flat phone attributes move into a nested telnos list, which is only created if at least one
    // is present.
    for(int i=0; i<PHONE_MAPPING.length; i+=2) {
      if(ldifRecord.containsKey(PHONE_MAPPING[i])) {
        iRecord.remove(PHONE_MAPPING[i]);
        if(firsttime) {
          phones = new HashtableAList();
          firsttime=false;
        }
        phones.putString(PHONE_MAPPING[i+1], ldifRecord.getString(PHONE_MAPPING[i]));
      }
    }
    if(phones != null)
      iRecord.putAList("telnos", phones);
    
    //ADDRESS DATA
    firsttime = true;
    // Address attributes collect into a single-element addresses array, left out when none are
    // present.
    AList [] addresses = new HashtableAList[1];
    for(int i=0; i<ADDRESS_MAPPING.length; i+=2) {
      if(ldifRecord.containsKey(ADDRESS_MAPPING[i])) {
        iRecord.remove(ADDRESS_MAPPING[i]);
        if(firsttime) {
          addresses[0] = new HashtableAList();
          firsttime=false;
        }
        addresses[0].putString(ADDRESS_MAPPING[i+1], ldifRecord.getString(ADDRESS_MAPPING[i]));
      }
    }
    if(addresses[0] != null)
      iRecord.putAListArray("addresses", addresses);
    
    //TYPE
    iRecord.putString(TYPE, iRecord.getString("objectclass"));
    iRecord.remove("objectclass");

    //rename ldif tags to internal ones
    moveTag(iRecord, "sn", FAMILYNAME);
    moveTag(iRecord, "xmozillanickname", "quickname");
    // The dn is dropped because the key is always forged from the record.
    iRecord.putString(AddressAction.COMMONNAME, iRecord.getString("cn"));
    iRecord.remove("cn");
    iRecord.remove("dn");
    return iRecord;
  }

  /**
   * internal2LDIF assumes that the record is well formed! No checks
   * are performed on the fields.
   */
  protected static AList internal2LDIF(AList iRecord) {
    AList ldifRecord = null;
    ldifRecord = (AList)iRecord.clone();
    
    // Members without an addresskey leave a null slot, and the attribute is written only if at
    // least one member converted.
    if(ldifRecord.containsKey(MEMBERS)) {
      ldifRecord.remove(MEMBERS);
      AList [] frommem = iRecord.getAListArray(MEMBERS);
      String [] members = new String[frommem.length];
      int count = 0;
      for(int i=0; i<members.length; i++) {
        AList member = frommem[i];
        if(member.containsKey(ADDRESS_KEY)) {
          count++;
          members[i] = ak2cnmail(member.getString(ADDRESS_KEY));
        }
        

      }
      if(count>0)
        ldifRecord.putStringArray(MEMBERS, members);
    }

    //ldif contains all attributes in a flattened form and
    //hence we will flatten the embedded datastructure
    //
    //PHONE DATA
    if(iRecord.containsKey("telnos")) {
      AList telnos = iRecord.getAList("telnos");
      String [] keys = telnos.getKeyArray();
      for(int i=0; i<keys.length; i++) {
        String translate = translateI2L(keys[i], PHONE_MAPPING, true);
        if(translate != null) 
          ldifRecord.putString(translate, telnos.getString(keys[i]));
      }
      ldifRecord.remove("telnos");
    }
    
    if(iRecord.containsKey("addresses")) {
      AList [] addrs = iRecord.getAListArray("addresses");
      // Only the first address is flattened; any further entries are discarded.
      String [] keys = addrs[0].getKeyArray();
      for(int i=0; i<keys.length; i++) {
        String translate = translateI2L(keys[i], ADDRESS_MAPPING, true);
        if(translate != null) 
          ldifRecord.putString(translate, addrs[0].getString(keys[i]));
      }
      ldifRecord.remove("addresses");
    }
    
    String type = ldifRecord.getString(TYPE);
    // Group types become "groupOfNames"; any other type is copied unchanged into objectclass.
    if(type.startsWith(GROUP)) type= "groupOfNames";
    ldifRecord.putString("objectclass", type);
    ldifRecord.remove(TYPE);
    // Uses the forged common name, so a record without one still gets a cn built from given and
    // family names.
    String comm = forgeCommonName(iRecord);
    ldifRecord.putString("cn", comm);
    ldifRecord.remove(COMMONNAME);
    
    moveTag(ldifRecord, FAMILYNAME, "sn");
    moveTag(ldifRecord, "quickname", "xmozillanickname");
    
    // The dn is derived from the forged key, the reverse of the member conversion.
    ldifRecord.putString("dn", ak2cnmail(forgeKey(iRecord)));
    return ldifRecord;
  }
  

  /**
   * Renames a field only if it is present.
   */
  private static void moveTag(AList record, String fromtag,
                              String totag) {
    if(record.containsKey(fromtag)) {
      record.putString(totag, record.getString(fromtag));
      record.remove(fromtag);
    }
  }

  /**
   * Assumes a three-character "cn=" prefix. For "cn=Ann,mail=a@b", idx is 6, the name is "Ann" and
   * the mail follows "mail=", giving "Ann<a@b>"; with no ",mail=" the rest after the prefix is
   * returned.
   */
  private static String cnmail2ak(String cnmail) {
    String whole = cnmail.substring(3);
    int idx = cnmail.lastIndexOf(",mail=");
    if(idx != -1) {
      String commonname = cnmail.substring(3, idx);       
      String email = cnmail.substring(cnmail.indexOf("mail=", idx) +"mail=".length());
      whole = commonname+"<"+email+">";
    } 
    return whole;
  }

  /**
   * Keys without both angle brackets become just a cn; others are parsed into
   * "cn=name,mail=local@domain", and a parse failure is printed to standard output and rethrown as
   * FormatException.
   */
  private static String ak2cnmail(String ak) {
    if(ak.indexOf("<") ==-1 || ak.indexOf(">") ==-1) {
      return "cn="+ak;
    }
    
    try {
      parser.reset(ak);
      EmailAddress address = parser.getNext();
      return "cn="+address.displayName+",mail="+address.localPart+"@"+address.domain;
    } catch (ParseException e) {
      System.out.println("bad email"+ak);
      throw new FormatException(0, e);
    }
  }


  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
   * as its cause.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError)
        new NoClassDefFoundError().initCause(ex);
    }    
  }
  static final Class addressActionClass =
    classForName("st.ata.mc.addressmgr.AddressAction");
  /**
   * The explicit assertion checks in this class run only when assertions are enabled for it.
   */
  private static final boolean assertionsOff =
    !addressActionClass.desiredAssertionStatus();

}
