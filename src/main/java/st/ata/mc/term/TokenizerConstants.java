package st.ata.mc.term;

import st.ata.util.Text;

/** Names of the tags the Tokenizer emits, and the media subtypes it reads as text. */
public interface TokenizerConstants {

    /**
     * Tag names are lower case Text values, matched against a token's name.
     */
    public static final Text DOCUMENT = new Text("document");
    public static final Text DOCTYPE = new Text("doctype");
    public static final Text OBJECTID = new Text("objectid");
    public static final Text COLLECTION = new Text("collection");
    public static final Text HEADER = new Text("header");
    public static final Text BODY = new Text("body");
    public static final Text BODYPART = new Text("bodypart");

    /**
     * These are subtype names, kept apart from the tag names above.
     */
    public static final Text PLAIN = new Text("plain");
    public static final Text HTML = new Text("html");
}
