/*
 * Turns a query string into a normalized query tree and compiles that tree into posting streams,
 * either against one index or against every index an iterator can hand over without blocking. The
 * constructor removes the safe-mode override selector and prepends a safety term unless it is
 * disabled or already present. It then has `Parser` parse the text and `Precompile` precompile and
 * normalize the tree. Syntax error columns are shifted back so they point into the caller's own
 * text. In safe mode, a query without the override is never parsed and compiles to an empty
 * stream. `execute` drains a compiled stream into a static buffer shared by all instances.
 */
package st.ata.mc.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.applimpl.ExpansionManager;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.search.query.Parser;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.Tokenizer;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.AList;
import st.ata.util.LongVector;
import st.ata.util.SafeMode;

/**
 * Representation of a parsed query.
 */
public class ParsedQuery {

  private static final Logger LOGGER =
    Logger.getLogger( ParsedQuery.class.getName() );

  /**
   * When true, `addSafetyTerms` returns the query unchanged; a query blocked in safe mode sets it
   * false.
   */
  private final boolean                mDisableSafetyTerms;
  /**
   * Read once at class load from the system property named after this class plus
   * ".DisableSafetyTerms"; the two-argument constructor uses it as its default.
   */
  private final static boolean         DISABLE_SAFETY_TERMS = Boolean.getBoolean(ParsedQuery.class.getName()+".DisableSafetyTerms");

  private final static String         mSAFETY_TERM_AS_INDEXOF = "-tag:purged";
  /**
   * The prepended form ends in a space, and its length (12) is the column shift used when a syntax
   * error is reported.
   */
  private final static String         mSAFETY_TERM_AS_PRPENDED = "-tag:purged ";

  /**
   * Null when safe mode blocked the query; `compile` never reaches it then because
   * `IGNORE_SAFE_MODE` short-circuits first.
   */
  private final Query                 mQuery;       // Query, after pre-compile

  /**
   * True only when safe mode rejected the query, in which case `compile(Index)` returns
   * `PostingStream.EMPTY`.
   */
  private final boolean IGNORE_SAFE_MODE;
  /**
   * The selector text followed by ":0"; it is stripped from the query before parsing whether or
   * not safe mode is on.
   */
  private final static String         SAFE_MODE_OVERRIDE = SafeMode.safeModeQuerySelector() + ":0";

  /**
   * Static, so one buffer serves every instance and thread; `execute` locks on it.
   */
  private static LongVector           mBuffer = new LongVector(20);

  public ParsedQuery(String queryIn, FilterTokenListener normalizer, boolean disableSafetyTerms)
              throws QuerySyntaxErrorException {
    String query = queryIn;
    if (SafeMode.safeMode()) {
      //
      // In safe mode only queries that carry the override selector are run;
      // all others match nothing.
      if (queryIn == null || queryIn.indexOf(SAFE_MODE_OVERRIDE) < 0) {
        // On the blocked path nothing is parsed, so no syntax error can be thrown; a null query is
        // blocked too.
        mDisableSafetyTerms = false;
        mQuery = null;
        IGNORE_SAFE_MODE = true;
        return;
      }
      else
        query = queryIn.replaceAll(SAFE_MODE_OVERRIDE, "");
    }
    else if (queryIn != null && queryIn.indexOf(SAFE_MODE_OVERRIDE) > -1)
      query = queryIn.replaceAll(SAFE_MODE_OVERRIDE, "");

    IGNORE_SAFE_MODE = false;
    // Must be set before `addSafetyTerms` runs on the next line, because that method reads it.
    mDisableSafetyTerms = disableSafetyTerms;

    String safeQuery = addSafetyTerms(query);
    // `addSafetyTerms` either returns its input or a prefixed copy, so an unequal result means the
    // prefix was added.
    boolean termsPrepended = !safeQuery.equals(query);

    Query queryTree=null;
    try {
      queryTree = Parser.parseQuery(safeQuery, normalizer);
      // Errors from either parsing or precompiling, such as a folder word starting with '*', land
      // in the catch below.
      queryTree = Precompile.precompile(queryTree);
    }
    catch (QuerySyntaxErrorException e) {
      if (termsPrepended) {
        // Example: with the 12-character prefix, an error at column 20 becomes column 8 in the
        // caller's text.
        int colAdjusted = e.colno - mSAFETY_TERM_AS_PRPENDED.length();
        int countAdjusted = e.count;
        // A negative column means the error lies inside the prepended term itself, so the whole
        // user query is marked instead.
        if (colAdjusted < 0) {
          colAdjusted = 0;
          countAdjusted = query.length();
        }
        QuerySyntaxErrorException eRevised = null;
        // The replacement keeps the original line number and takes its message from the cause of
        // the caught exception.
        eRevised = new QuerySyntaxErrorException(e.getCause().getMessage(),
                                                 e.lineno, colAdjusted, countAdjusted);
        e = eRevised;
      }

      // The attached text has had the override stripped and carries no prefix, matching the
      // adjusted columns.
      e.setQuery(query);
      throw e;
    }

    // Flattening runs only after precompile has replaced word nodes, so compounds built there are
    // merged too.
    mQuery = Precompile.normalize(queryTree);
    if (LOGGER.isLoggable(Level.FINE))
      LOGGER.fine("QueryPlan query: \""+safeQuery+"\" plan:"+mQuery);
  }


  public ParsedQuery(String query, FilterTokenListener normalizer)
              throws QuerySyntaxErrorException {
    this(query, normalizer, DISABLE_SAFETY_TERMS);
  }

  /**
   * Each call builds a fresh default compiler for the given index, then optimizes and compiles the
   * stored tree.
   */
  public PostingStream compile(Index idx) {
    if (IGNORE_SAFE_MODE) {
      return PostingStream.EMPTY;
    }

    Compiler compiler = CompilerFactory.getDefaultCompiler(idx);
    Query q = compiler.optimizeQuery(mQuery);
    return compiler.compileQuery(q);
  }

