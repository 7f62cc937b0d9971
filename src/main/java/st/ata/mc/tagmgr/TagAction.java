/*
 * Models one change to an address tag: an operation code, the tag name, a log id, and lists of
 * docids added to and removed from the tag. The constructor stores clones of the given lists, then
 * calls removeDuplicates followed by zCheck. merge folds a later action into this one, changing
 * the operation and adjusting both lists. An action can be written as a parenthesised log record
 * with toLogString or turned into an AList. readFromLog hands the reader to TagSXParser.doIt.
 */
package st.ata.mc.tagmgr;

import java.io.IOException;
import java.io.PushbackReader;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.LongVector;
import st.ata.util.X;

/**
 *
 * This class knows everything about the address's "universe" -- the
 * tag itself, as well as the docids involved.
 *
 */
class TagAction {
    /**
     * These codes double as indexes into OPS, so getOp and the op name in toLogString rely on the
     * array listing the names in this same order.
     */
    public static final int NOOP = 0; 
    public static final int CREATE = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    public static final int RENAME = 4;



    public static final String TAG_NAME = "addresstag";
    private static final String[] OPS = new String [] { "noop", "create", "update", "delete", "rename"};

    public int type;
    public String tag;

    /**
     * Identifier for this action, written to the log.
     */
    public int id = -1;

    public LongVector addedDocids;
    public LongVector removedDocids;

    public TagAction(int type, int id, String tag, LongVector docids, LongVector deletedDocids) {
        this.type = type;
        this.tag  = tag;
        // For a non-DELETE action, docids becomes the added list, and the removed list is set only
        // when deletedDocids is non-empty; otherwise it stays null.
        if (type != DELETE) {
            this.addedDocids = docids == null ? null : (LongVector) docids.clone();
            if (deletedDocids != null && deletedDocids.size() > 0) {
                this.removedDocids = deletedDocids == null ? null : (LongVector) deletedDocids.clone();
            }
        } else {
            // For a DELETE, docids is used as the removed list only when no deletedDocids is
            // given; otherwise deletedDocids is used and docids is ignored.
            if (deletedDocids == null && docids != null) {
                this.removedDocids = docids == null ? null : (LongVector) docids.clone();
            } else {
                this.removedDocids = deletedDocids == null ? null : (LongVector) deletedDocids.clone();
            }
        }
        this.id = id;
		// Duplicates go first because zCheck requires strictly descending lists, so a repeated
		// docid would fail it.
		removeDuplicates();
		zCheck();
    }

    /**
     * This is a linear, case-sensitive match: "rename" gives 4, while "Rename" or an unknown name
     * gives -1. A null op throws NullPointerException.
     */
    public static int getOp(String op) {
        for (int i=0; i<TagAction.OPS.length; i++) {
            if (op.equals(TagAction.OPS[i])) {
                return i;
            }
        }
        return -1;
    }


    public static TagAction readFromLog(PushbackReader pbr) throws IOException {
        return TagSXParser.doIt(pbr);
    }

    /**
     * For docids 5 and 3 this appends (stringarray  "5"  "3" ), and for null it appends
     * (stringarray).
     */
    public static void toTagSXExpr(LongVector docids, StringBuffer sb) {
        if (docids == null) {
            sb.append("(stringarray)");
            return;
        }
        sb.append("(stringarray ");
        for (int i=0; i<docids.size(); i++) {
            sb.append(" \"").append(docids.elementAt(i)).append("\" ");
        }
        sb.append(")");
    }

    public static String toTagSXExpr(LongVector docids) {
        StringBuffer sb = new StringBuffer(128);
        toTagSXExpr(docids, sb);
        return sb.toString();
    }


    /**
     * A NOOP is always empty. An UPDATE is empty when both lists are null or of size zero. CREATE,
     * DELETE and RENAME never count as empty.
     */
    public boolean empty() {
        return (type == NOOP) ||
               (type == UPDATE && (addedDocids == null || addedDocids.size() == 0) &&
                (removedDocids == null || removedDocids.size() == 0));
    }

