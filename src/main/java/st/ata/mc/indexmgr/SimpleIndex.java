/*
 * Wraps an Index and answers postings queries, sending field 0 terms to tag lookups and every
 * other field to the wrapped index, expanding wildcard patterns first. For a multi-document index,
 * tag lookups combine TagIndex docids with a full scan of the index. For a single-document index
 * (mIsSDI) they instead compare against the document's tag list, which is read once from the
 * SummaryManager and cached in mSDITags, and they return either every posting or none. The flag p
 * picks the matching documents when true and the complement when false for tags; for wildcard
 * terms, true merges the expansions and false intersects them. When SafeMode is active, index mode
 * 2 makes tag queries return every document, and mode 1 answers term queries and full scans with
 * the documents of the SafeMode tag folder. reset lets one instance be reused for another index.
 */
package st.ata.mc.indexmgr;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.FileReadException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.AndPostingStream;
import st.ata.mc.index.Index;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.index.TermFactory;
import st.ata.mc.indexmgr.sd.SDICollection;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagMap;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.SafeMode;
import st.ata.util.Text;
import st.ata.util.X;

public class SimpleIndex implements Index {
    private static final Logger LOGGER = Logger.getLogger(SimpleIndex.class
            .getName());

    private Index mIndex;
    private TagMap mTagMap;
    private TagIndex mTagIndex;
    private SummaryManager mSummaryMgr;
    private TermExpander mWildcardTree;
    private boolean mIsSDI;
    private int[] mSDITags;
    /**
     * Shared by all instances and used as a set of docids already warned about, so each unknown
     * docid is logged once for the life of the class; no entry is ever removed here.
     */
    private static final Map mLoggedUnknownDocids = Collections
            .synchronizedMap(new HashMap());

    public SimpleIndex(Index index, TagMap tagMap, TagIndex tagIndex,
            SummaryManager summaryMgr, TermExpander wildcardTree, boolean isSDI) {
        mIndex = index;
        mTagMap = tagMap;
        mTagIndex = tagIndex;
        mSummaryMgr = summaryMgr;
        mWildcardTree = wildcardTree;
        mSDITags = null;
        mIsSDI = isSDI;
    }

    /**
     * Leaves every field null; reset must run before any query, since each query dereferences
     * these fields.
     */
    public SimpleIndex() {
    }

    void reset(Index index, TagMap tagMap, TagIndex tagIndex,
            SummaryManager summaryMgr, TermExpander wildcardTree, boolean isSDI) {
        mIndex = index;
        mTagMap = tagMap;
        mTagIndex = tagIndex;
        mSummaryMgr = summaryMgr;
        mWildcardTree = wildcardTree;
        // Clearing the cached tags keeps one document's tag list from being reused for the next
        // index.
        mSDITags = null;
        mIsSDI = isSDI;
    }

    public long getMinDocid() {
        X.fail("getMinDocid not currently supported");
        return Long.MIN_VALUE;
    }

    public long getMaxDocid() {
        X.fail("getMaxDocid not currently supported");
        return Long.MAX_VALUE;
    }

    public int getDocCount() {
        return mIndex.getDocCount();
    }

    public int getFieldCount() {
        X.fail("getFieldCount not currently supported");
        return 0;
    }

    public int getTermCount() {
        X.fail("getTermCount not currently supported");
        return 0;
    }

    public double getDensity(Term term) {
        X.fail("getDensity not currently supported");

        return 0.0;
    }

    public PostingStream getPostings(boolean p, Term term) {
        /*
         * Assume that here we DO NOT get two docid streams with the same docid
         * if we do a union, they will be considered as a single operand, making
         * for bad results with and-not.
         */
        if (term.getField() == 0) {
            // Under SafeMode index mode 2, a tag query ignores its tag and p and returns every
            // document.
            if (SafeMode.safeMode()
                    && SafeMode.indexMode() == 2) {
                return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
            } else {
                return getTagPostings(p, term);
            }
        } else {
            if (SafeMode.safeMode()
                    && SafeMode.indexMode() == 1) {
                int[] tagids = mTagMap.findTagIds(SafeMode.tagFolder(), true);
                return mTagIndex.getDocids(tagids);
            } else {
                return getTermPostings(p, term);
            }
        }
    }

