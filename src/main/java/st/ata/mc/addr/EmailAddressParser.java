/*
 * Parses an address list one entry at a time, filling the inherited fields of this object. The
 * prelexer hands out one string per entry, the lexer tokenizes it, and getNext2 walks the tokens
 * through an optional display name, angle brackets, local part and domain. getNext primes the
 * lexer with the entry's first token, and every method afterwards reads mLex.type before
 * advancing. Empty entries and entries without a local part are skipped and counted, and a group
 * name before ':' is dropped so that parsing continues after it. parseAddresses collects the
 * results and turns ParseException into AddressParseException.
 */
package st.ata.mc.addr;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;

import st.ata.mc.error.AddressParseException;
import st.ata.util.AList;
import st.ata.util.Text;

public class EmailAddressParser extends EmailAddress {

    public EmailAddressParser() {
        // Each parser owns its own prelexer and lexer and keeps per-entry state in its fields, so
        // one instance parses one list at a time.
        mPrelex = new EmailAddressPrelexer();
        mLex = new EmailAddressLexer();
    }

    public void reset(String list) {
        // Only the prelexer is reset; getNext refills the lexer for each entry, and the counters
        // are not cleared.
        mPrelex.reset(list);
    }

    public String getCurrentAddressString() {
        // The entry string currently in the lexer, not the whole list passed to reset.
        return mLex.mInput;
    }

    /**
     * Running counts over all entries this instance has parsed: group names seen, empty entries,
     * entries dropped for lacking a local part, and '<' without '>'.
     */
    public int groupAddresses;
    public int nullAddresses;
    public int strangeNullAddresses;
    public int missingEndBrackets;

    public static final String EMPTY_STRING = "";
    public static final Text EMPTY_TEXT = new Text (EMPTY_STRING);

    /**
     * Returns this same object, refilled on each call, so a caller must copy what it needs before
     * calling again; null means the list is exhausted.
     */
    public EmailAddress getNext() throws ParseException {

        EmailAddress mea = null;

        do {
            String sourceString = mPrelex.getNext();
            if (sourceString == null) {
                return null;
            }

            mLex.reset(sourceString);
            mLex.getNext();
            mea = getNext2();
            if (null == mea) {
                nullAddresses++;
            }
            else if (mea.localPart == EMPTY_TEXT) {
                strangeNullAddresses++;
                mea = null;
            }
        }
        while (null == mea);

        return mea;

    }

    // A phrase together with the comment that followed its last word.
    private static class Phrase {
        public String phrase = "";
        public String trailingComment = "";
    }

    /**
     * Reads a phrase made of atoms, quoted strings and dots. Words are
     * separated by spaces; a comment that is followed by another word is kept
     * in the phrase in parentheses, while a comment after the last word
     * becomes the trailing comment.
     */
    private Phrase getPhrase() throws ParseException {
        Phrase newPhrase = new Phrase();

        // Comments before the first word are discarded, not kept in the phrase.
        while (mLex.type == EmailAddressLexer.COMMENT) {
            mLex.getNext();
        }

        if (mLex.type != EmailAddressLexer.ATOM
            && mLex.type != EmailAddressLexer.QUOTEDSTRING
            && mLex.type != EmailAddressLexer.DOT) {
            throw new ParseException("phrase expected", 0);
        }
        String retComment = "";
        StringBuffer result = new StringBuffer();
        // Keeps track of whether we need to add a space because the last token
        // was an atom.
        boolean endsWithAtom = false;
        // Example: John (x) Smith (y) gives phrase "John (x) Smith" and trailing comment "y", and
        // a.b gives "a.b" because a dot clears endsWithAtom. Only the last of several adjacent
        // comments survives, and quoted-string content goes in without its quotes.
        while (mLex.type == EmailAddressLexer.DOT
            || mLex.type == EmailAddressLexer.ATOM
            || mLex.type == EmailAddressLexer.QUOTEDSTRING
            || mLex.type == EmailAddressLexer.COMMENT) {
            if (mLex.type == EmailAddressLexer.COMMENT) {
                retComment = mLex.content;
            } else {
                if (retComment != "") {
                    if (endsWithAtom) {
                        result.append(' ');
                    }
                    result.append('(');
                    result.append(retComment);
                    result.append(')');
                }
                retComment = "";
                if (mLex.type == EmailAddressLexer.DOT) {
                    result.append('.');
                    endsWithAtom = false;
                } else {
                    if (endsWithAtom) {
                        result.append(' ');
                    }
                    result.append(mLex.content);
                    endsWithAtom = true;
                }
            }
            mLex.getNext();
        }
        newPhrase.phrase = result.toString();
        newPhrase.trailingComment = retComment;
        return newPhrase;
    }