  /**
   * Compiles only the indexes available without blocking; the loop also stops when the iterator
   * yields null. The per-index streams are merged into one.
   */
  public PostingStream compile(IndexIterator idxs)
              throws InterruptedException {
    ArrayList streams = new ArrayList();
    try {
      while (!idxs.willBlock()) {
        Index idx = idxs.nextIndex();
        if (idx == null) break;
        PostingStream ps = compile(idx);
        streams.add(ps);
      }
    }
    catch (InterruptedException ie) {
      // Streams already compiled are closed before the interrupt is rethrown, so none stays open.
      closePostingStreams(streams);
      throw ie;
    }
    return MergePostingStream.mergeAll(streams);
  }

  private void closePostingStreams(ArrayList streams) {
    for (Iterator psIter = streams.iterator(); psIter.hasNext();) {
      PostingStream ps = (PostingStream) psIter.next();
      ps.close();
    }
  }

  /**
   * For each pair, compiles the old and the new index separately and passes each stream through
   * the expansion manager. Results go into two parallel lists, and the method returns {merged old,
   * merged new}.
   */
  public PostingStream[] compile(IndexPairIterator idxs, ExpansionManager expansionMgr)
           throws InterruptedException {
    ArrayList oldstreams = new ArrayList();
    ArrayList newstreams = new ArrayList();

    try {
      while (!idxs.willBlock()) {
        IndexPair idx = idxs.nextIndexPair();
        if (idx == null) break;

        // `isInterrupted` leaves the flag set; throwing inside the try lets the catch close the
        // streams gathered so far.
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException("Cancelled");
        }

        Index oldIndex = idx.getOldIndex();
        PostingStream oldPS = compile(oldIndex);
        oldPS = expansionMgr.compile(oldPS, oldIndex);
        oldstreams.add(oldPS);

        Index newIndex = idx.getNewIndex();
        PostingStream newPS = compile(newIndex);
        newPS = expansionMgr.compile(newPS, newIndex);
        newstreams.add(newPS);
      }

      // A final check catches an interrupt that arrived while the last pair was compiling, so no
      // merged result is returned for cancelled work.
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException("Cancelled");
      }

    }
    catch (InterruptedException ie) {
      closePostingStreams(oldstreams);
      closePostingStreams(newstreams);
      throw ie;
    }

    return new PostingStream[] {MergePostingStream.mergeAll(oldstreams),
                                MergePostingStream.mergeAll(newstreams)};
  }


  /**
   * Execute the query represented by the input posting stream. Note; only one
   * of these may be run at a time; calls are synchronized.
   */
  public static long[] execute(PostingStream docs) {
    // Empty streams return at once without taking the shared lock.
    if (docs.isEmpty()) {
      return new long[0];
    }

    // The lock is on a static buffer, so every call in the process is serialized, whichever
    // instance made the query.
    synchronized (mBuffer) {
      mBuffer.setSize(0);
      // `get()` gives the current document and `next()` advances; `Long.MIN_VALUE` marks the end.
      // For example, 3, 7, 9 then `MIN_VALUE` yields [3, 7, 9].
      for (long v = docs.get(); v != Long.MIN_VALUE; v = docs.next()) {
        mBuffer.addElement(v);
      }

      // The values are copied out so the shared buffer can be reset and reused by the next caller.
      long result[] = new long[mBuffer.size()];
      mBuffer.copyInto(result);
      return result;
    }
  }


  /**
   * Validates syntax the same way as the constructor but adds no safety term and does not
   * normalize. In safe mode, a query without the override returns quietly rather than failing.
   */
  public static void check(String queryIn, FilterTokenListener normalizer) throws QuerySyntaxErrorException {
    String query = queryIn;
    if (SafeMode.safeMode()) {
      //
      // In safe mode only queries that carry the override selector are
      // checked.
      if (queryIn == null || queryIn.indexOf(SAFE_MODE_OVERRIDE) < 0)
        return;
      else
        query = queryIn.replaceAll(SAFE_MODE_OVERRIDE, "");
    }
    else if (queryIn != null && queryIn.indexOf(SAFE_MODE_OVERRIDE) > -1)
      query = queryIn.replaceAll(SAFE_MODE_OVERRIDE, "");

    Query queryTree=null;
    try {
      queryTree = Parser.parseQuery(query, normalizer);
      queryTree = Precompile.precompile(queryTree);
    }
    catch (QuerySyntaxErrorException e) {
      e.setQuery(query);
      throw e;
    }
  }

  /**
   * The test is a case-insensitive substring search anywhere in the query. For example, "foo"
   * becomes "-tag:purged foo", while "a -TAG:Extinct" is left as it is.
   */
  protected String addSafetyTerms(String queryIn) {
    //
    // Implementation note: this is a naive text insertion; a query that
    // already mentions one of the safety terms is left as it is.
    //

    if (mDisableSafetyTerms) return queryIn;
    String queryInLC = queryIn.toLowerCase();
    if (queryInLC.indexOf("-tag:extinct") >= 0) return queryIn;
    if (queryInLC.indexOf(mSAFETY_TERM_AS_INDEXOF) >= 0) return queryIn;
    return mSAFETY_TERM_AS_PRPENDED+queryIn;
  }

  //
  // Set extended selectors.
  public static void setExtendedSelectors(AList[] sels) {
    // A static setting on `Tokenizer`, so it affects every later parse in the process.
    Tokenizer.setExtendedSelectors(sels);
  }

  public AList getAsAList() {
    return QueryForm.asAList(mQuery);
  }
}