    private PostingStream getTermPostings(boolean p, Term term) {
        // A pattern term is first expanded into the concrete terms the term-expand index knows,
        // and each of those is looked up in the wrapped index.
        if (term.containsRegexp()) {
            Text patterns[] = null;
            try {
                long start = System.currentTimeMillis();
                patterns = mWildcardTree.findWildCard(term.getPatternText());
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("FindWildCard: " + term.getPatternText()
                            + " time:" + (System.currentTimeMillis() - start)
                            + "ms count:" + patterns.length);
                }
            } catch (InterruptedException ie) {
                throw new TaskInterruptedException(1, ie);
            } catch (IOException e) {
                throw new FileReadException(0, e);
            }
            // When no term matches the pattern, no document can match, so an empty stream is
            // returned without touching the index.
            if (patterns == null || patterns.length == 0) {
                // We don't have any docs containing this.
                return PostingStream.EMPTY;
            }
            PostingStream result[] = new PostingStream[patterns.length];
            for (int i = 0; i < patterns.length; i++) {
                Term tmpterm = TermFactory.getInstance(term.getField(),
                        patterns[i]);
                try {
                    result[i] = mIndex.getPostings(p, tmpterm);
                } catch (RuntimeException e) {
                    for (int j = 0; j < i; j++)
                        result[j].close();
                    throw e;
                }
            }
            // A single expansion is returned as it is; otherwise p true takes the union and p
            // false the intersection, so "ab*" expanding to abc and abd gives documents with
            // either term, or documents with both.
            if (result.length == 1)
                return result[0];
            else if (p)
                return MergePostingStream.mergeAll(result);
            else
                return AndPostingStream.andAll(result);
        } else {
            return mIndex.getPostings(p, term);
        }
    }

    private PostingStream getTagPostings(boolean p, Term term) {
        // Pattern path: findTagIds yields every tag id that matches the pattern.
        if (term.containsRegexp()) {
            int[] tagids = mTagMap.findTagIds(term.getPatternString(), true);

            if (mIsSDI) {
                if (mSDITags == null) {
                    // The cast assumes mIsSDI was set only for a SingleDocIndex; otherwise it
                    // throws ClassCastException.
                    SDICollection.SingleDocIndex sdi = (SDICollection.SingleDocIndex) mIndex;
                    long docid = sdi.getDocid();
                    try {
                        mSDITags = mSummaryMgr.getTags(docid);
                    } catch (UnknownDocumentException e) {
                        // Log each unknown docid only once.
                        Long docidL = new Long(docid);
                        if (mLoggedUnknownDocids.get(docidL) == null) {
                            LOGGER.log(Level.WARNING,
                                    "Unable to determine tags from summary rec"
                                            + e.getMessage());
                            mLoggedUnknownDocids.put(docidL, docidL);
                        }
                        // A document missing from the summaries is treated as having no tags:
                        // empty for p true, all postings for p false.
                        if (p) {
                            return PostingStream.EMPTY;
                        } else {
                            return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
                        }
                    }
                }
                // Returns at the first matching tag id found in the document's tags; for example,
                // tagids {3, 7} against document tags {7} match on 7, so p true returns all
                // postings.
                for (int j = 0; j < tagids.length; j++) {
                    int tagid = tagids[j];
                    boolean found = false;
                    for (int i = 0; i < mSDITags.length; i++) {
                        if (mSDITags[i] == tagid) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        if (p) {
                            return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
                        } else {
                            return PostingStream.EMPTY;
                        }
                    }
                }
                // No matching tag is on the document, so the result is the reverse of the found
                // case.
                if (p) {
                    return PostingStream.EMPTY;
                } else {
                    return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
                }

            } else {
                // Documents carrying any matching tag are combined with a full scan: and-not gives
                // the untagged documents for p false, and gives the tagged ones for p true.
                PostingStream tagStream = mTagIndex.getDocids(tagids);
                // The nested try blocks close each opened stream if a later step throws, so
                // neither stream leaks.
                try {
                    PostingStream alldocs = getPostings(Long.MIN_VALUE,
                            Long.MAX_VALUE);
                    try {
                        if (!p) {
                            return AndNotPostingStream.andnot(alldocs,
                                    tagStream);
                        } else {
                            return AndPostingStream.and(alldocs, tagStream);
                        }
                    } catch (RuntimeException e) {
                        alldocs.close();
                        throw e;
                    }

                } catch (RuntimeException e) {
                    tagStream.close();
                    throw e;
                }
            }

        } else {
            String tagStr = term.getPatternString();
            int tagid = mTagMap.getTagid(tagStr);
            // A negative tagid means no exact match, so the code scans every tag name ignoring
            // case and uses the array index as the id; "inbox" finds "Inbox" stored at index 4 and
            // gives tagid 4. Null slots are skipped, and if nothing matches the id stays negative.
            if (tagid < 0) {
                // Try treating tagStr in a case insensitive manner.
                String[] alltags = mTagMap.getTags();
                for (int i = 0; i < alltags.length; i++) {
                    String tag = alltags[i];
                    if (tag != null) {
                        if (tagStr.equalsIgnoreCase(tag)) {
                            tagid = i;
                            break;
                        }
                    }
                }
            }
            // Same single-document logic as the pattern path, but for exactly one tag id.
            if (mIsSDI) {
                if (mSDITags == null) {
                    SDICollection.SingleDocIndex sdi = (SDICollection.SingleDocIndex) mIndex;
                    long docid = sdi.getDocid();
                    try {
                        mSDITags = mSummaryMgr.getTags(docid);
                    } catch (UnknownDocumentException e) {
                        // Log each unknown docid only once.
                        Long docidL = new Long(docid);
                        if (mLoggedUnknownDocids.get(docidL) == null) {
                            LOGGER
                                    .log(Level.WARNING,
                                            "Unable to determine tags from summary rec "
                                                    + e.getMessage());
                            mLoggedUnknownDocids.put(docidL, docidL);
                        }
                        if (p) {
                            return PostingStream.EMPTY;
                        } else {
                            return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
                        }
                    }
                }
                boolean found = false;
                for (int i = 0; i < mSDITags.length; i++) {
                    if (mSDITags[i] == tagid) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    if (p) {
                        return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
                    } else {
                        return PostingStream.EMPTY;
                    }
                } else {
                    if (p) {
                        return PostingStream.EMPTY;
                    } else {
                        return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
                    }
                }
            } else {
                // Same combination as the pattern path, but the TagIndex is asked for a single tag
                // id.
                PostingStream tagStream = mTagIndex.getDocids(tagid);
                try {
                    PostingStream alldocs = getPostings(Long.MIN_VALUE,
                            Long.MAX_VALUE);
                    try {

                        if (!p) {
                            return AndNotPostingStream.andnot(alldocs,
                                    tagStream);
                        } else {
                            return AndPostingStream.and(alldocs, tagStream);
                        }
                    } catch (RuntimeException e) {
                        alldocs.close();
                        throw e;
                    }

                } catch (RuntimeException e) {
                    tagStream.close();
                    throw e;
                }
            }
        }
    }

    /**
     * Iterate over all documents in the index (in docid range)
     */
    public PostingStream getPostings(long after, long before) {
        // Under SafeMode index mode 1, the after and before bounds are ignored and the SafeMode
        // folder's documents are returned instead.
        if (SafeMode.safeMode()
                && SafeMode.indexMode() == 1) {
            int[] tagids = mTagMap.findTagIds(SafeMode.tagFolder(), true);
            return mTagIndex.getDocids(tagids);
        } else {
            return mIndex.getPostings(after, before);
        }
    }

    /**
     * Two wrappers are equal only when they share the very same Index instance; this fits
     * hashCode, which delegates to that instance.
     */
    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        } else {
            SimpleIndex si = (SimpleIndex) obj;
            return si.mIndex == mIndex;
        }
    }

    public int hashCode() {
        return mIndex.hashCode();
    }

    public String toString() {
        return mIndex.toString();
    }

    /**
     * Closes nothing; the wrapped index and any returned streams stay open.
     */
    public void close() {
    }
}
