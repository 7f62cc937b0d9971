/*
 * Forwards each PageFileFactory call to the static PageFileImpl method of the same name, repeating
 * the single directory argument where PageFileImpl takes two.
 */
package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.File;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.util.Lock;

/**
 * PageFileFactory.BUDDY_ALLOCATOR: page files of PageFileImpl with the buddy allocator, log and
 * data kept in the same directory.
 */
public class BuddyPageFileFactory extends PageFileFactory {
  public PageFile create(File dir, String name, int vid) {
    return PageFileImpl.create(dir, dir, name, vid);
  }

  public PageFile open(File dir, String name) {
    return PageFileImpl.open(dir, dir, name);
  }

  public PageFile open(File dir, String name, Lock lock) {
    return PageFileImpl.open(dir, dir, name, lock);
  }

  public boolean exists(File dir, String name) {
    return PageFileImpl.exists(dir, dir, name);
  }

  public boolean delete(File dir, String name) {
    return PageFileImpl.delete(dir, dir, name);
  }

  public boolean rename(File olddir, String oldname, File newdir, String newname) {
    // Unlike the other methods, passes the old and new directories once each rather than doubling
    // them, so a rename names one directory per side.
    return PageFileImpl.rename(olddir, oldname, newdir, newname);
  }
}
