/*
 * Runs a repository migration as a killable job under a coordinator. The constructor stores the
 * repository file, a free-disk-space figure and a set of migration managers; doAction announces
 * the step to the coordinator and then hands all three, plus the coordinator, to
 * RepositoryImpl.migrate.
 */
package st.ata.mc.applimpl;

import java.io.File;
import java.util.Set;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.repository.MigrationManager;
import st.ata.mc.repository.RepositoryImpl;
import st.ata.util.KT;
import st.ata.util.X;

//Perform migration operations
public class Migrate extends KillableRunnable
{
  /**
   * Held unchanged from construction and passed straight through to RepositoryImpl.migrate.
   */
  private File mRepository;
  private long mFreeDiskSpace;
  private Set mMigrationManagers;


  public static Migrate create(File repository, KillableCoordinator coordinator,
                               long freeDiskSpace, Set migrationManagers)
  {
    // Adds nothing beyond the public constructor; the new instance is returned as built.
    Migrate migrate = new Migrate( repository, coordinator, freeDiskSpace,
                                   migrationManagers);

    return migrate;
  }

  //Initialize
  public Migrate(File repository, KillableCoordinator coordinator,
                 long freeDiskSpace, Set migrationManagers)
  {
    //Set up at the superclass level
    super(coordinator);

    //Remember locals
    mRepository = repository;
    mFreeDiskSpace = freeDiskSpace;
    mMigrationManagers = migrationManagers;
  }

  //Actually do the work
  protected void doAction()
    throws KT.KillPendingException
  {
    //Test hook for injected failures
    X.testFailure(Migrate.class.getName() + ".migrate.failure.runtime");

    //Start it
    mCoordinator.notifyMajorStep("Migrating repository \"" + mRepository + "\"");

    try
    {
      //Attempt to do it
      RepositoryImpl.migrate(mRepository, mFreeDiskSpace, mMigrationManagers, mCoordinator);
    }
    catch (MigrationManager.MigrationException e)
    {
      //Complain
      int errorNumber = 0;
      // A MigrationException becomes an abort with error number 0 that carries the exception's
      // notification; any other exception thrown by migrate is not caught here.
      mCoordinator.signalOperationAbort(errorNumber, e.notification);
    }
  }

  protected boolean cleanFinish()
  {
    // Reports a clean finish even when the migration was aborted above.
    return true;
  }

}
