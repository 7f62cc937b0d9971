/*
 * Rewrites parse trees after parsing. Compound, negation (1003) and selector nodes are walked
 * recursively, and each word node gets index terms in its `compileCache`, chosen by the nearest
 * enclosing selector tag. Some selectors replace a word with a compound of per-field copies. Word
 * text is tokenized as a number, an identifier or an address-like word, or else split at
 * non-alphanumeric characters. `normalize` runs afterwards and splices nested compounds of the
 * same tag into their parent. Nodes are mutated in place.
 */
package st.ata.mc.search;

import java.util.ArrayList;
import java.util.StringTokenizer;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.Term;
import st.ata.mc.index.TermFactory;
import st.ata.mc.search.query.CompoundQuery;
import st.ata.mc.search.query.GenericSelectorQuery;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.UnaryQuery;
import st.ata.mc.search.query.WordQuery;
import st.ata.mc.term.Field;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Precompiles parse trees into terms, handling compound words.
 */
class Precompile {

  //
  // Fields searched by the selectors that expand into several fields.
  private static final int[] SUBJECT_FIELDS = { Field.FP_SUBJECT };
  /**
   * Used for words under selector 1018; `FROM_FIELDS` serves 1013, `TOCC_FIELDS` 1017 and
   * `SUBJECT_FIELDS` 1015.
   */
  private static final int[] PERSON_FIELDS = { Field.FP_TO,
                                               Field.FP_CC,
                                               Field.FP_BCC,
                                               Field.FP_FROM,
                                               Field.FP_REPLY_TO };

  private static final int[] FROM_FIELDS = { Field.FP_FROM,
                                             Field.FP_REPLY_TO };

  private static final int[] TOCC_FIELDS = { Field.FP_TO,
                                             Field.FP_CC,
                                             Field.FP_BCC };
  /**
   * Static replacement to precompile and validate the query tree relative to
   * stuff like folders and keywords.
   */
  static Query precompile(Query query) throws QuerySyntaxErrorException {
    if (query == null) return null;
    // The top level starts with no enclosing selector, so its words fall back to the 1020 case.
    return precompile(query, null);
  }

  /**
   * Flattens nested compound queries of the same kind into their parent.
   */
  static Query normalize(Query query) {
    if (query == null) return null;
    // With no parent, the helper can never return a list of children, so the result always holds
    // exactly one node.
    ArrayList result = normalize(query, null);
    assert result.size() == 1 : "size:"+result.size();
    return (Query)result.get(0);
  }

  /**
   * Returns the children of a compound query that has the same tag as its
   * parent, so the parent can take them in; otherwise the query itself.
   */
  private static ArrayList normalize(Query query, Query withinQuery) {
    // For 1001 and 1004, children are normalized with this node as parent, and any child with the
    // same tag hands back its own children. Example: 1004(a, 1004(b, c)) becomes 1004(a, b, c),
    // while a 1004 nested in a 1001 stays.
    switch (query.mTag) {

      case 1001:
      case 1004: {
        ArrayList replacements = new ArrayList();
        int len = query.subqueryLength();
        for (int i = 0; i < len; i++) {
          Query subQuery = query.subqueryAt(i);
          replacements.addAll(normalize(subQuery, query));
        }

        // Only here does a node disappear into its parent; its own children were already flattened
        // by the loop above.
        if (withinQuery != null && query.mTag == withinQuery.mTag)
          return replacements;

        CompoundQuery cq = (CompoundQuery) query;
        cq.subqueries = (Query[])replacements.toArray(new Query[replacements.size()]);
        break;
      }

      case 1003: {
        // The child is normalized in place with this node as parent; the returned list is ignored
        // because the child's tag cannot equal 1003 or a selector tag.
        normalize(query.subqueryAt(0), query);
        break;
      }

      //
      // Selector queries.
      case 1007:
      case 1008:
      case 1009:
      case 1010:
      case 1011:
      case 1012:
      case 1013:
      case 1014:
      case 1015:
      case 1016:
      case 1017:
      case 1018: {
        normalize(query.subqueryAt(0), query);
        break;
      }
    }

    // Word nodes and any other tags pass through unchanged.
    ArrayList result = new ArrayList();
    result.add(query);
    return result;
  }