    private EmailAddress getNext2() throws ParseException {
        // Fields are cleared first because this object is returned and reused for every entry.
        precomment = postcomment = "";
        displayName = "";
        localPart = domain = EMPTY_TEXT;

        // Only the last leading comment is kept as precomment.
        while (mLex.type == EmailAddressLexer.COMMENT) {
            precomment = mLex.content;
            mLex.getNext();
        }
        // An entry holding only comments or whitespace yields null, which getNext counts as an
        // empty entry.
        if (mLex.type == -1) {
            return null;
        }
        // EMPTY_PHRASE stands in when the entry begins with '<' or '@', so the phrase fields read
        // below are empty strings.
        Phrase phrase = EMPTY_PHRASE;
        if (mLex.type != EmailAddressLexer.LANGLE
            && mLex.type != EmailAddressLexer.ATSIGN) {
            phrase = getPhrase();
            // A phrase followed by ':' is a group name. It is discarded, and the recursive call
            // parses what follows as a fresh address, clearing every field again.
            if (mLex.type == EmailAddressLexer.COLON) {
                groupAddresses++;
                mLex.getNext();
                return getNext2();
            }
        }
        boolean inangle = mLex.type == EmailAddressLexer.LANGLE;
        if (inangle) {
            // Example: Joe (work) <j@x> gives display name "Joe (work)".
            displayName = phrase.phrase;
            String phrasePostcomment = phrase.trailingComment;
            if (phrasePostcomment != "") {
                displayName =
                    displayName + ' ' + '(' + phrasePostcomment + ')';
            }
            do {
                mLex.getNext();
            } while (mLex.type == EmailAddressLexer.COMMENT);
            // A leading '@' inside the brackets starts a route. Tokens are skipped up to ':', '>'
            // or the end, and the colon is consumed so that the local part follows.
            if (mLex.type == EmailAddressLexer.ATSIGN) {
                int type = mLex.type;
                while (type != EmailAddressLexer.COLON
                    && type != EmailAddressLexer.RANGLE && type != -1)
                    type = mLex.getNext();
                if (mLex.type == EmailAddressLexer.COLON) {
                    mLex.getNext();
                }
            }
            // For "<>" nothing is read here, so localPart stays EMPTY_TEXT.
            if (mLex.type != EmailAddressLexer.RANGLE) {
                phrase = getPhrase();
                localPart = getText(phrase.phrase);
            }
        } else {
            // Without brackets the phrase itself is the local part. Its trailing comment is kept
            // only when no '@' follows.
            localPart = getText(phrase.phrase);
            if (mLex.type != EmailAddressLexer.ATSIGN) {
                postcomment = phrase.trailingComment;
            }
        }
        if (mLex.type == EmailAddressLexer.ATSIGN) {
            do {
                mLex.getNext();
            } while (mLex.type == EmailAddressLexer.COMMENT);
            if (mLex.type == EmailAddressLexer.DOMAINLIT) {
                // Brackets are put back around the literal's content, and the last comment after
                // it becomes postcomment.
                domain =
                    getText('['
                        + mLex.content
                        + ']');
                while (mLex.getNext() == EmailAddressLexer.COMMENT) {
                    postcomment = mLex.content;
                }
            } else if (mLex.type == EmailAddressLexer.ATOM) {
                StringBuffer sb = new StringBuffer();
                // Comments between labels are embedded in parentheses, while a comment after the
                // final label stays in postcomment. Example: a.(c)b (z) gives domain "a.(c)b" and
                // postcomment "z". In "a." the trailing dot is kept, because the loop ends on the
                // token after it.
                do {
                    if (postcomment != "") {
                        sb.append('(');
                        sb.append(postcomment);
                        sb.append(')');
                    }
                    postcomment = "";
                    sb.append(mLex.content);
                    while (mLex.getNext() == EmailAddressLexer.COMMENT) {
                        postcomment = mLex.content;
                    }
                    if (mLex.type != EmailAddressLexer.DOT) {
                        break;
                    }
                    if (postcomment != "") {
                        sb.append('(');
                        sb.append(postcomment);
                        sb.append(')');
                    }
                    postcomment = "";
                    sb.append('.');
                    while (mLex.getNext() == EmailAddressLexer.COMMENT) {
                        postcomment = mLex.content;
                    }
                } while (mLex.type == EmailAddressLexer.ATOM);
                domain = getText(sb.toString());
            } else {
                // The offset 0 is fixed and does not locate the token.
                throw new ParseException("domain expected", 0);
            }
        }
        if (inangle) {
            if (mLex.type != EmailAddressLexer.RANGLE) {
                // A missing '>' is only counted, not treated as an error.
                missingEndBrackets++;
            } else {
                // Comments after '>' replace any comment found inside the brackets.
                postcomment = "";
                while (mLex.getNext() == EmailAddressLexer.COMMENT) {
                    postcomment = mLex.content;
                }
            }
        }
        
        String OUTLOOK_EMAIL = "(E-mail)";
        // Strips the suffix from the display name only: "Joe (E-mail)" becomes "Joe ", keeping the
        // space.
        if (displayName.endsWith(OUTLOOK_EMAIL))
        {
            displayName = displayName.substring(0, displayName.length() - OUTLOOK_EMAIL.length());
        }

        // Tokens left in the entry after the address are not read; the next getNext replaces the
        // lexer input.
        return this;
    }

