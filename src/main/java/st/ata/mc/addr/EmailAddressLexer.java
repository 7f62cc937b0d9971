/*
 * Splits one address string into tokens for the parser. Each getNext call skips whitespace, reads
 * one token from the current position and leaves its kind in type; for atoms, quoted strings,
 * domain literals and comments it also leaves the token's text in content. reset must supply the
 * string first, and the position then only moves forward until the next reset. Comments may nest,
 * and they take backslash escapes, as quoted strings and domain literals do. Atom characters are
 * checked against the mAtomCodes table, and malformed input raises ParseException carrying an
 * offset into the string.
 */
package st.ata.mc.addr;

import java.text.ParseException;

class EmailAddressLexer {

    public EmailAddressLexer() {
        // Starts with no input, so getNext returns -1 until reset supplies a string.
        reset(null);
    }

    public void reset(String value) {
        mInput = value;
        mPos = 0;
        // A null value acts as an empty string: an mEnd of 0 makes the next getNext report the
        // end.
        mEnd = value == null ? 0 : value.length();
    }

    // Type: one of the constants below, or one of the ASCII codes
    // indicating a specific punctuation character.
    public int type;

    // Content if string:
    public String content;

    public static final int ATOM = 1000;
    public static final int QUOTEDSTRING = 1001;
    public static final int DOMAINLIT = 1002;
    public static final int COMMENT = 1003;

    public static final int DOT = (int) '.';
    public static final int LANGLE = (int) '<';
    public static final int RANGLE = (int) '>';
    public static final int COLON = (int) ':';
    public static final int SEMICOLON = (int) ';';
    public static final int ATSIGN = (int) '@';
    public static final int COMMA = (int) ',';

    /**
     * Returns the same value it stores in type, and -1 means the input is used up. content is not
     * touched for punctuation or at the end, so it still holds the previous text token then.
     */
    public int getNext() throws ParseException {
        while (mPos < mEnd && Character.isWhitespace(mInput.charAt(mPos)))
            ++mPos;
        if (mPos >= mEnd)
            return type = -1;
        char c = mInput.charAt(mPos++);
        switch (c) {
            case '(' :
                {
                    // The opening parenthesis is already consumed, so the error offset points back
                    // at it.
                    int startPos = mPos - 1;
                    StringBuffer sb = new StringBuffer();
                    int nestingLevel = 1;
                    int i = mPos;
                    // Only the outermost parentheses are dropped: "(a (b) c)" gives content "a (b)
                    // c", because inner parentheses are appended like any other character.
                    // Breaking out at depth zero leaves i on the closing parenthesis.
                    scan: for (; i < mEnd && (nestingLevel != 0); ++i) {
                        char c2 = mInput.charAt(i);
                        switch (c2) {
                            case '(' :
                                ++nestingLevel;
                                break;
                            case ')' :
                                --nestingLevel;
                                if (nestingLevel == 0)
                                    break scan;
                                break;
                            // A backslash copies the next character literally, so an escaped
                            // parenthesis does not change the depth.
                            case '\\' :
                                if (i + 1 != mEnd) {
                                    c2 = (char) mInput.charAt(++i);
                                }
                            default :
                                break;
                        }
                        sb.append(c2);
                    }
                    // Steps past the closing parenthesis; at the end of input i already equals
                    // mEnd.
                    mPos = i < mEnd ? i + 1 : i;
                    if (nestingLevel != 0)
                        throw new ParseException("Unterminated comment",
                            startPos);
                    content = sb.toString();
                    return type = COMMENT;
                }
            case '"' :
            case '[' :
                {
                    // Quoted strings end at the next unescaped '"' and domain literals at ']';
                    // neither delimiter is put into content.
                    char terminator = (c == '"') ? c : ']';
                    StringBuffer sb = new StringBuffer();
                    int i = mPos;
                    for (; i < mEnd; ++i) {
                        char c2 = (mInput.charAt(i));
                        if (terminator == c2)
                            break;
                        if (terminator == ']'
                            && (((c2 > 127) || (c2 == '['))))
                            throw new ParseException(
                                "Unexpected character (%" + ((int) c2)
                                    + ") in domain literal", i);
                        // An escaped terminator is appended instead of ending the token, so a\"b
                        // yields a"b. A backslash as the last character leaves i at mEnd, which is
                        // then reported as unterminated.
                        if (c2 == '\\') {
                            ++i;
                            if (i >= mEnd)
                                break;
                            c2 = mInput.charAt(i);
                        }
                        sb.append(c2);
                    }
                    if (mEnd <= i) {
                        int startPos = mPos - 1;
                        mPos = i;
                        throw new ParseException("Unterminated "
                            + (c == '"' ? "quoted string" : "domain literal"),
                            startPos);
                    }
                    content = sb.toString();
                    mPos = i + 1;
                    return type =
                        (terminator == '"' ? QUOTEDSTRING : DOMAINLIT);
                }
            case '.' :
            case '<' :
            case '>' :
            case ':' :
            case ';' :
            case '@' :
            case ',' :
                // Punctuation tokens use the character code itself as type, which matches the
                // constants DOT through COMMA.
                return type = c;
        }
        // An atom.
        StringBuffer sb = new StringBuffer();
        // The atom starts at the character already consumed. That character is never a delimiter,
        // since whitespace was skipped and every other delimiter is handled by the switch, so an
        // atom has at least one character.
        int i;
        for (i = mPos - 1; i < mEnd; ++i) {
            char c2 = mInput.charAt(i);
            // Delimiters end the atom. Bad ASCII characters fall through to the letter-or-digit
            // test and fail it, while non-ASCII characters pass only if they are letters or
            // digits.
            if (((c2 >= 0) && (c2 <= 127))
                    && ((mAtomCodes[c2] & ATOM_BAD) == 0)) {
                if ((mAtomCodes[c2] & ATOM_DELIM) != 0)
                    break;
            } else if (!Character.isLetterOrDigit(c2)) {
                throw new ParseException("Unexpected character (%"
                    + ((int) c2) + ") in atom", i);
            }
            sb.append(c2);
        }
        // mPos stops on the delimiter, so the next call returns it as its own token.
        mPos = i;
        content = sb.toString();
        return type = ATOM;
    }

