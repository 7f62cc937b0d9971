package st.ata.mc.repository;

import java.io.IOException;

/**
 * One migratable component. Migrate totals its space and progress counts, then calls migrate on
 * each manager in the set's order.
 */
public interface MigrationManager {
  /**
   * Returns 0, 1 or 2; Migrate ranks 1 above 2 above 0.
   */
  public int migrationNeeded();

  public long migrationDiskSpaceRequired();

  public int migrationProgressCount();

  /**
   * Migrate the data, using the given progress to record progress, etc.
   *
   * @throws IOException if an error has occurred.
   */
  public void migrate(Progress progress)
    throws IOException;

  /**
   * Carries the object returned by the notifier when the problem was reported.
   */
  public static class MigrationException extends Exception {
    public final Object notification;

    public MigrationException(Object notification) {
      this.notification = notification;
    }
  }

  public static interface Progress {
    public void increment(int step);

    public void notify(String message);

    /**
     * Returns true once the migrating KT thread has a kill pending.
     */
    public boolean cancel();
  }
}
