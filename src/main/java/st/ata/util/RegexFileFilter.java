/*
 * Filters files by matching a case-insensitive regular expression against the whole absolute path,
 * and works with both File.listFiles overloads. getPathFilter uses the pattern as given, while
 * getNameFilter anchors it to the last path component.
 */
package st.ata.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class RegexFileFilter implements FileFilter, FilenameFilter
{
  // ************************************************************************
  // Private Data
  // ************************************************************************

  private final Pattern mPattern;

  // ************************************************************************
  // Ctor(s)
  // ************************************************************************

  private RegexFileFilter(String pattern)
  {
    mPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
  }

  // ************************************************************************
  // Public methods
  // ************************************************************************

  public static RegexFileFilter getPathFilter(String pattern)
  {
    return new RegexFileFilter(pattern);
  }

  public static FilenameFilter getNameFilter(String pattern)
  {
    // The separator is escaped with a backslash so it stays literal even when it is a backslash.
    // For example, with separator "/" the pattern a.*\.txt accepts /tmp/ABC.TXT.
    return new RegexFileFilter("^.*\\" + File.separator + pattern + "$");
  }

  public boolean accept(File pathname)
  {
    return matches(pathname.getAbsolutePath());
  }

  public boolean accept(File dir, String name)
  {
    return matches(new File(dir,name).getAbsolutePath());
  }

  // ************************************************************************
  // Helper methods
  // ************************************************************************

  private boolean matches(String pathName)
  {
    // matches() requires the entire path to fit the pattern, not just a substring of it.
    return mPattern.matcher(pathName).matches();
  }
}