  /**
   * Smart recursive replacement for complex query parts.
   */
  private static Query precompile(Query query, Query withinQuery)
               throws QuerySyntaxErrorException {
    // `withinQuery` is the nearest enclosing selector, not the direct parent. Compounds and 1003
    // pass it through, and selectors pass themselves. The returned node may differ from the input,
    // and callers store it back into their child slot.
    switch (query.mTag) {

      case 1001:
      case 1004: {
        CompoundQuery cq = (CompoundQuery) query;
        Query[] subqueries = cq.subqueries;
        assert subqueries.length > 0 : "len:"+subqueries.length;
        for (int j = 0; j < subqueries.length; j++) {
          cq.subqueries[j] = precompile(subqueries[j], withinQuery);
        }
        break;
      }

      case 1003: {
        UnaryQuery not = (UnaryQuery)query;
        not.subquery = precompile(not.subquery, withinQuery);
        break;
      }

      //
      // Selector queries: their words are compiled relative to the selector.
      case 1007:
      case 1008:
      case 1009:
      case 1010:
      case 1011:
      case 1012:
      case 1013:
      case 1014:
      case 1015:
      case 1016:
      case 1017:
      case 1018: {
        UnaryQuery uq = (UnaryQuery)query;
        // A nested selector replaces the outer one as the context for its words.
        uq.subquery = precompile(uq.subquery, query);
        break;
      }

      case 1019:
      case 1020:
      case 1021:
        WordQuery wq = (WordQuery) query;
        // A word outside any selector is searched everywhere.
        int queryType = 1020;
        // A word's term field is chosen by the tag of its selector. Tag 1020 doubles as the "no
        // selector" context.
        if (withinQuery != null) queryType = withinQuery.mTag;
        switch (queryType) {

          case 1011: {
            GenericSelectorQuery gsq = (GenericSelectorQuery)(Query)withinQuery;
            // Field 0 with the selectee text that the generic selector derives for this word.
            wq.compileCache = TermFactory.getInstance(0, gsq.selectee(wq));
            break;
          }

          case 1012: {
            GenericSelectorQuery gsq = (GenericSelectorQuery)withinQuery;
            // Here the field number comes from the selector's own name through `Field.fp`.
            Text sel = new Text(gsq.selector());
            wq.compileCache = new Term[] { TermFactory.getInstance(Field.fp(sel), gsq.selectee(wq)) };
            break;
          }

          case 1007: {
            // The single-field overload mutates and returns the same node, so `query` stays `wq`
            // with tokenized terms.
            query = getQueryForCompoundWord(wq, Field.FP_EVERYWHERE);
            break;
          }

          case 1009: {
            wq.compileCache = TermFactory.getInstance(Field.FP_DOCTYPE, wq.text);
            break;
          }

          case 1010: {
            // The word's parse position is reported, not the selector's. Example: "inbox" becomes
            // the field-0 term "$F_inbox".
            if (wq.text.startsWith("*"))
              throw new QuerySyntaxErrorException("Cannot begin folder term with wildcard.",
                            wq.mParseLineno, wq.mParseColno, wq.mParseCount);
            String internalFolder = "$F_"+wq.text;
            wq.compileCache = TermFactory.getInstance(0, internalFolder);
            break;
          }

          case 1016: {
            wq.compileCache = TermFactory.getInstance(0, wq.text);
            break;
          }

          case 1014: {
            wq.compileCache = TermFactory.getInstance(Field.FP_OBJECTID, wq.text);
            break;
          }

          case 1013: {
            // Replaced by a 1004 compound with one copy per field, or by a single copy that yields
            // no terms.
            query = getQueryForCompoundWord(wq, FROM_FIELDS);
            break;
          }

          case 1015: {
            query = getQueryForCompoundWord(wq, SUBJECT_FIELDS);
            break;
          }

          case 1018: {
            query = getQueryForCompoundWord(wq, PERSON_FIELDS);
            break;
          }

          case 1017: {
            query = getQueryForCompoundWord(wq, TOCC_FIELDS);
            break;
          }

          case 1008: {
            wq.compileCache = TermFactory.getInstance(Field.FP_COLLECTION, wq.text);
            break;
          }

          case 1020: {
            // The return value can be ignored because the single-field overload fills
            // `wq.compileCache` in place.
            getQueryForCompoundWord(wq, Field.FP_EVERYWHERE);
            break;
          }

          default: {
            X.check(false, (withinQuery!=null?withinQuery.mTag:1020)+"");
          }
        }
        break;

    }
    // Callers must use this return value, because multi-field selectors replace the word node.
    return query;
  }

