/*
 * Reads S-expressions character by character into Java objects: symbols and quoted strings become
 * String, decimal integers become Integer, and parenthesised lists become Object[]. The
 * one-character lookahead lives in mC and is shared by parse and the recursive _parse, which
 * leaves mC on the first character it has not consumed. List items collect on the growable mStack
 * array, so each instance carries parser state between calls. unparse writes such a tree back as
 * text, and getConsumed reports how many characters all calls have read.
 */
package st.ata.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;

import st.ata.mc.error.FileReadException;

/**
 ** S-expression parser.<p>
 **
 */

public class SXParser 
{
  // ************************************************************************
  // Public methods
  // ************************************************************************

  public Object parse(String in)
  {
    try {
      return parse(new StringReader(in));
    }
    catch(IOException e) {
      throw new FileReadException(0,e);
    } 
  }

  /**
   ** Parses a SX from IN.  The ending "paren" is swallowed and removed
   ** from the stream. WARNING: A bit of garbage may be left on the stream
   ** at the end in the form of a single leading whitespace char.
   */
  public Object parse(Reader in) throws IOException
  {
    // Primes the lookahead that _parse expects to find in mC.
    mC = myRead(in);
    Object result = _parse(in);
    // On a PushbackReader, the character read past the expression is pushed back so the next parse
    // starts at it; a ')', a '"' or end of input is dropped instead. Any other Reader loses that
    // character.
    if(mC != ')' && mC != '"' && mC != -1){
      if(in instanceof PushbackReader){
	((PushbackReader)in).unread(mC);
	mTotalConsumed -= 1;
      }
    }
    
    return result;
  }

  public long getConsumed()
    {
      return(mTotalConsumed);
    }

  // ************************************************************************
  // Helper methods
  // ************************************************************************

  private Object[] mStack = new Object[4];
  private int mTop = 0;

  private StringBuffer mSBuf = new StringBuffer();

  private int mC;  // peek-ahead, one-char

  public long mTotalConsumed=0;

  private int myRead(Reader in) throws IOException{
    // This local shadows the mC field; the caller stores the returned value.
    int mC = in.read();

    if(mC != -1){
      mTotalConsumed += 1;
    }

    return mC;
  }
  
  public Object _parse(Reader in) throws IOException
  {
    // Leading whitespace is skipped, and end of input before any token yields null.
    while((mC != -1) && Character.isWhitespace((char)mC)) {
      mC = myRead(in);
    }
    if(mC == -1) {
      return null;
    }
    if(Character.isJavaIdentifierStart((char)mC)) {
      // read a symbol
      mSBuf.setLength(0);
      do {
        mSBuf.append((char)mC);
        mC = myRead(in);
      }
      // Symbols may also contain '-', so a-b reads as one symbol.
      while((mC != -1 )
            && (Character.isJavaIdentifierPart((char)mC) || mC == '-'));
      return mSBuf.toString();
    }
    else if(mC == '"') {
      mSBuf.setLength(0);
      mC = myRead(in);
      boolean ignoreVal = false;
      while((mC != -1) && (ignoreVal || (mC != '"'))) {
        if((!ignoreVal) && (mC == '\\')) {
          ignoreVal = true;
        }
        else {
          ignoreVal = false;
          mSBuf.append((char)mC);
        }
        mC = myRead(in);
      }
      // After the loop, mC is either the closing quote or -1, so input that ends inside a string
      // throws.
      if((mC != '"') && (mC != '\n')) throw new IllegalArgumentException("Bad SX");
      mC = myRead(in);
      return mSBuf.toString();
    }
    else if(mC == '-' || Character.isDigit((char)mC)) {
      mSBuf.setLength(0);
      do {
        mSBuf.append((char)mC);
        mC = myRead(in);
      }
      while(mC != -1 && Character.isDigit((char)mC));
      String s = mSBuf.toString();
      // A lone '-' is rejected. Digits after a leading '-' give a negative value, so -12 becomes
      // Integer -12. A value outside int range throws NumberFormatException from the Integer
      // constructor.
      if(s.length() == 1 && s.charAt(0) == '-') {
        throw new IllegalArgumentException("Bad SX");
      }
      return new Integer(s);
    }
    else if(mC == '(') {
      // This list's items sit on mStack from oldTop upward. Nested lists push above them and reset
      // mTop to their own oldTop, so "(a (1 2))" yields {"a", {1, 2}}.
      int oldTop = mTop;
      mC = myRead(in);
      while(true) {
        while((mC != -1) && Character.isWhitespace((char)mC)) {
          mC = myRead(in);
        }
        if(mC == -1) {
          throw new IllegalArgumentException("Bad SX");
        }
        if(mC == ')') {
          mC = myRead(in);
          break;
        }
        Object nextSX = _parse(in);
        // Doubling a full stack keeps appends amortised constant time.
        if(mTop == mStack.length) {
          Object[] tmp = new Object[mTop*2];
          System.arraycopy(mStack,0,tmp,0,mTop);
          mStack = tmp;
        }
        mStack[mTop++] = nextSX;
      }
      Object[] result = new Object[mTop - oldTop];
      System.arraycopy(mStack,oldTop,result,0,result.length);
      mTop = oldTop;
      return result;
    }
    else {
      // Any other start character, such as a stray ')', is rejected and reported by its int code.
      throw new IllegalArgumentException("Bad SX " + mC);
    }
  }

  public String unparse(Object sx)
  {
    // Parsing uses the same buffer, so one instance must not parse and unparse at the same time.
    mSBuf.setLength(0);
    _unparse(sx);
    return mSBuf.toString();
  }

  private void _unparse(Object sx)
  {
    if(sx instanceof String) {
      mSBuf.append('"');
      String sxstr = (String)sx;
      for(int i = 0; i < sxstr.length(); i++) {
        // Quotes and backslashes are escaped to match how _parse reads strings; a value that was
        // read as a symbol is written back quoted.
        if(sxstr.charAt(i) == '\"' || sxstr.charAt(i) == '\\') {
          mSBuf.append('\\');
        }
        mSBuf.append(sxstr.charAt(i));
      }
      mSBuf.append('"');
    }
    else if(sx instanceof Integer) {
      mSBuf.append(sx.toString());
    }
    else {
      // Anything other than String or Integer is cast to Object[], so other types throw
      // ClassCastException.
      Object[] a = (Object[])sx;
      mSBuf.append('(');
      for(int i = 0; i < a.length; i++) {
        _unparse(a[i]);
        if(i+1 != a.length) mSBuf.append(' ');
      }
      mSBuf.append(')');
    }
  }
}
