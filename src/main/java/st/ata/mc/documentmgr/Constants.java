/*
 * Builds the names of daily and periodic digest files and opens streams for reading and writing
 * them. A daily name is "MD", a yyMMdd date and an extension of "DC" plus a digit; a periodic name
 * is "MP" with a yyyyMM date. Digit 1 marks plain content and digit 2 marks content XOR-ed byte by
 * byte with a fixed constant. Filename filters pick out digests, migration copies and purge
 * temporaries by these patterns, and getDigestFile falls back between the two encodings of one
 * name. The stream factories choose the XOR layer from the file name alone, so a digest must keep
 * its extension for its bytes to be read back the way they were written.
 */
package st.ata.mc.documentmgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import st.ata.util.FileUtil;
import st.ata.util.RegexFileFilter;

/**
 * Abstract and made only of static members and nested classes, so it cannot be instantiated
 * directly and serves as a shared namespace for the package.
 */
abstract class Constants {

  private static final String DOCFILE_PREFIX_DAILY = "MD";
  
  private static final String DOCFILE_PREFIX_PERIODIC = "MP";
  private static final String DOCFILE_SUFFIX = "DC";
  private static final String DOCFILE_SUFFIX_UNENCODED_NUM = "1";
  private static final String DOCFILE_SUFFIX_UNENCODED = DOCFILE_SUFFIX + DOCFILE_SUFFIX_UNENCODED_NUM;
  private static final String DOCFILE_SUFFIX_ENC1_NUM = "2";
  private static final String DOCFILE_SUFFIX_ENC1 = DOCFILE_SUFFIX + DOCFILE_SUFFIX_ENC1_NUM;
  
  /**
   * The comparison is case-sensitive, so a name starting with "md" returns false here even though
   * hasDocFilePrefix accepts it.
   */
  static boolean isDailyDigest(File digest) {
    return digest.getName().startsWith(DOCFILE_PREFIX_DAILY);
  }

  static boolean isPeriodicDigest(File digest) {
    return digest.getName().startsWith(DOCFILE_PREFIX_PERIODIC);
  }

  
  /**
   * The pattern describes names such as MDxxxxxx.dc1 or MDxxxxxx.dc12: the prefix, any text, a
   * dot, "dc", then a number whose first digit is 1-9, so "dc0" is not described.
   */
  static final FilenameFilter DAILY_FILTER =
      RegexFileFilter.getNameFilter(DOCFILE_PREFIX_DAILY + ".*\\." + "dc" + "[1-9][0-9]*");

  static final FilenameFilter BACKUP_DAILY_FILTER =
      RegexFileFilter.getNameFilter(DOCFILE_PREFIX_DAILY + ".*\\." + "dc" + "[1-9][0-9]*t");

  static final FilenameFilter PERIODIC_FILTER =
      RegexFileFilter.getNameFilter(DOCFILE_PREFIX_PERIODIC + ".*\\." + "dc" + "[1-9][0-9]*");

  /**
   * The quoted parts are literal text around the date fields; this form has no encoding digit,
   * while the two below append 1 or 2.
   */
  static final DateFormat DAILY_FORMAT = new SimpleDateFormat("'" + DOCFILE_PREFIX_DAILY + "'yyMMdd" + "'." + DOCFILE_SUFFIX + "'");
  static final DateFormat DAILY_FORMAT_UNENCODED = new SimpleDateFormat("'" + DOCFILE_PREFIX_DAILY + "'yyMMdd" + "'." + DOCFILE_SUFFIX_UNENCODED + "'");
  static final DateFormat DAILY_FORMAT_ENC1 = new SimpleDateFormat("'" + DOCFILE_PREFIX_DAILY + "'yyMMdd" + "'." + DOCFILE_SUFFIX_ENC1 + "'");

  static final DateFormat PERIODIC_FORMAT = new SimpleDateFormat("'" + DOCFILE_PREFIX_PERIODIC + "'yyyyMM" + "'." + DOCFILE_SUFFIX + "'");
  static final DateFormat PERIODIC_FORMAT_UNENCODED = new SimpleDateFormat("'" + DOCFILE_PREFIX_PERIODIC + "'yyyyMM" + "'." + DOCFILE_SUFFIX_UNENCODED + "'");
  static final DateFormat PERIODIC_FORMAT_ENC1 = new SimpleDateFormat("'" + DOCFILE_PREFIX_PERIODIC + "'yyyyMM" + "'." + DOCFILE_SUFFIX_ENC1 + "'");

