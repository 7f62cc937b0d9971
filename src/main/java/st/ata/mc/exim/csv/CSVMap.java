/*
 * CSVMap turns one parsed CSV row into a Contact by joining three lookups built from two property
 * lists. createImportMap must run first: it maps display names to 1-based column numbers, display
 * names to export FieldPaths, and group names to sets of display names. For each row,
 * createContactObject walks every group, and constructProperty, extractField and putData collect
 * that group's cells into positional values, plain types and X- parameters. getValueArray and
 * contactBuilder then pass these to a ContactBuilder. Instance fields carry per-row and
 * per-field-set state between these calls; the static revisedMap supplies a default 59-column
 * table.
 */
package st.ata.mc.exim.csv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.exim.vcf.VCFUtil;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class CSVMap 
{
    // keys used in property Map
    private static final String IMPORT_FORMAT   = "import-format";
    private static final String EXPORT_FORMAT   = "export-format";
    private static final String IMPORT_GROUP    = "import-group";
    private static final String GROUP_NAME      = "Group-Name";
    private static final String GROUP_FIELD     = "Group-Field";
    private static final String CONTACT_FORMAT  = "contact";
    private static final String COLUMN_NUMBER   = "Column-number";
    private static final String FIELD_PATH      = "Field-Path";
    private static final String DISPLAY_NAME    = "Display-Name";
    /**
     * Names the group whose single column becomes a NOTE instead of a structured property;
     * buildContact matches it ignoring case.
     */
    private static final String OTHER           = "other";

    /**
     * Property names and parameters handed to the builder; EMAIL, TEL and ADR are compared
     * ignoring case when deciding which value gets PREF.
     */
    private static final String PARAM_QP        = "QUOTED-PRINTABLE";
    private static final String PARAM_PREF      = "PREF";
    private static final String PARAM_EMAIL     = "EMAIL";
    private static final String PARAM_TEL       = "TEL";
    private static final String PARAM_ADDR      = "ADR";
    private static final String PARAM_NAME      = "N";
    private static final String PARAM_FN        = "FN";
    private static final String PARAM_NOTE      = "NOTE";
    
    /**
     * Display name to 1-based column number, kept as a string; a duplicate display name keeps the
     * last entry.
     */
    private final Map mImportMap = new HashMap();
    /**
     * Display name to FieldPath built from the export entry's field path and its index in the
     * export list.
     */
    private final Map mExportMap = new HashMap();
    /**
     * Group name to a list of String[] field-name sets; entries sharing a group name append to one
     * list in input order.
     */
    private final Map mGroupMap  = new HashMap();
    private final AList mRevisedMap, mWPMailMap;
    /**
     * Highest value position seen in the current field set; constructProperty zeroes it,
     * extractField raises it and getValueArray sizes its array from it.
     */
    private int mMaxSize = 0;
    /**
     * Each stays true until the first EMAIL, TEL or ADR property of the current row takes PREF;
     * createContactObject sets them back for every row.
     */
    private boolean mEMAILPreffered = true, mTELPreffered = true, mADDRPreffered = true;
    
    /**
     * Only keeps the references; both lists are checked in createImportMap, which must run before
     * any row is converted, or the group map is empty and each row yields a contact holding only
     * the contact type.
     */
    public CSVMap(AList rList, AList bList)
    {
        mRevisedMap = rList;
        mWPMailMap  = bList;
    }
    
    protected void createImportMap() throws IOException 
    {
        // A list whose key array is empty is rejected the same way as null.
        if(mRevisedMap == null || mRevisedMap.getKeyArray().length == 0)
        {
            throw new IOException("Invalid custom field mapping");
        }
        if(mWPMailMap  == null || mWPMailMap.getKeyArray().length == 0)
        {
            throw new IOException("Invalid wpmail property mapping");
        }
        
        Object key = null;
        Object value = null;
        AList contact = null;
        // Each contact entry pairs a Column-number with a Display-Name, the shape
        // insertKeyDisplayName produces.
        AList[] formats = mRevisedMap.getAListArray(CONTACT_FORMAT);
        for (int i = 0; i < formats.length; i++) 
        {
            contact = (AList) formats[i];
            key = contact.getString(COLUMN_NUMBER);
            value = contact.getString(DISPLAY_NAME);
            mImportMap.put(value, key);
        }
        
        contact = mWPMailMap.getAList(EXPORT_FORMAT);
        formats = contact.getAListArray(CONTACT_FORMAT);
        VCFUtil.FieldPath fp = null;
        for (int i = 0; i < formats.length; i++)
        {
            contact = (AList) formats[i];
            key     = contact.getString(FIELD_PATH);
            // The FieldPath's param, types and value location are what extractField later reads
            // for this display name.
            fp      = new VCFUtil.FieldPath((String)key, i);
            value   = contact.getString(DISPLAY_NAME);
            mExportMap.put(value, fp);
        }
        
        contact = mWPMailMap.getAList(IMPORT_GROUP);
        formats = contact.getAListArray(CONTACT_FORMAT);
        ArrayList ar = null;
        String[] strArr = null;
        for(int i = 0; i < formats.length; i++)
        {
            contact = (AList) formats[i];
            key     = contact.getString(GROUP_NAME);
            // Groups with the same name share one list, so their field sets are processed together
            // in the order they were listed.
            ar = (ArrayList) mGroupMap.get(key);
            if(ar == null)
            {
                ar = new ArrayList();
                mGroupMap.put(key, ar);
            }
            // One entry gives one array of display names whose cells together make one property.
            strArr = contact.getStringArray(GROUP_FIELD);
            ar.add(strArr);
        }
    }
    
    protected Contact createContactObject(ArrayList colVals) 
    {
        if(colVals == null)
        {
            return null;
        }
        // Resetting here makes PREF apply to the first EMAIL, TEL and ADR of each row rather than
        // of the whole file.
        mEMAILPreffered = true; mTELPreffered = true; mADDRPreffered = true;
        // Every element must be a String, or toArray throws ArrayStoreException.
        String[] parsedCols = (String[]) colVals.toArray(new String[colVals.size()]);
        ContactBuilder builder = new ContactBuilder();
        buildContact(builder, parsedCols);
        // Set after buildContact, so every non-null row gets this type even when no mapped cell
        // held a value.
        builder.setVal("X-WPMAIL-CONTACTTYPE", null, null, new String[]{"CARD"});
        Contact contact = builder.getContact();
        return contact;
    }
    
    private void buildContact(ContactBuilder builder, String[] parsedCols)
    {
        ArrayList list = null;
        // HashMap key order is unspecified, so which group's EMAIL or TEL takes PREF depends on
        // it; inside one group the list order holds.
        Iterator it = mGroupMap.keySet().iterator();
        String key = null;
        while(it.hasNext())
        {
            key = (String) it.next();
            if(key.equalsIgnoreCase(OTHER))
            {
                // The group name is looked up as a display name, case-sensitive, so the note
                // column is found only with the exact spelling, e.g. "other" gives column "59"
                // with revisedMap.
                buildNotes(builder, key, parsedCols);
                continue;
            }
            list = (ArrayList) mGroupMap.get(key);
            constructProperty(builder, list, parsedCols);
        }
    }
    
    private void buildNotes(ContactBuilder builder, String field, String[] parsedCols)
    {
        String col = (String) mImportMap.get(field);
        int colNumber = getInteger(col);
        String value = null;
        // Columns are 1-based; a missing or non-numeric column parses to 0 and adds no note.
        // Column "59" reads parsedCols[58] and needs at least 59 cells.
        if(colNumber > 0 && colNumber <= parsedCols.length)
        {
            value = parsedCols[colNumber-1];
            if(value != null)
            {
                // An empty cell still becomes a NOTE; only null is skipped.
                builder.setVal(PARAM_NOTE, new String[] { PARAM_QP }, null, new String[] { value });
            }
        }
    }
    
    private void constructProperty(ContactBuilder builder, ArrayList list, String[] parsedCols)
    {
        String[] fields = null;
        boolean preffered = true;
        ArrayList knownTypes = new ArrayList();
        Map value = new HashMap();
        Map unknownTypes = new HashMap();
        
        Iterator it = list.iterator();
        String propName = null;
        while(it.hasNext())
        {
            // The accumulators are reused, so they are cleared for each field set to keep one
            // property's values out of the next.
            value.clear();
            knownTypes.clear();
            unknownTypes.clear();
            mMaxSize = 0;
            
            fields = (String[]) it.next();
            // Null when no field in the set had both mappings, a column in range and a non-blank
            // cell stored as a positional value.
            propName  = extractField(fields, parsedCols, value, unknownTypes, knownTypes);
            if(propName == null)
            {
                continue;
            }
            // Runs before the checks below, so PREF is consumed by this set and an ADR always
            // carries QUOTED-PRINTABLE even if its field paths list no types.
            addPreffered(knownTypes, propName);
            String[] vals = getValueArray(value);
            String[] types = (String[]) knownTypes.toArray(new String[knownTypes.size()]);
            
            // A non-ADR set whose field paths give no plain types, and that is not the row's first
            // EMAIL or TEL, is dropped here.
            if(types.length == 0 || vals == null)
            {
                continue;
            }

            contactBuilder(builder, propName, types, unknownTypes, vals);
        }
    }
    
    private void contactBuilder(ContactBuilder builder,
                                  String propName,
                                  String[] types,
                                  Map map,
                                  String[] vals)
    {
        // Slots follow vals order; with vals of length 3 only pobox, extAddr and street are set
        // and the rest stay null. The X- map is not passed for addresses.
        if(propName.equalsIgnoreCase(PARAM_ADDR))
        {
            String pobox    = vals.length > 0 ? vals[0] : null;
            String extAddr  = vals.length > 1 ? vals[1] : null;
            String street   = vals.length > 2 ? vals[2] : null;
            String locality = vals.length > 3 ? vals[3] : null;
            String region   = vals.length > 4 ? vals[4] : null;
            String postal   = vals.length > 5 ? vals[5] : null;
            String country  = vals.length > 6 ? vals[6] : null;
            builder.setAddress(types, pobox, extAddr, street, locality, region, postal, country);
        }
        else if(propName.equalsIgnoreCase(PARAM_NAME))
        {
            // Slots are family, given, middle, prefix, suffix; the types and the X- map are not
            // used for names.
            String family = vals.length > 0 ? vals[0] : null;
            String given  = vals.length > 1 ? vals[1] : null;
            String middle = vals.length > 2 ? vals[2] : null;
            String prefix = vals.length > 3 ? vals[3] : null;
            String suffix = vals.length > 4 ? vals[4] : null;
            builder.setName(family, given , middle, prefix, suffix);
            // FN is built as given + " " + family; a missing part is left out, e.g.
            // given null and family "Lee" gives "Lee".
            String fn = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
            builder.setVal(PARAM_FN, new String[0], null, new String[] { fn });
        }
        else
        {
            // Other properties keep their X- parameters from the map alongside the plain types.
            builder.setVal(propName, types, map, vals);
        }
    }
    
    private String[] getValueArray(Map value)
    {
        if(value == null || value.size() == 0)
        {
            return null;
        }
        // mMaxSize stays 0 only when every position was 0; one slot then holds that value.
        if(mMaxSize == 0)
        {
            mMaxSize = mMaxSize + 1;
        }
        String[] propVal = new String[mMaxSize];
        String key = null;
        int  pos = 0;
        Iterator it = value.keySet().iterator();
        while(it.hasNext())
        {
            key = (String) it.next();
            // Keys are the positions putData wrote; 1-based becomes 0-based, and positions 0 and 1
            // share slot 0. mMaxSize is at least every position, so the index stays in range. With
            // mMaxSize 3 and keys "1","3" the result is [v1, null, v3].
            pos = getInteger(key);
            if(pos > 0)
            {
                pos = pos - 1;
            }
            propVal[pos] = (String) value.get(key);
        }
        return propVal;
    }
    
    private void addPreffered(ArrayList knownTypes, String propName)
    {
        // Every address gets QUOTED-PRINTABLE, not only the preferred one.
        if(propName.equalsIgnoreCase(PARAM_ADDR))
        {
            knownTypes.add(PARAM_QP);
        }
        if(mEMAILPreffered && propName.equalsIgnoreCase(PARAM_EMAIL))
        {
            knownTypes.add(PARAM_PREF);
            mEMAILPreffered = false;
        }
        if(mTELPreffered && propName.equalsIgnoreCase(PARAM_TEL))
        {
            knownTypes.add(PARAM_PREF);
            mTELPreffered = false;
        }
        if(mADDRPreffered && propName.equalsIgnoreCase(PARAM_ADDR))
        {
            knownTypes.add(PARAM_PREF);
            mADDRPreffered = false;
        }
    }
    
    private String extractField(String[] fields, String[] parsedCols, 
                                Map value, Map unknown, ArrayList known)
    {
        int pos = 0;
        String field = null;
        boolean isValueFilledUp = false;
        String propName = null, colName = null;
        ArrayList types = null;
        int colPos = 0;
        VCFUtil.FieldPath fp = null;
        for(int i = 0; i < fields.length; i++)
        {
            fp = null; 
            field = fields[i];
            // A field counts only if both the import and the export map know its display name.
            colName = (String) mImportMap.get(field);
            fp = (VCFUtil.FieldPath) mExportMap.get(field);
            if(colName == null || fp == null)
            {
                continue;
            }
            
            // propName comes from the last mapped field, and mMaxSize is raised even when this
            // field's cell is skipped below.
            propName = fp.mParam;
            types    = fp.mTypes;
            pos      = fp.mValueLocation;
            if(pos > mMaxSize)
            {
                mMaxSize = pos;
            }
            colPos = getInteger(colName);
            // Columns are 1-based; a non-numeric column parses to 0 and is skipped like one past
            // the row's end.
            if(colPos <= 0 || colPos > parsedCols.length)
            {
                continue;
            }
            
            String val = parsedCols[colPos-1];
            // Whitespace-only cells count as empty, so a set of blank cells returns null.
            if(val.trim().length() == 0)
            {
                continue;
            }

            boolean filldata = putData(types, value, known, unknown, pos, val);

            // Once any field stores a value, the result stays true for the rest of the set.
            isValueFilledUp = (isValueFilledUp) ? true : filldata;
        }
        return (isValueFilledUp) ? propName : null;
    }
    
    private boolean putData(ArrayList types, Map value, ArrayList known, Map unknown, 
                            int pos, String colVal)
    {
        boolean isUnknown = false;
        String[] val = (String[]) types.toArray(new String[types.size()]);
        for(int i = 0; i < val.length; i++)
        {
            // An X- type stores the cell under that type instead of as a positional value, so this
            // call returns false; a later field with the same X- type overwrites it.
            if(val[i].startsWith("X-"))
            {
                unknown.put(val[i], colVal);
                isUnknown = true;
            }
            else
            {
                // Plain types are kept once each, in first-seen order.
                if(!known.contains(val[i]))
                {
                    known.add(val[i]);
                }
            }
        }
        if(!isUnknown)
        {
            // The key is the position as a string, parsed back by getValueArray; two fields with
            // the same position leave the later cell.
            value.put(String.valueOf(pos), colVal);
            return true;
        }
        return false;
    }

    private int getInteger(String val)
    {
        try
        {
            // Null or non-numeric input gives 0, since parseInt throws NumberFormatException for
            // both; callers treat 0 as no column.
            return Integer.parseInt(val);
        }catch(NumberFormatException nfe)
        {
            return 0;
        }
    }
    
    public static AList revisedMap() 
    {
        // Columns 1 to 59 get default display names; a column is used only if its name also
        // appears in the export and group lists.
        ArrayList list = new ArrayList();
        insertKeyDisplayName("1",  "Prefix",                  list);
        insertKeyDisplayName("2",  "First Name",              list);
        insertKeyDisplayName("3",  "Last Name",               list);
        insertKeyDisplayName("4",  "Middle Name",             list);
        insertKeyDisplayName("5",  "Suffix",                  list);
        insertKeyDisplayName("6",  "Nickname",                list);
        insertKeyDisplayName("7",  "Title",                   list);
        insertKeyDisplayName("8",  "Organization",            list);
        insertKeyDisplayName("9",  "Home Email",              list);
        insertKeyDisplayName("10", "Home Email(1)",           list);
        insertKeyDisplayName("11", "Work Email",              list);
        insertKeyDisplayName("12", "Work Email(1)",           list);
        insertKeyDisplayName("13", "Other Email",             list);
        insertKeyDisplayName("14", "Other Email(1)",          list);
        insertKeyDisplayName("15", "Home Phone",              list);
        insertKeyDisplayName("16", "Home Phone Comment",      list);
        insertKeyDisplayName("17", "Home Phone(1)",           list);
        insertKeyDisplayName("18", "Home Phone Comment(1)",   list);
        insertKeyDisplayName("19", "Work Phone",              list);
        insertKeyDisplayName("20", "Work Phone Comment",      list);
        insertKeyDisplayName("21", "Work Phone(1)",           list);
        insertKeyDisplayName("22", "Work Phone Comment(1)",   list);
        insertKeyDisplayName("23", "Other Phone",             list);
        insertKeyDisplayName("24", "Other Phone Comment",     list);
        insertKeyDisplayName("25", "Other Phone(1)",          list);
        insertKeyDisplayName("26", "Other Phone Comment(1)",  list);
        insertKeyDisplayName("27", "Cell Phone",              list);
        insertKeyDisplayName("28", "Cell Phone Comment",      list);
        insertKeyDisplayName("29", "Cell Phone(1)",           list);
        insertKeyDisplayName("30", "Cell Phone Comment(1)",   list);
        insertKeyDisplayName("31", "Home Fax",                list);
        insertKeyDisplayName("32", "Home Fax Comment",        list);
        insertKeyDisplayName("33", "Home Fax(1)",             list);
        insertKeyDisplayName("34", "Home Fax Comment(1)",     list);
        insertKeyDisplayName("35", "Work Fax",                list);
        insertKeyDisplayName("36", "Work Fax Comment",        list);
        insertKeyDisplayName("37", "Work Fax(1)",             list);
        insertKeyDisplayName("38", "Work Fax Comment(1)",     list);
        insertKeyDisplayName("39", "Pager",                   list);
        insertKeyDisplayName("40", "Pager Comment",           list);
        insertKeyDisplayName("41", "Pager(1)",                list);
        insertKeyDisplayName("42", "Pager Comment(1)",        list);
        insertKeyDisplayName("43", "Home Street Address",     list);
        insertKeyDisplayName("44", "Home City",               list);
        insertKeyDisplayName("45", "Home State",              list);
        insertKeyDisplayName("46", "Home Zipcode",            list);
        insertKeyDisplayName("47", "Home Country",            list);
        insertKeyDisplayName("48", "Work Street Address",     list);
        insertKeyDisplayName("49", "Work City",               list);
        insertKeyDisplayName("50", "Work State",              list);
        insertKeyDisplayName("51", "Work Zipcode",            list);
        insertKeyDisplayName("52", "Work Country",            list);
        insertKeyDisplayName("53", "Other Street Address",    list);
        insertKeyDisplayName("54", "Other City",              list);
        insertKeyDisplayName("55", "Other State",             list);
        insertKeyDisplayName("56", "Other Zipcode",           list);
        insertKeyDisplayName("57", "Other Country",           list);
        insertKeyDisplayName("58", "Free/Busy Url",           list);
        insertKeyDisplayName("59", "other",                   list);
        
        // Nesting is import-format, then an AList holding the contact array of column entries.
        AList[] alistArr = (AList[]) list.toArray(new HashtableAList[list.size()]);
        AList contact = new HashtableAList();
        contact.putAListArray(CONTACT_FORMAT, alistArr);
        AList alist = new HashtableAList();
        alist.putAList(IMPORT_FORMAT, contact);
        return alist;
    }
    
    private static void insertKeyDisplayName(String key, String displayName, ArrayList list) 
    {
        // One entry per column; the number stays a string and getInteger parses it when rows are
        // mapped.
        AList listVal = new HashtableAList();
        listVal.putString(COLUMN_NUMBER, key);
        listVal.putString(DISPLAY_NAME, displayName);
        list.add(listVal);
    }
}
