/*
 * Abstract entry point for page files, where each method takes the directory and base name that
 * together locate the pair of files; BUDDY_ALLOCATOR holds a shared BuddyPageFileFactory.
 */
package st.ata.diskstorage.pagefile;

import java.io.File;

import st.ata.diskstorage.pagefile.buddyallocator.BuddyPageFileFactory;
import st.ata.util.Lock;

/**
 * Creates and opens page files kept as the two files dir/name+"data" and dir/name+"log".
 */
public abstract class PageFileFactory {
  public static final PageFileFactory BUDDY_ALLOCATOR = new BuddyPageFileFactory();

  public abstract PageFile create(File dir, String name, int vid);

  public abstract PageFile open(File dir, String name);

  /**
   * Variant of open that also takes a Lock to hand to the implementation.
   */
  public abstract PageFile open(File dir, String name, Lock lock);

  public abstract boolean exists(File dir, String name);

  public abstract boolean delete(File dir, String name);

  public abstract boolean rename(File olddir, String oldname, File newdir, String newname);
}