  /**
   * Expects an already lower-cased name. The lower-case prefixes it reads are initialised further
   * down, which works because it runs only from filter callbacks, after static initialisation has
   * finished.
   */
  private static final boolean hasDocFilePrefix(String lowerName) {
    return lowerName.startsWith(L_DOCFILE_PREFIX_PERIODIC) || lowerName.startsWith(L_DOCFILE_PREFIX_DAILY);
  }

  static final FilenameFilter DOCFILE_FILTER =
      RegexFileFilter.getNameFilter("(" + DOCFILE_PREFIX_PERIODIC + "|" + DOCFILE_PREFIX_DAILY + ").*\\." + "dc" + "[1-9][0-9]*");

  /**
   * Unlike the patterns above, this one spells the extension as the upper-case "DC1" literally.
   */
  static final FilenameFilter DOCFILE_FILTER_UNENCODED =
      RegexFileFilter.getNameFilter("(" + DOCFILE_PREFIX_PERIODIC + "|" + DOCFILE_PREFIX_DAILY + ").*\\." + DOCFILE_SUFFIX_UNENCODED);

  static final FilenameFilter DOCFILE_FILTER_ENC1 =
      RegexFileFilter.getNameFilter("(" + DOCFILE_PREFIX_PERIODIC + "|" + DOCFILE_PREFIX_DAILY + ").*\\." + DOCFILE_SUFFIX_ENC1);

  static final String MIGRATION_SUFFIX = "M";

  /**
   * Same shape as DOCFILE_FILTER, but the number must be followed by "M".
   */
  static final FilenameFilter MIGRATION_DOCFILE_FILTER =
      RegexFileFilter.getNameFilter("(" + DOCFILE_PREFIX_PERIODIC + "|" + DOCFILE_PREFIX_DAILY + ").*\\." + "dc" + "[1-9][0-9]*" + MIGRATION_SUFFIX);

  static final String PURGE_NEXT_SUFFIX = "PU";
  static final String PURGE_PREV_SUFFIX = "S" + PURGE_NEXT_SUFFIX;

  static final String L_DOCFILE_PREFIX_PERIODIC = DOCFILE_PREFIX_PERIODIC.toLowerCase();
  static final String L_DOCFILE_PREFIX_DAILY = DOCFILE_PREFIX_DAILY.toLowerCase();
  static final String L_DOCFILE_SUFFIX = DOCFILE_SUFFIX.toLowerCase();
  /**
   * Yields "dc1pu", and the next field yields "dc2pu": a purge suffix placed directly after the
   * encoding digit, with no VID between them.
   */
  static final String L_PURGE_TMP_FILTER_ENDING_COMBINED_UNENCODED = new StringBuffer().append(DOCFILE_SUFFIX_UNENCODED.toLowerCase()).append(PURGE_NEXT_SUFFIX.toLowerCase()).toString();
  static final String L_PURGE_TMP_FILTER_ENDING_COMBINED_ENC1 = new StringBuffer().append(DOCFILE_SUFFIX_ENC1.toLowerCase()).append(PURGE_NEXT_SUFFIX.toLowerCase()).toString();
  static final String L_PURGE_NEXT_SUFFIX = PURGE_NEXT_SUFFIX.toLowerCase();
  
  /**
   * Appends the VID in decimal, so ("MDxxxxxx.DC1", 7, "PU") gives "MDxxxxxx.DC17PU", the form
   * PurgeVidFilenameFilter takes apart.
   */
  static String purgeFilename(String name, int vid, String suffix) {
    return new StringBuffer().append(name).append(vid).append(suffix).toString();
  }
  
  /**
   * Because the match is on the whole ending, "...dc1pu" is accepted while "...dc17pu" is
   * rejected, since it ends in "7pu".
   */
  static final FilenameFilter PURGE_TMP_NO_VID_FILTER = new FilenameFilter() {
    public boolean accept(File dir, String name) {
      String lowerName = name.toLowerCase();
      return hasDocFilePrefix(lowerName) && (lowerName.endsWith(L_PURGE_TMP_FILTER_ENDING_COMBINED_UNENCODED) || lowerName.endsWith(L_PURGE_TMP_FILTER_ENDING_COMBINED_ENC1));
    }
  };
  
  static final FilenameFilter PURGE_TMP_FILTER = new FilenameFilter() {
    // Compiled once for each filter instance; the pattern is lower-case and is only applied to
    // lower-cased names.
    private final Pattern mPurgePattern = Pattern.compile(L_DOCFILE_SUFFIX + "[" + DOCFILE_SUFFIX_UNENCODED_NUM + DOCFILE_SUFFIX_ENC1_NUM + "][0-9]*" + L_PURGE_NEXT_SUFFIX);

    public boolean accept(File dir, String name) {
      String lowerName = name.toLowerCase();
      // Matches names ending in "pu" that contain "dc1" or "dc2", optionally followed by VID digits,
      // and then "pu" anywhere, so names with a VID such as "dc17pu" also match.
      return hasDocFilePrefix(lowerName) && lowerName.endsWith(L_PURGE_NEXT_SUFFIX) && mPurgePattern.matcher(lowerName).find();
    }
  };