  /**
   * Builds a compound query of one copy of the given word query per given
   * field.
   */
  private static Query getQueryForCompoundWord(WordQuery query, int[] fields) {
    // Each field gets its own copy of the word. Example: "bob" under 1013 yields 1004("bob" in
    // FROM, "bob" in REPLY_TO).
    WordQuery[] queries = new WordQuery[fields.length];
    for (int i = 0; i < queries.length; i++) {
      queries[i] = getQueryForCompoundWord(query.copy(), fields[i]);

      // A copy that yields no terms is returned by itself.
      if (queries[i].compileCache == null || ((Term[])queries[i].compileCache).length == 0)
        return queries[i];
    }
    // The compound keeps the original word's parse position for error reporting.
    return new CompoundQuery(1004, queries,
                query.mParseLineno, query.mParseColno, query.mParseCount);
  }

  /**
   * Tags other than 1020 and 1021 get one lowercased term with no splitting. Example: "Foo-Bar"
   * becomes "foo-bar", while a 1020 word is tokenized instead.
   */
  private static WordQuery getQueryForCompoundWord(WordQuery query, int field) {
    if (query.mTag != 1020 && query.mTag != 1021) {
      String word = query.text.toLowerCase();
      query.compileCache = new Term[] { TermFactory.getInstance(field, word) };
    } else {
      query.compileCache = tokenizeCompoundWord(query.text.toLowerCase(), field);
    }
    return query;
  }


  /**
   * Tokenizes the given word by the usual tokens.
   */
  private static Term[] tokenizeCompoundWord(String query, int field) {
    // A null result means no special form matched, so generic splitting follows.
    Term[] specResult = tokenizeSpecialCompound(query, field);
    if(null != specResult) {
      return specResult;
    }

    ArrayList terms = new ArrayList();

    //
    // Split at every character that is not a letter or digit.
    int start = 0;
    int i=0;
    // Example: "foo, bar-baz" gives "foo", "bar" and "baz". Runs of separators produce no empty
    // terms because of the `i > start` test.
    for (; i < query.length(); i++) {
      if (Character.isLetterOrDigit(query.charAt(i))) continue;
      if (i > start) terms.add(TermFactory.getInstance(field, query.substring(start, i)));
      start = i+1;
    }
    // Adds the token after the last separator, if any.
    if (i > start) terms.add(TermFactory.getInstance(field, query.substring(start, i)));

    Term[] result = (Term[]) terms.toArray(new Term[terms.size()]);
    return result;
  }

  /**
   * Tokenizes the given word for some special compound terms.
   */
  private final static Term[] tokenizeSpecialCompound(String compoundWord, int field) {
    // No '@' or more than one '@' goes to the number and identifier tests; exactly one '@' goes to
    // the address test below.
    int atSym = compoundWord.indexOf("@");
    if ((atSym < 0) || (atSym != compoundWord.lastIndexOf("@"))) {
      // Example: "$1,250.00" is split at ",.-%" into "$1", "250" and "00", which `extractNumber`
      // turns into "1", "250" and "0".
      if(testNumber(compoundWord, 0, compoundWord.length() -1)) {
        // Number taken directly from the string
        ArrayList numericTerms = new ArrayList(2);
        StringTokenizer tokenizer = new StringTokenizer(compoundWord, ",.-%", false);
        while(tokenizer.hasMoreTokens()) {
          String cw = extractNumber(tokenizer.nextToken());
          numericTerms.add(TermFactory.getInstance(field, cw));
        }
        Term[] termRet = new Term[numericTerms.size()];
        numericTerms.toArray(termRet);
        return termRet;
      }
      // Example: "a.b_c" is kept as one term, while a single character like "x" fails and falls
      // back to generic splitting.
      if(testIdentifier(compoundWord, 0, compoundWord.length() -1)) {
        Term[] termRet = {TermFactory.getInstance(field, compoundWord)};
        return termRet;
      }
      return null;
    }

    // The part before '@' must pass the dot-atom check and the part after it the identifier check.
    if(testDotAtom(compoundWord, 0, atSym - 1) &&
       testIdentifier(compoundWord, atSym + 1, compoundWord.length() -1)) {
      // See each individual word
      int index = compoundWord.lastIndexOf('_', atSym);
      if(index >= 0 && index < atSym) {
        String[] words = compoundWord.substring(0, index+1).split("_");
        Term[] result = new Term[words.length +1];
        for (int i = 0; i < result.length - 1; i++) {
          result[i] = TermFactory.getInstance(field, words[i]);
        }
        result[result.length - 1] = TermFactory.getInstance(field,
                                                            compoundWord.substring(index + 1));
        return result;
      }
      else {
        Term[] result = new Term[1];
        result[0] = TermFactory.getInstance(field, compoundWord);
        return result;
      }
    }

    // An '@' word that fails either check goes to generic splitting.
    return null;
  }