    /**
     * Merges one TagAction into the current TagAction; a combination of
     * operations that is not allowed fails the check.
     */
    public void merge(TagAction after, boolean check) {
        // The current action must be CREATE, UPDATE or RENAME, and the later one must be UPDATE,
        // DELETE or RENAME.
        if (type == NOOP || type == DELETE || after.type == NOOP || after.type == CREATE) {
            X.check(false, "Not an allowed operation: current = " + OPS[type] + ", new = " + OPS[after.type]);
        }
        if (after.type == DELETE) {
            // CREATE followed by DELETE cancels to NOOP. UPDATE or RENAME followed by DELETE
            // becomes DELETE. In both cases the docid lists are dropped.
            type = (type == CREATE ? NOOP : DELETE);
            removedDocids = null;
            addedDocids = null;
            return;
        } else if (after.type == RENAME) {
            // A rename after CREATE keeps CREATE under the new name, while an UPDATE or RENAME
            // becomes RENAME. Either way, the later action's docids are merged below.
            if (type == CREATE) {
                // we're fine.
            } else {
                type = RENAME;
            }
            this.tag = after.tag;
        }

        // The later action's removals are taken out of the accumulated additions before its
        // additions are inserted. The removed list below mirrors this with the roles swapped.
        if (addedDocids == null) {
            if (after.addedDocids != null) {
                addedDocids = (LongVector) after.addedDocids.clone();
            }
        } else {
            if (after.removedDocids != null) {
                addedDocids.removeElementsDescending(after.removedDocids.getElements());
            }
            if (after.addedDocids != null) {
                addedDocids.insertElementsDescending(after.addedDocids.getElements());
            }
        }

        if (removedDocids == null) {
            if (after.removedDocids != null) {
                removedDocids = (LongVector) after.removedDocids.clone();
            }
        } else {
            if (after.addedDocids != null) {
                removedDocids.removeElementsDescending(after.addedDocids.getElements());
            }
            if (after.removedDocids != null) {
                removedDocids.insertElementsDescending(after.removedDocids.getElements());
            }
        }

        removeDuplicates();
		zCheck();
    }

    /**
     * This requires a non-blank tag and strictly descending lists. For example, 9,7,2 passes,
     * while 9,9 or 2,9 fails.
     */
    public void zCheck() {
        if (addedDocids == null) {
            return;
        }
        X.check(forgeKey().trim().length() > 0);
        // check descending order
        if (addedDocids.size() > 1) {
            for (int i=1; i<addedDocids.size(); i++) {
                X.check(addedDocids.elementAt(i-1) > addedDocids.elementAt(i));
            }
        }
        if (removedDocids != null && removedDocids.size() > 1) {
            for (int i=1; i<removedDocids.size(); i++) {
                X.check(removedDocids.elementAt(i-1) > removedDocids.elementAt(i));
            }
        }
	}

    /**
     * This is true only for CREATE, UPDATE and RENAME.
     */
    public boolean existsRecord() {
        return type != NOOP && type != DELETE;
    }

    public boolean existsRecord(String key) {
        return type != NOOP && type != DELETE && tag.equals(key);
    }


    public String toLogString() {
        // The condition excludes NOOP (0), so a merge that cancelled to NOOP gives no loggable
        // record.
        X.check(type > 0 && type < OPS.length, type + "");
        String added = "(stringarray)";
        String removed = "(stringarray)";
        if (addedDocids != null) {
            added = toTagSXExpr(addedDocids);
        }
        if (removedDocids != null) {
            removed = toTagSXExpr(removedDocids);
        }
        String tmp_tag = quoteEscape(tag);
        // The record has the form ((op "name") (id "n") (tagname "tag") (addeddocids ...)
        // (removeddocids ... ))). A null list is written as an empty (stringarray).
        return "\n((op \"" + OPS[type] + "\") \n" +
               " (id \"" + id + "\")\n" + // overall transaction id.
               " (tagname \"" + tmp_tag + "\")\n" +
               " (addeddocids " + added + ")\n" +
               " (removeddocids " + removed + " )))\n";
    }

    private String quoteEscape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i < s.length(); i++) {
            // A backslash goes before a quote, a newline or a backslash so the tag stays inside
            // its quoted log field.
            if ((s.charAt(i) == '"') ||
                (s.charAt(i) == '\n') ||
                (s.charAt(i) == '\\')) {
                // A newline is kept as is and gets a backslash before it, so for example a"b
                // becomes a\"b.
                sb.append('\\');
            }
            sb.append(s.charAt(i));
        }

        return sb.toString();
    }

    public boolean matchKey(String otherTag) {
        return this.tag.equals(otherTag);
    }



    /**
     * The id is stored as a decimal string and the tag under TAG_NAME. Each docid array is added
     * only when its list is non-null.
     */
    public AList toAList() {
        HashtableAList a = new HashtableAList();
        a.putString("id", new Long(id).toString());
        a.putString(TAG_NAME, forgeKey());

        if (addedDocids != null) {
            a.putLongArray("addeddocids", addedDocids.getElements());
        }

        if (removedDocids != null) {
            a.putLongArray("removededdocids", removedDocids.getElements());
        }

        return a;
    }

    public String forgeKey() {
        return tag;
    }


    private void removeDuplicates() {
        if (addedDocids != null) {
            addedDocids.removeDuplicates();
        }
        if (removedDocids != null) {
            removedDocids.removeDuplicates();
        }
    }
}