  /**
   * accept always returns false, so a listFiles call with this filter returns nothing and the
   * result is read afterwards through the getters. The state builds up over every accept call, so
   * a fresh instance is needed for each search.
   */
  static class PurgeVidFilenameFilter implements FilenameFilter {
    private int mVid;
    
    public PurgeVidFilenameFilter(int vid) {
      mVid = vid;
    }
    
    /**
     * Zero means nothing was found; the name fields then stay null.
     */
    private int mVidFound = 0;
    private String mFilenameFound = null;
    private String mPrefixFilenameFound = null;
    // Smallest index at which PURGE_NEXT_SUFFIX may appear: prefix length plus
    // the length of PURGE_NEXT_SUFFIX, plus one for a non-empty VID string
    private static final int MIN_INDEX =
      DOCFILE_PREFIX_DAILY.length() + PURGE_NEXT_SUFFIX.length() + 1;

    public int getVidFound() {
      return mVidFound;
    }
    public String getFilenameFound() {
      return mFilenameFound;
    }
    public String getOriginalFilename() {
      return mPrefixFilenameFound;
    }
    
    public boolean accept(File dir, String name) {
      String lowerName = name.toLowerCase();
      if (hasDocFilePrefix(lowerName)) {
        int iSuffix = 0;
        int iPrefix = 0;

        // The first "pu" in the name; anything found before MIN_INDEX is rejected.
        iSuffix = lowerName.indexOf(L_PURGE_NEXT_SUFFIX);
        if (iSuffix < MIN_INDEX) {
          return false;
        }
        
        iPrefix = lowerName.indexOf(L_DOCFILE_SUFFIX);
        if (iPrefix < 0) {
          return false;
        }
        // skip the suffix and its encoding digit to reach the VID
        iPrefix += DOCFILE_SUFFIX.length() + 1;

        // Takes the substring from the original name, using indices computed on the lower-cased
        // copy. An empty VID, as in "...dc1pu", makes parseInt throw, and the name is rejected.
        String vidPart = name.substring(iPrefix, iSuffix);
        int candidateVid = 0;
        try {
          candidateVid = Integer.parseInt(vidPart);
        }
        catch (NumberFormatException nfe) {
          return false;
        }
      
        // remember the highest VID not above mVid; never accept the file itself
        if (candidateVid <= mVid) {
          // With mVid 10, a VID of 7 replaces an earlier 5, while 12 is skipped. The strict
          // comparison keeps the first of two equal VIDs, and listing order is not fixed. Because
          // the field starts at zero, a VID of 0 or a negative VID is never recorded.
          if (mVidFound < candidateVid) {
            mVidFound = candidateVid;
            mFilenameFound = name;
            // The stored prefix is the name before the VID, here "MDxxxxxx.DC1", which undoes
            // purgeFilename.
            mPrefixFilenameFound = name.substring(0, iPrefix);
          }
          return false;
        }
      }
      
      return false;
    }
    
  };
  
  /**
   * Returns the requested file if it exists, otherwise the same name with .dc1 and .dc2 swapped if
   * that exists, and otherwise the original file even though it is absent.
   */
  static File getDigestFile(File directory, String filename) {
    File origFile = new File(directory, filename);
    if (origFile.exists()) {
      return origFile;
    }
    else {
      int sufIdx = filename.toLowerCase().indexOf(new StringBuffer().append(".").append(DOCFILE_SUFFIX_UNENCODED.toLowerCase()).toString());
      String altFilename;
      if (sufIdx >= 0) {
        // The match ignores case and keeps the captured ".DC" as written. The backslash makes the
        // new digit a literal, so it is not read as part of the group reference.
        altFilename = Pattern.compile("(\\." + DOCFILE_SUFFIX + ")" + DOCFILE_SUFFIX_UNENCODED_NUM, Pattern.CASE_INSENSITIVE).matcher(filename).replaceAll("$1\\" + DOCFILE_SUFFIX_ENC1_NUM);
      }
      else {
        altFilename = Pattern.compile("(\\." + DOCFILE_SUFFIX + ")" + DOCFILE_SUFFIX_ENC1_NUM, Pattern.CASE_INSENSITIVE).matcher(filename).replaceAll("$1\\" + DOCFILE_SUFFIX_UNENCODED_NUM);
      }
      File altFile = new File(directory, altFilename);
      if (altFile.exists()) {
        return altFile;
      }
      else {
        return origFile;
      }
    }
  }