  /**
   * Removes leading zeros, $, + and - from a number.
   */
  private static String extractNumber(String compoundWord) {
    //
    // If nothing but those characters is left, the last one is kept.
    int start = 0;
    // Counts the leading '0', '$', '+' and '-' characters.
    byte[] data = compoundWord.getBytes();
    for(int i = 0; i < data.length; i++) {
      byte b = data[i];
      if(b == '0' || b == '$' || b == '+' || b == '-') {
        start++;
      }
      else {
        break;
      }
    }

    // Example: "00" is all strippable characters, so only the last one is kept, giving "0".
    if(start == compoundWord.length()) {
      compoundWord = compoundWord.substring(compoundWord.length() -1 ,
                                            compoundWord.length());
    }
    else if(start > 0) {
      // Example: "+042" becomes "42".
      compoundWord = new String(data, start, compoundWord.length() - start);
    }
    return compoundWord;
  }

  /**
   * Checks the local part of an e-mail address.
   */
  private final static boolean testDotAtom(String compoundWord, int start, int end) {

    // An empty local part, as in "@host", is rejected.
    if(start > end) {
      return false;
    }

    // Starting as if a dot was just seen makes a leading '.' fail, as do two dots in a row.
    boolean dotSeen = true;
    //
    // For all characters, make sure no two '.' follow each other
    for(int i = start; i <= end - start; i++) {
      char c = compoundWord.charAt(i);
      if(c == '.') {
        if(dotSeen) {
          return false;
        }
        dotSeen = true;
        continue;
      }
      else {
        dotSeen = false;
      }

      // Besides letters and digits, only this punctuation set is accepted.
      if(!Character.isLetterOrDigit(c) &&
         c != '!' &&
         c != '#' &&
         c != '$' &&
         c != '%' &&
         c != '&' &&
         c != '\'' &&
         c != '*' &&
         c != '+' &&
         c != '-' &&
         c != '/' &&
         c != '=' &&
         c != '?' &&
         c != '^' &&
         c != '_' &&
         c != '`' &&
         c != '{' &&
         c != '|' &&
         c != '}' &&
         c != '~') {
        return false;
      }
    }

    return true;
  }


  /**
   * Needs at least two characters. The first must be a letter or digit, and the last a letter,
   * digit or '$'. Example: "abc.com" passes, while "-abc" and "a" fail.
   */
  private final static boolean testIdentifier(String compoundWord, int start, int end) {

    if(start+1 > end) {
      return false;
    }

    //
    // Initial char must be a letter or digit, the last one may also be '$'.
    char startchar = compoundWord.charAt(start);
    char endchar = compoundWord.charAt(end);
    if(!Character.isLetterOrDigit(startchar) ||
       (!Character.isLetterOrDigit(endchar) && endchar != '$')) {
      return false;
    }

    //
    // Then letters and digits as well as '-', '.', '_' and '$' are okay.
    for(int i = start + 1; i <= end - 1; i++) {
      char c = compoundWord.charAt(i);
      if(!Character.isLetterOrDigit(c) &&
         c != '-' &&
         c != '.' &&
         c != '_' &&
         c != '$') {
        return false;
      }
    }

    return true;
  }


  /**
   * A state machine for numbers. INITIAL skips leading signs and moves to DIGIT on a digit, '-' or
   * '$'. DIGIT accepts digits, '-', ',' and '.'. '%' moves to END, after which any further
   * character fails. Example: "12%" passes, but "12%3" and "+-" fail.
   */
  private final static boolean testNumber(String compoundWord, int start, int end) {
    if(start > end) {
      return false;
    }

    final int INITIAL = 0;
    final int DIGIT = 1;
    final int END = 2;
    int state = INITIAL;
    for(int i = start; i <= end - start; i++) {
      char c = compoundWord.charAt(i);
      if(state == INITIAL && (c == '+' || c == '-')) {
        continue;
      }

      if((state == INITIAL || state == DIGIT) &&
         (Character.isDigit(c) || c == '-')) {
        state = DIGIT;
        continue;
      }

      if(state == INITIAL && c == '$') {
        state = DIGIT;
        continue;
      }
      if(state == DIGIT && (c == ',' || c == '.')) {
        state = DIGIT;
        continue;
      }
      if(state == DIGIT && c =='%') {
        state = END;
        continue;
      }

      // Letters ...
      return false;
    }

    // Only signs, or an empty range, never reached DIGIT, so they are not a number.
    if(state == INITIAL) {
      return false;
    }

    return true;
  }


}
