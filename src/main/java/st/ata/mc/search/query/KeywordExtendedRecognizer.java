/*
 * Extends the base keyword recognizer with selectors configured through AList entries, each of
 * kind "tag" or "term". Alongside the inherited mKeywords list it keeps two parallel lists, a tag
 * prefix and an optional value enumeration. An index valid in mKeywords is therefore valid in all
 * three, and zCheck verifies this. The constructor reads the configuration, registers each
 * selector and logs one summary line at INFO level.
 */
package st.ata.mc.search.query;

import java.util.ArrayList;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.X;

/*
 * This is a specialized extension of KeywordRecognizer:
 */
class KeywordExtendedRecognizer
 extends KeywordRecognizer
{
    private static final Logger LOGGER = Logger.getLogger(KeywordExtendedRecognizer.class.getName());

    /**
     * Parallel to mKeywords and indexed by the same keyword index.
     */
    private final ArrayList   mTagPrefix = new ArrayList();
    private final ArrayList   mEnum      = new ArrayList();
    
    public
    KeywordExtendedRecognizer(AList[] selectors)
    {
	/* Initialize so that everything coming out of super is null */
	for (int i = 0; i < mKeywords.size(); i++)
	{
	    // Pads one null per keyword the superclass already holds, so the prefix and enumeration
	    // lists stay aligned with mKeywords.
	    mTagPrefix.add(null);
	    mEnum.add(null);
	}

        // With no configuration only the padding is done, and nothing is logged.
        if (selectors == null)
        {
            return;
        }
        
        StringBuffer logStr = new StringBuffer();
	for (int i = 0; i < selectors.length; i++)
	{
	    AList l = selectors[i];
	    // An entry whose "type" is missing or not a string counts as a tag selector.
	    String type = 
		(l.getType("type") == AList.T_STRING)
		    ? l.getString("type")
		    : "tag";
            String selector  = l.getString("name");
            if (type.equals("tag"))
            {
		String tagPrefix = 
		    (l.getType("prefix") == AList.T_STRING)
		    ? l.getString("prefix")
		    : "";
                // Values are read only when the entry reports type code 129; any other type means
                // no values.
                AList[] values = 
		    (l.getType("values") == 129)
			? l.getAListArray("values")
			: new AList[0];
		String[] ss;
		if (values.length == 0)
		{
		    ss = null;
		}
		else
		{
		    // Flattens each value into three slots: name, suffix (or null) and "true"/"false" for
		    // negate. Two values therefore give an array of length 6, and no values gives null.
		    ss = new String[values.length * 3];
		    int k = 0;
		    for (int j = 0; j < values.length; j++)
		    {
			final AList l2 = values[j];
			ss[k++] = l2.getString("name");
			ss[k++] = 
			    (l2.getType("suffix") == AList.T_STRING)
				? l2.getString("suffix")
				: null;
			// Any non-zero "negate" counts as true.
			ss[k++] = 
			    (l2.getInt("negate") == 0) 
				? "false"
				: "true";
		    }
		}
		
		logStr.append(
		    " ::: TAG selector=\"" + selector + 
		    "\" prefix=\"" + tagPrefix +
		    "\" enum=");
		if (ss != null)
		{
		    logStr.append("\"");
		    for (int j = 0; j < ss.length; j++)
		    {
			logStr.append(":" + ss[j]);
		    }
		    logStr.append("\"");
		}
		else
		{
		    logStr.append("null");
		}
                // Tag selectors keep their prefix and enumeration, while term selectors below get
                // an empty prefix and no enumeration.
                addSelector(selector, 
			    Query.SELGENERIC_TAG, 
			    tagPrefix,
			    ss);
            }
            else
            if (type.equals("term"))
            {
		logStr.append(" ::: TERM selector=\"" + selector + "\"");
                addSelector(selector, 
			    Query.SELGENERIC_TERM, 
			    "",
			    null);
            }
            else
            {
                // A type other than "tag" or "term" is reported through X.fail.
                X.fail("Invalid type for selector " + type);
            }
	}
	LOGGER.info("The following extended selectors were registered" + logStr.toString());
    }

    protected void addSelector(String selector, int tag, String tagPrefix, String[] ss)
    {
        // A single '*' marks how many leading characters must match and is removed from the
        // keyword. For example, "subj*ect" registers "subject" with prefixLen 4, and no '*' means
        // the full length must match. A leading '*' is rejected.
        int index = selector.indexOf('*');
        int prefixLen;
        if (index < 0)
        {
            prefixLen = selector.length();
        }
        else
        if (index > 0)
        {
            prefixLen = index;
            selector = selector.substring(0, index) + selector.substring(index+1);
        }
        else
        {
            prefixLen = 0;
            X.fail("no leading *");
        }
        // The superclass appends the keyword first; appending here right after keeps the three
        // lists the same length.
        super.addSelector(selector, tag, prefixLen);
	mTagPrefix.add(tagPrefix);
	mEnum.add(ss);
    }

    public String getCanonicalSelector(int idx)
    {
	return (String)mKeywords.get(idx);
    }

    /*
     * Returns the tag prefix
     */
    public String getPrefix(int idx)
    {
	return (String)mTagPrefix.get(idx);
    }

    public String[] getEnum(int idx)
    {
	// Returns the flattened name/suffix/negate triples built in the constructor, or null.
	return (String[])((String[])mEnum.get(idx));
    }
    
    public void zCheck()
    {
	super.zCheck();
	// Enforces that the three parallel lists have equal size.
	X.check(mKeywords.size() == mTagPrefix.size());
	X.check(mEnum.size()     == mTagPrefix.size());
    }
}