  /**
   * Read once when the class is initialised; Boolean.getBoolean is true only when the system
   * property equals "true", ignoring case.
   */
  private static final boolean NO_XOR_DIGEST_ENCODING = Boolean.getBoolean("wpmail.NO_XOR_DIGEST_ENCODING");

  /**
   * Prefers XOR encoding only when the directory holds no DC1 digests and the property is off. dir
   * must be a readable directory, because listFiles would otherwise return null and .length is
   * read directly.
   */
  protected static boolean preferredEncoding(File dir) {
    File[] unencodedDigests = dir.listFiles(Constants.DOCFILE_FILTER_UNENCODED);
    if (unencodedDigests.length == 0 && !NO_XOR_DIGEST_ENCODING) {
      return true;
    }
    else {
      return false;
    }
    
  }

  /**
   * XOR is its own inverse, so this one constant both encodes and decodes.
   */
  private static final byte XOR_CONSTANT_ENC1 = 0x55;

  static InputStream digestInputStream(File file, boolean buffer) throws FileNotFoundException {
    InputStream in = FileUtil.createFileInputStream(file);
    in = digestInputStream(file, in, buffer);
    return in;
  }
  
  static InputStream digestInputStream(File file, InputStream in, boolean buffer) {
    InputStream result = in;
    if (buffer) {
      result = new BufferedInputStream(result);
    }
    // Any ".dc2" in the name, in any case, selects decoding. Buffering sits below the XOR layer,
    // so the disk is read in blocks and decoded on top.
    if (file.getName().toLowerCase().indexOf(new StringBuffer().append(".").append(DOCFILE_SUFFIX_ENC1.toLowerCase()).toString()) >= 0) {
      // XOR-encoded digest
      result = new XorInputStream(result, XOR_CONSTANT_ENC1);
    }
    return result;
  }

  static OutputStream digestOutputStream(File file) throws FileNotFoundException {
    FileOutputStream fout = FileUtil.createFileOutputStream(file, true);
    return digestOutputStream(file, fout);
  }
  
  /**
   * Both branches override close to flush the whole chain, sync the descriptor and close fout
   * directly. The data therefore reaches the device before close returns.
   */
  static OutputStream digestOutputStream(File file, final FileOutputStream fout) throws FileNotFoundException {
    OutputStream out = fout;
    if (file.getName().toLowerCase().indexOf(new StringBuffer().append(".").append(DOCFILE_SUFFIX_ENC1.toLowerCase()).toString()) >= 0) {
      // XOR-encoded digest
      out = new BufferedOutputStream(out);
      // The order is XOR, then buffer, then file, so encoded bytes collect in the buffer before
      // each disk write.
      out = new XorOutputStream(out, XOR_CONSTANT_ENC1) {
        public void close() throws IOException {
          flush();
          fout.getFD().sync();
          fout.close();
        }
      };
    }
    else {
      out = new BufferedOutputStream(out) {
        public void close() throws IOException {
          flush();
          fout.getFD().sync();
          fout.close();
        }
      };
    }
    return out;
  }


  /**
   * Only write(int) is overridden; FilterOutputStream routes its array writes through write(int),
   * so every byte is encoded.
   */
  static class XorOutputStream extends FilterOutputStream {
    private final byte mConstant;
    
    public XorOutputStream(OutputStream out, byte constant) {
      super(out);
      mConstant = constant;
    }
    
    public void write(int b) throws IOException {
      out.write((b ^ mConstant) & 0xff);
    }
  }


  static class XorInputStream extends FilterInputStream {
    private byte mConstant;
 
    public XorInputStream(InputStream in, byte constant) {
      super(in);
      mConstant = constant;
    }

    public int read() throws IOException {
      int b = in.read();
      if (b != -1) {
        // The mask keeps the result between 0 and 255, so 0xAA ^ 0x55 gives 255 rather than -1,
        // which would read as end of stream.
        b = (b ^ mConstant) & 0xff;
      }
      return b;
    }

    public int read(byte buf[], int off, int len) throws IOException {
      int numBytes = in.read(buf, off, len);
      // Passes through -1 at end of stream and 0 when len is 0, without decoding anything.
      if (numBytes <= 0) {
        return numBytes;
      }
      int i;
      for (i = 0; i < numBytes; ++i) {
        buf[off + i] =
          (byte) ((buf[off + i] ^ mConstant) & 0xff);
      }
      return i;
    }
    
  }

}
