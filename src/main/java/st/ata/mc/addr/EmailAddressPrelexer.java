package st.ata.mc.addr;

/**
 * Cuts an address list into the strings of single addresses. A list is split at each ',' or ';'
 * that is not inside a quoted string, a comment, a domain literal or angle brackets; a group
 * name stays with its first member, and the ';' closing a group ends the member before it.
 */
class EmailAddressPrelexer {

    private String mInput;
    private int mPos;

    EmailAddressPrelexer() {
        reset(null);
    }

    /** A null list has no addresses. */
    public void reset(String list) {
        mInput = list;
        mPos = 0;
    }

    /** Returns the next address string, possibly empty or blank, or null at the end of the list. */
    public String getNext() {
        // After the last address mPos is one past the length. An empty list still gives one empty
        // string, and "a,b," gives "a", "b", "" and then null.
        if (mInput == null || mPos > mInput.length()) {
            return null;
        }
        int start = mPos;
        int end = mInput.length();
        int comment = 0;
        boolean quoted = false;
        boolean literal = false;
        boolean angle = false;
        for (int i = start; i < mInput.length(); i++) {
            char c = mInput.charAt(i);
            // A backslash stops the next character from opening or closing anything, but only
            // inside quotes, comments and literals.
            if (c == '\\' && (quoted || comment > 0 || literal)) {
                i++;
                continue;
            }
            if (quoted) {
                quoted = c != '"';
            } else if (comment > 0) {
                // Comments nest, so only the ')' that matches the first '(' ends the comment.
                if (c == '(') {
                    comment++;
                } else if (c == ')') {
                    comment--;
                }
            } else if (literal) {
                literal = c != ']';
            } else if (c == '"') {
                quoted = true;
            } else if (c == '(') {
                comment = 1;
            } else if (c == '[') {
                literal = true;
            } else if (c == '<') {
                angle = true;
            } else if (c == '>') {
                angle = false;
            } else if (!angle && (c == ',' || c == ';')) {
                end = i;
                break;
            }
        }
        // Skips the separator. When none was found, end is the length, so the next call returns
        // null.
        mPos = end + 1;
        return mInput.substring(start, end);
    }
}