    /**
     * Package-private so the parser can report which string was being parsed.
     */
    String mInput;
    private int mPos;
    private int mEnd;
    static final int ATOM_BAD = 1,// bad for atoms.
    ATOM_DELIM = 2// ends atoms.
    ;
    /**
     * Indexed by char codes up to 127; entries left at 0 are ordinary atom characters.
     */
    static final byte[] mAtomCodes = new byte[256];
    static {
        // Marks codes 0 to 31 as bad. The plain assignments below then replace this for tab, CR
        // and LF, so those characters end an atom instead of failing it.
        for (int i = 32; i-- != 0;)
            mAtomCodes[i] = ATOM_BAD;
        mAtomCodes[')'] = ATOM_BAD;
        mAtomCodes[']'] = ATOM_BAD;
        mAtomCodes['\\'] = ATOM_BAD;
        mAtomCodes[127] = ATOM_BAD;
        mAtomCodes[' '] = ATOM_DELIM;
        mAtomCodes['\t'] = ATOM_DELIM;
        mAtomCodes['\r'] = ATOM_DELIM;
        mAtomCodes['\n'] = ATOM_DELIM;
        mAtomCodes['<'] = ATOM_DELIM;
        mAtomCodes['>'] = ATOM_DELIM;
        mAtomCodes[':'] = ATOM_DELIM;
        mAtomCodes[';'] = ATOM_DELIM;
        mAtomCodes['@'] = ATOM_DELIM;
        mAtomCodes[','] = ATOM_DELIM;
        mAtomCodes['.'] = ATOM_DELIM;
        mAtomCodes['['] = ATOM_DELIM;
        mAtomCodes['"'] = ATOM_DELIM;
        mAtomCodes['('] = ATOM_DELIM;
    }
}