    /**
     * Returns the shared EMPTY_TEXT for null or empty input, which is the identity getNext tests
     * to spot a missing local part. Any other string is wrapped as its US-ASCII bytes.
     */
    private Text getText(String sb) {
        try {
            String content = sb;

            if (content == null || content.length() == 0) {
                return EMPTY_TEXT;
            }

            byte[] bytes = content.getBytes("US-ASCII");
            return (new Text(bytes));
        }
        catch (UnsupportedEncodingException uee) {

        }

        // US-ASCII is a charset every Java platform must support, so this fallback is not expected
        // to be reached.
        return EMPTY_TEXT;
    }

    public AList[] parseAddresses(String address) throws AddressParseException {
        try {
            reset(address);
            EmailAddressParser emap = this;
            // Snapshot taken because the counter accumulates across lists; only entries dropped
            // during this call should raise the error.
            int strangeBefore = emap.strangeNullAddresses;
            EmailAddress tea;

            ArrayList tmpAddrs = new ArrayList();

            tea = emap.getNext();
            while (tea != null) {
                // Converted at once because getNext returns the same reused object each time.
                tmpAddrs.add(tea.getAsAList());
                // Checked only after getNext returns an address; it compares entries dropped inside
                // any getNext call for this list so far.
                if (emap.strangeNullAddresses > strangeBefore) {
                    throw new AddressParseException(getCurrentAddressString(),
                        "Malformed addresses");
                }

                tea = emap.getNext();
            }

            return (AList[]) tmpAddrs.toArray(new AList[tmpAddrs
                .size()]);
        }
        catch (ParseException pe) {
            // The reported string is the entry being parsed when the error occurred, not the whole
            // list.
            throw new AddressParseException(getCurrentAddressString(),
                pe.getMessage());
        }
    }

    /**
     * Shared and never modified; getNext2 only reassigns its local variable away from it.
     */
    private static final Phrase EMPTY_PHRASE = new Phrase();
    
    private EmailAddressPrelexer mPrelex;
    private EmailAddressLexer mLex;
}
