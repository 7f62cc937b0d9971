package st.ata.mc.index;

import st.ata.util.Text;

/** A field and a pattern to look up in an index; instances come from TermFactory. */
public interface Term {

    public int getField();

    public String getPatternString();

    public Text getPatternText();

    /**
     * These are the lower-cased forms of the pattern, as String and as Text.
     */
    public String getPatternStringLower();

    public Text getPatternTextLower();

    public int getFingerprint();

    public boolean containsRegexp();
}
