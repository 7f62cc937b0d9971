/*
 * Provides the backend entry point that configures logging, opens and tracks document stores,
 * starts long-running repository operations, and offers small helpers for addresses, configs and
 * properties. A static initializer may redirect standard output and error and sets the default log
 * root, then startup must run before any store is opened, because it sets up the file loggers and
 * creates the set of open stores. Each open store stays in documentStores until it reports its
 * close through repositoryClosed; shutdown closes any that are left. Check, rebuild, backup and
 * migrate are handed to DocumentStoreImpl with the shared OperationPool, which also holds the
 * client callback. getPackagedLogFilename bundles the rotating log files, crash dumps and
 * per-store logs into one zip for sending.
 */
package st.ata.mc.applimpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import st.ata.io.SXConfig;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.appl.Account;
import st.ata.mc.appl.Application;
import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.InUseException;
import st.ata.mc.appl.Operation;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.error.AddressParseException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.DiskUtil;
import st.ata.util.FileUtil;
import st.ata.util.HashtableAList;
import st.ata.util.TimingProxy;
import st.ata.util.X;

/**
 * Life cycle is construct, startup once, open and close stores, then shutdown once; the two flags
 * below enforce that order.
 */
public class ApplicationImpl implements Application
{
    /**
     * System property naming the properties file whose entries are copied into System properties
     * at startup; when unset, a file in the working directory is used.
     */
    private static final String WPMAIL_CONFIG_PROPERTY = "wpmail.config.file";

    /**
     * LOG_ROOT always ends in a separator, so file names are appended to it directly;
     * initializeLogger may replace it when the path override property is set.
     */
    private static String LOG_DIR = "wpmail-log";
    private static String LOG_ROOT;

    /**
     * mStartedUp is set only after startup finishes; mShutdown makes a second shutdown call fail
     * its check.
     */
    private boolean     mStartedUp  = false;
    private boolean     mShutdown   = false;
    private Logger      mLogger;

    private static final String CLASSNAME = ApplicationImpl.class.getName();

    /**
     * Runs once on class load, before any constructor or logger setup, so stdout and stderr are
     * redirected as early as possible when systemLogName is given.
     */
    static
    {
        try
    	{        
            String systemLog = System.getProperty("systemLogName");
            if (systemLog != null)
            {
            	// For a systemLogName of "run", output goes to runOut.txt and errors to
            	// runErr.txt.
            	String outName = systemLog + "Out.txt";
                System.setOut(new PrintStream(FileUtil.createFileOutputStream(outName)));
            	String errName = systemLog + "Err.txt";
                System.setErr(new PrintStream(FileUtil.createFileOutputStream(errName)));
            }
    	}
    	catch (IOException e)
    	{
            // A redirect failure is only logged; the standard streams stay unchanged and class
            // loading goes on.
            Logger.global.log(Level.WARNING, "Unable to redirect system logs", e);
    	}
        // Default log root is a subdirectory of the user's home, for example home/wpmail-log/ with
        // the platform separator.
        LOG_ROOT = System.getProperty("user.home") + File.separator + LOG_DIR + File.separator;
     }

    /**
     * Holds the unproxied DocumentStoreImpl objects that are open now; null before startup and
     * after shutdown.
     */
    private Set documentStores;
    /**
     * Shared by every store and repository operation created here, and also the holder of the
     * client callback.
     */
    private final OperationPool operationPool;

    /**
     * Fallback returned by getCallback when no client callback has been set; every method just
     * logs at SEVERE.
     */
    static final Callback mDefaultCallback = new LoggingCallback();

    /**
     * Values are distinct powers of two; setSystemStatus passes the int through to TaskManager
     * without checking it.
     */
    public static final int STATUS_FOCUS_NOT_BUSY   = 1;
    public static final int STATUS_FOCUS_BUSY       = 2;
    public static final int STATUS_NOFOCUS_NOT_BUSY = 4;
    public static final int STATUS_NOFOCUS_BUSY     = 8;

    /**
     * Used in log and zip file names when the product name system property is absent; the empty
     * version default gives names with a double dash.
     */
    private static final String DEFAULT_APPL_NAME = "mailclient3";
    private static final String DEFAULT_APPL_VERSION = "";

    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    /**
     * Jython start runs before operationPool is assigned, so a script bound to this object sees
     * the pool unset while the constructor is running.
     */
    public ApplicationImpl()
    {
        startJython();
        operationPool = new OperationPool();
    }

    /**
     * Order matters: the logger is set up first so later startup messages reach the log files,
     * system properties are logged before the config file overrides them, and the environment
     * report runs after the config file so a configured application path is included.
     */
    public void startup()
    {
        X.testFailure(CLASSNAME + ".startup.failure.runtime");
        X.checkstate( ! mStartedUp);

        // Pins the default locale so that the later lowercasing and date formatting give the same
        // results on every machine.
        Locale.setDefault(Locale.US);

        // Log file names are built from product name and version properties as they stand now, so
        // values set only in the config file loaded below do not affect them.
        mLogger = initializeLogger();

        logSystemProperties();

        loadWPMailConfig();

        logEnvironmentDetails();

        // Created here rather than at field initialization, so openRepository cannot register
        // stores before startup has run.
        documentStores = new HashSet();
        mStartedUp = true;
    }

    /**
     * Logs the free disk space for the temp directory, the application path and the user home,
     * skipping any whose property is unset.
     */
    private static void logEnvironmentDetails()
    {
        String location = null;
        location = System.getProperty("java.io.tmpdir");
        if (location != null)
        {
            LOGGER.info("java.io.tmpdir on " + location + " has " +
                        DiskUtil.availableDiskSpace(location) + " available");
        }
        location = System.getProperty("st.ata.mc.applicationPath");
        if (location != null)
        {
            LOGGER.info("st.ata.mc.applicationPath on " + location + " has " +
                        DiskUtil.availableDiskSpace(location) + " available");
        }
        location = System.getProperty("user.home");
        if (location != null)
        {
            LOGGER.info("user.home on " + location + " has " +
                        DiskUtil.availableDiskSpace(location) + " available");
        }
    }

    /**
     * Loads the optional properties file and copies every entry into System properties,
     * overwriting existing values with the same name; a missing file is logged at INFO and
     * ignored, while any other failure is logged and rethrown as a MailClientException with code
     * 0.
     */
    private static void loadWPMailConfig()
    {
        InputStream input = null;
        String configFile = System.getProperty(WPMAIL_CONFIG_PROPERTY);
        try
        {
            // The fallback name is relative, so it is resolved against the current working
            // directory.
            if (configFile == null)
            {
                configFile= "wpmail.properties";
            }
            input = FileUtil.createFileInputStream(configFile);

            Properties wpmailProps = new Properties();
            wpmailProps.load(input);

            // copy all wpmail properties into System properties
            for (Iterator iter = wpmailProps.entrySet().iterator(); iter.hasNext();)
            {
                // Properties entries are string keys and values when filled by load, so these
                // casts hold.
                Map.Entry entry = (Map.Entry) iter.next();
                String name = (String) entry.getKey();
                String value = (String) entry.getValue();

                LOGGER.info("WPMail.property:" + name + " = " + value);
                System.setProperty(name, value);
            }
        }
        catch (FileNotFoundException fne)
        {
            // no big deal, this is optional
            LOGGER.log(Level.INFO,
                       "Unable to find wpmail config file from " + configFile, fne);
        }
        catch (Exception e)
        {
            // Read or parse errors abort startup, unlike a missing file.
            LOGGER.log(Level.SEVERE,
                       "Unable to load wpmail config file from " + configFile, e);
            throw new MailClientException(
                0, "Unable to load " +
                "wpmail config file from " + configFile, e);
        }
        finally
        {
            // Close errors are swallowed so they cannot hide the result of loading.
            try
            {
                if (input != null)
                {
                    input.close();
                }
            }
            catch (IOException ioe)
            {
            }
        }
    }

    /**
     * Synchronized with repositoryClosed and getDocumentStoreImpl so the store set is not changed
     * elsewhere while it is being drained.
     */
    public synchronized void shutdown()
    {
        X.testFailure(CLASSNAME + ".shutdown.failure.runtime");
        X.check( ! mShutdown);

        if (mStartedUp)
        {
            // close any pending document stores
            DocumentStoreImpl[] dss = (DocumentStoreImpl[]) documentStores.
                                      toArray(new
                                              DocumentStoreImpl[documentStores
                                              .size()]);
            // Iterates over an array copy so the set can shrink as each store is closed.
            for (int i = 0; i < dss.length; i++)
            {
                if (LOGGER.isLoggable(Level.WARNING))
                {
                    LOGGER.warning("DocumentStore at " + dss[i].getPath()
                                   + " was never closed");
                }
                // The assertion after the loop expects each close to remove its store from
                // documentStores, as repositoryClosed does.
                dss[i].close();
            }
            assert (documentStores.size() == 0) : ("size:"
                    + documentStores.size());
            // Clearing the set means any later use of documentStores after shutdown fails instead
            // of touching stale stores.
            documentStores = null;
        }

        if (null != mLogger)
        {
            Handler[] handlers = mLogger.getHandlers();
            if (null != handlers)
            {
                for (int i = 0; i < handlers.length; i++)
                {
                    // Only file handlers are closed, which releases their lock files; the handlers
                    // stay attached to the "st" logger.
                    if (handlers[i] instanceof FileHandler)
                    {
                        ((FileHandler) handlers[i]).close();
                    }
                }
            }
            mLogger = null;
        }
        // A second startup is not possible afterwards because shutdown also sets mShutdown, which
        // the next shutdown checks.
        mStartedUp = false;
        mShutdown = true;
    }

    /**
     * getFile throws IllegalArgumentException unless rep names an existing directory; the int
     * result comes straight from DocumentStoreImpl.exists.
     */
    public int exists(String rep)
    {
        X.testFailure(CLASSNAME + ".exists.failure.runtime");
        return DocumentStoreImpl.exists(getFile(rep));
    }

    /**
     * Unlike the other repository calls, creation checks the directory with validateDocumentStore,
     * which also requires read and write access and throws MailClientException.
     */
    public void createRepository(String documentStoreStr)
    {
        LOGGER.info("Creating DocumentStore at \""
                    + documentStoreStr + "\"");
        try
        {
            X.testFailure(CLASSNAME + ".createrepository.failure.runtime");

            File documentStoreDir = new File(documentStoreStr);
            validateDocumentStore(documentStoreDir);
            DocumentStoreImpl.create(documentStoreDir);

            // Default documents are imported through this application object after the store files
            // are created; a failure here leaves the created store in place and is rethrown.
            DefaultImporter.importDefaultDocuments(this, documentStoreStr);
        }
        catch (RuntimeException e)
        {
            LOGGER.log(Level.SEVERE,
                       "Error creating Document Store at \""
                       + documentStoreStr + "\"", e);
            // Runtime failures are logged at SEVERE with the path and then propagated unchanged.
            throw e;
        }
    }

    /**
     * Checks are made in order, so a missing path reports "doesn't exist" before any permission
     * check; all failures use code 0.
     */
    private static void validateDocumentStore(File documentStoreDir)
    {
        if ( ! documentStoreDir.exists())
        {
            throw new MailClientException(
                0,
                "Data store " + documentStoreDir.getPath() + " doesn't exist."
            );
        }
        if ( ! documentStoreDir.isDirectory())
        {
            throw new MailClientException(
                0,
                "Data store " + documentStoreDir.getPath() + " not a directory."
            );
        }
        if ( ! documentStoreDir.canRead())
        {
            throw new MailClientException(
                0,
                "Data store " + documentStoreDir.getPath() + " not readable."
            );
        }
        if ( ! documentStoreDir.canWrite())
        {
            throw new MailClientException(
                0,
                "Data store " + documentStoreDir.getPath() + " not writeable."
            );
        }
    }

    /**
     * Returns a timing proxy around the new DocumentStoreImpl, while documentStores keeps the
     * unwrapped object; getDocumentStoreImpl maps a proxy back by path.
     */
    public DocumentStore openRepository(String rep)
        throws InUseException
    {
        LOGGER.info("Opening DocumentStore in directory \""
                    + rep + "\"");
        long start = System.currentTimeMillis();
        DocumentStore store = null;

        try
        {
            X.testFailure(CLASSNAME + ".openrepository.failure.runtime");
            // The constructor gets this application object, so the store can report its close back
            // through repositoryClosed.
            store = new DocumentStoreImpl(this, getFile(rep), operationPool);
            // Registration comes before wrapping, so a failure in the proxy step still leaves a
            // registered store, which the cleanup below closes.
            boolean added = documentStores.add(store);
            assert (added);
            store = (DocumentStore)
                TimingProxy.newInstance(store, "DS", "documentStoreTimingOut");
            LOGGER.info(
                "DocumentStore opened in "
                + (System.currentTimeMillis() - start) + " milliseconds");
            return store;
        }
        catch (RuntimeException e)
        {
            try
            {
                String m = "Error opening DocumentStore at \""
                           + rep + "\"";
                LOGGER.log(Level.SEVERE, m, e);
            }
            finally
            {
                // Cleanup in finally runs even if logging the first error throws; a close failure
                // is only logged so the original exception is the one rethrown.
                if (store != null)
                {
                    try
                    {
                        store.close();
                    }
                    catch (RuntimeException closeException)
                    {
                        String mg = "closing DocumentStore after " +
                                    e.getClass().getName();
                        LOGGER.log(Level.WARNING, mg, closeException);
                    }
                }
            }
            throw e;
        }
    }

    /**
     * Returns the check operation from DocumentStoreImpl; errors are logged at SEVERE and
     * rethrown.
     */
    public Operation checkRepository(String rep, String context,
                                     Object clientData)
    {
        LOGGER.info("Checking repository \"" + rep + "\"");
        AbstractOperation result = null;

        try
        {
            X.testFailure(CLASSNAME + ".checkrepository.failure.runtime");

            // Reaching this test means rep is an existing directory, since exists calls getFile
            // first; a zero result therefore means a directory without a repository, reported with
            // code 1.
            if (exists(rep) == 0)
            {
                throw new MailClientException(
                    1,
                    "WPMail repository not found at: " + rep
                );
            }
            result = (AbstractOperation)DocumentStoreImpl.check(getFile(rep),
                    context, clientData, operationPool);
        }
        catch (RuntimeException e)
        {
            LOGGER.log(Level.SEVERE,
                       "Error in Repository check", e);
            throw e;
        }
        return result;
    }

    /**
     * Same pattern as checkRepository but without the existence test, so a directory that is not a
     * repository is passed straight to DocumentStoreImpl.rebuild.
     */
    public Operation rebuildRepository(String rep, String context,
                                       Object clientData)
    {
        LOGGER.info("Rebuilding repository \"" + rep + "\"");
        AbstractOperation result = null;
        try
        {
            X.testFailure(CLASSNAME + ".rebuildrepository.failure.runtime");

            result = (AbstractOperation)
                     DocumentStoreImpl.rebuild(getFile(rep),
                                               context,
                                               clientData,
                                               operationPool);
        }
        catch (RuntimeException e)
        {
            LOGGER.log(Level.SEVERE,
                       "Error in Repository rebuild", e);
            throw e;
        }
        return result;
    }

    /**
     * getFile throws IllegalArgumentException for a missing path before validateDocumentStore
     * runs, so its MailClientException only covers the type and permission checks here.
     */
    public void deleteRepository(String rep)
    {
        X.testFailure(CLASSNAME + ".deleterepository.failure.runtime");
        File documentStoreDir = getFile(rep);
        validateDocumentStore(documentStoreDir);
        DocumentStoreImpl.delete(documentStoreDir);
    }

    /**
     * The callback is wrapped in a timing proxy before it is stored, so getCallback later returns
     * the proxy, not the object passed in; the return value is whatever the pool held before.
     */
    public Callback setCallback(Callback cb)
    {
        X.testFailure(CLASSNAME + ".setcallback.failure.runtime");
        cb = (Callback)
             TimingProxy.newInstance(cb, "DS", "callbackTimingOut");
        return operationPool.setCallback(cb);
    }

    public Callback getCallback()
    {
        X.testFailure(CLASSNAME + ".getcallback.failure.runtime");
        Callback retval = operationPool.getCallback();
        // Callers always get a usable callback: with none set, they get the logging fallback.
        if (retval == null)
        {
            return mDefaultCallback;
        }
        else
        {
            return retval;
        }
    }

    public void setSystemStatus(int status)
    {
        TaskManager.setStatus(status);
    }

    public Logger getLogger(String sub)
    {
        return Logger.getLogger(sub);
    }

    /**
     * Three names are answered here, and any other name falls through to System properties, so it
     * returns null when the property is unset.
     */
    public String getProperty(String name)
    {
        if (name.equals("application.name"))
        {
            return getApplicationName();
        }
        if (name.equals("application.version"))
        {
            return getApplicationVersion();
        }
        // Returns the current log root with its trailing separator.
        if (name.equals("log.directory"))
        {
            return getLogDir();
        }
        return System.getProperty(name);
    }

    public AList newAList()
    {
        return new HashtableAList();
    }

    private static String getLogDir()
    {
        return LOG_ROOT;
    }

    /**
     * Builds a zip in the log directory holding the selected log files, the report file, any JVM
     * crash logs and each open store's packaged log, and returns its path. Each group is added in
     * its own try block, so a failure in one group is logged at WARNING and the rest are still
     * added; only failing to open or close the zip is thrown.
     */
    public String getPackagedLogFilename()
    {
        LOGGER.info("getPackagedLogFilename");
        X.testFailure(CLASSNAME + ".getpackagedlogfilename.failure.runtime");

        // Both the report file and the crash logs are looked up in the current working directory,
        // not in the log directory.
        File rptFile = new File("WPMail.rpt");
        // Matches file names case-insensitively, so for example hs_err_pid123.log and HS_ERR_1.LOG
        // are both taken; listFiles returns null if the directory can't be read, which the check
        // further down allows for.
        File[] jvmCrashDumpFiles = (new File(".")).listFiles(
            new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    String lowerName = name.toLowerCase();
                    return lowerName.startsWith("hs_err") &&
                        lowerName.endsWith(".log");
                }
            });

        File logDir = new File(getLogDir());
        // The zip name depends only on product name and version, so each call writes to the same
        // file.
        File zipFilePath = new File(logDir, makeZipFilename());
        ZipOutputStream zos;
        try
        {
            zos = new ZipOutputStream(
                FileUtil.createFileOutputStream(zipFilePath));
        }
        catch (FileNotFoundException e)
        {
            LOGGER.info("getPackagedLogFilename e=" + e);
            // Open failures become FileOpenException with code 1 and the zip path.
            throw new FileOpenException(
                1, e, zipFilePath.getPath());
        }
        try
        {
            Level[] levelData;
            // sendLogLevels is a semicolon-separated list matched without case; only severe, info
            // and finest are recognised. For example "SEVERE;finest" selects the errors and finest
            // log files.
            String levels = System.getProperty("sendLogLevels");
            if (levels != null)
            {
                String[] levelsArr = levels.split(";");
                levelData = new Level[levelsArr.length];
                for (int i = 0; i < levelsArr.length; i++)
                {
                    if (levelsArr[i].equalsIgnoreCase("severe"))
                    {
                        levelData[i] = Level.SEVERE;
                    }
                    else
                    if (levelsArr[i].equalsIgnoreCase("info"))
                    {
                        levelData[i] = Level.INFO;
                    }
                    else
                    if (levelsArr[i].equalsIgnoreCase("finest"))
                    {
                        levelData[i] = Level.FINEST;
                    }
                }
            }
            else
            {
                // Without the property, the error and info logs are packaged but not the detailed
                // finest log.
                levelData = new Level[] {Level.SEVERE, Level.INFO};
            }
            // Sync logs and protocol trace files are always added on top of the chosen levels.
            File[] logFiles = findLogFiles(logDir, levelData);
            for (int i = 0; i < logFiles.length; ++ i)
            {
                File logFile = logFiles[i];
                // Entries that have vanished since listing, or are directories, are skipped rather
                // than failing the whole group.
                if ( ! logFile.exists() || logFile.isDirectory())
                {
                    continue;
                }
                // Files go into the zip root with no directory prefix.
                FileUtil.zipFile("", logFile, zos);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING,
                       "Unable to find log", e);
        }

        try
        {
            if ( ! rptFile.exists() || rptFile.isDirectory())
            {
            }
            else
            {
                FileUtil.zipFile("", rptFile, zos);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING,
                       "Unable to find rpt log", e);
        }

        try
        {
            // Null when the working directory could not be listed; the group is then skipped.
            if (jvmCrashDumpFiles != null)
            {
                for (int i = 0; i < jvmCrashDumpFiles.length; ++ i)
                {
                    if ( ! jvmCrashDumpFiles[i].exists() || jvmCrashDumpFiles[i].isDirectory())
                    {
                        continue;
                    }
                    FileUtil.zipFile("", jvmCrashDumpFiles[i], zos);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING,
                       "Unable to access jvm err logs", e);
        }

        // Reads documentStores without the lock that guards it elsewhere, and throws if called
        // before startup or after shutdown; the catch turns that into a warning.
        try
        {
            DocumentStoreImpl[] dss = (DocumentStoreImpl[]) documentStores.toArray(
                new DocumentStoreImpl[documentStores.size()]);
            for (int i = 0; i < dss.length; ++ i)
            {
                dss[i].zipPackagedLog(zos);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING,
                       "Unable to process docstore log", e);
        }
        try
        {
            // Closing writes the zip's central directory; a failure here throws FileCloseException
            // with code 1 because the zip may be unreadable.
            zos.close();
        }
        catch (IOException e)
        {
            LOGGER.info("getPackagedLogFilename e=" + e);
            throw new FileCloseException(
                1, e, zipFilePath.getPath());
        }
        LOGGER.info("getPackagedLogFilename created " + zipFilePath);
        return zipFilePath.getPath();
    }

    /**
     * Returns the parser's list of parsed addresses, or an empty array when the input cannot be
     * parsed, so callers never see a parse error from this call except through the test hook.
     */
    public AList[] parseAddresses(String address)
    {
        // Boolean.getBoolean reads a System property, so setting that property to true forces this
        // call to throw an AddressParseException.
        if (Boolean.getBoolean(CLASSNAME + ".parseaddresses.failure.ParseException"))
        {
            throw new AddressParseException("", CLASSNAME + ".parseaddresses.failure.parse");
        }
        EmailAddressParser p = new EmailAddressParser();
        try
        {
            return p.parseAddresses(address);
        }
        catch (AddressParseException e)
        {
            return new AList[0];
        }
    }

    public String getDisplayNames(String address)
    {
        EmailAddressParser p = new EmailAddressParser();
        StringBuffer sb = new StringBuffer();
        // The parser is reset to the input and then pulled one address at a time until getNext
        // returns null.
        p.reset(address);
        try
        {
            for (EmailAddress e = p.getNext(); e != null; e = p.getNext())
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                if (e.displayName != null && e.displayName.length() > 0)
                {
                    sb.append(e.displayName.toString());
                }
                else
                {
                    sb.append(e.localPart.toString());
                    if (e.domain != null && ! e.domain.isEmpty())
                    {
                        sb.append('@');
                        sb.append(e.domain.toString());
                    }
                }
            }
        }
        catch (ParseException e)
        {
        }
        // A parse error ends the loop early, and the labels collected before it are still
        // returned.
        return sb.toString();
    }

    public SXConfig newSXConfig()
    {
        return new SXConfig();
    }

    /**
     * Reading and writing configs both use a fresh SXConfig each time, so no config state is kept
     * on this object.
     */
    public AList loadConfig(String configFile)
    {
        X.testFailure(CLASSNAME + ".loadconfig.failure.runtime");
        SXConfig config = new SXConfig();
        return config.getConfig(configFile);
    }

    public void saveConfig(String configFile, AList config)
    {
        X.testFailure(CLASSNAME + ".saveconfig.failure.runtime");
        SXConfig sconfig = new SXConfig();
        sconfig.setConfig(configFile, config);
    }

    /**
     * Called when a store closes; the assertion requires the store to have been registered by
     * openRepository and not removed already.
     */
    synchronized void repositoryClosed(DocumentStoreImpl store)
    {
        boolean wasRemoved = documentStores.remove(store);
        assert (wasRemoved);
    }

    /**
     * The open DocumentStoreImpl behind a store handed out by openRepository, which is a timing
     * proxy; null when it is not open.
     */
    synchronized DocumentStoreImpl getDocumentStoreImpl(DocumentStore store)
    {
        for (Iterator it = documentStores.iterator(); it.hasNext();)
        {
            DocumentStoreImpl ds = (DocumentStoreImpl) it.next();
            if (ds.getPath().equals(store.getPath()))
            {
                return ds;
            }
        }
        return null;
    }

    /**
     * Both name parts come from System properties at call time, so log, trace and zip names follow
     * any later change to them.
     */
    private static String getApplicationName()
    {
        return System.getProperty("st.ata.mc.productName", DEFAULT_APPL_NAME);
    }

    private static String getApplicationVersion()
    {
        return System.getProperty("st.ata.mc.productVersion", DEFAULT_APPL_VERSION);
    }

    /**
     * Opens the file handler in append mode so earlier log content survives restarts; an
     * IOException becomes FileOpenException with code 0.
     */
    private static void addFileHandler(Logger logger, String pattern,
                                       int limit, int count, Level level)
    {
        FileHandler fh = null;
        try
        {
            fh = new FileHandler(pattern, limit, count, true);
        }
        catch (IOException e)
        {
            throw new FileOpenException( 0, e);
        }
        fh.setLevel(level);
        logger.addHandler(fh);
    }

    private static Logger initializeLogger()
    {
        return initializeLogger(System.getProperties());
    }

    /**
     * Sets up three file handlers on the "st" logger under LOG_ROOT, one each for errors, info and
     * finest, after applying optional path, size and count overrides read from props. Problems
     * with override values are gathered as warnings and logged once the handlers exist rather than
     * failing setup. Public and taking props, so it can also be used with properties other than
     * System ones.
     */
    public static Logger initializeLogger(Properties props)
    {
        // Sizes are bytes per file and counts are files kept per rotation set; the detailed finest
        // log gets larger and more files by default.
        int maxSizeNormal                                   =    1000000;
        int maxCountNormal                                  =          2;
        int maxSizeDetailed                                 =    5000000;
        int maxCountDetailed                                =          4;

        StringBuffer   sbWarnings                           = new StringBuffer(100);
        String         pathPropName                         = CLASSNAME + ".logging.override.path";
        String         sizePropName                         = CLASSNAME + ".logging.override.sizeKB";
        String         countPropName                        = CLASSNAME + ".logging.override.count";
        String         loggingOverridePath, loggingOverrideSize, loggingOverrideCount;
        int            g, nbytes;

        loggingOverridePath                                 = (String) props.get(pathPropName);
        loggingOverrideSize                                 = (String) props.get(sizePropName);
        loggingOverrideCount                                = (String) props.get(countPropName);

        // A path that does not exist yet is accepted and created below; an existing plain file is
        // refused with a warning and the current log root is kept.
        if( loggingOverridePath != null )
            {
            File fpath = new File( loggingOverridePath );

            if( ! fpath.exists() )
                {
                LOG_ROOT = fpath.getAbsolutePath() + "/";
                }
            else if( fpath.isDirectory() )
                {
                LOG_ROOT = fpath.getAbsolutePath() + "/";
                }
            else
                {
                sbWarnings.append( "directory path required for value of property " +
                		   pathPropName + "=" + loggingOverridePath + "    ");
                }
            }

        File logDir = new File(getLogDir());
        // Setup fails if the directory is missing and cannot be created, or if the path exists but
        // is not a directory; mkdir creates only the last path element, so missing parent
        // directories also fail here.
        if ( (( logDir.exists() == false ) && ( logDir.mkdir() == false)) ||
             (( logDir.exists() ) && ( logDir.isDirectory() == false)) )
        {
            throw new MailClientException(
                0, "Cannot create log directory at " + logDir.getAbsolutePath());
        }

	if( loggingOverrideSize != null )
	    {
	    try
		{
		g = Integer.parseInt( loggingOverrideSize );

		// The override is in kilobytes and replaces both the normal and detailed sizes. For "20",
		// nbytes is 20480, above 20000, so it is used; for "19", nbytes is 19456 and only a
		// warning is recorded.
		nbytes = g * 1024;
		if( nbytes > 20000 ) maxSizeDetailed = maxSizeNormal = nbytes;
                else sbWarnings.append( "value must be at least 20 for property " +
               			sizePropName + "=" + loggingOverrideSize + "    ");
		}
	    catch( NumberFormatException nfe ) 
		{
                sbWarnings.append( "number required for value of property " +
               		sizePropName + "=" + loggingOverrideSize + "    ");
		}
	    }

	if( loggingOverrideCount != null )
	    {
	    try
		{
		g = Integer.parseInt( loggingOverrideCount );

		// A count of zero or less is ignored without any warning, keeping the defaults.
		if( g > 0 ) maxCountDetailed = maxCountNormal = g;
		}
	    catch( NumberFormatException nfe ) 
		{
		sbWarnings.append( "number required for value of property " +
   		   countPropName + "=" + loggingOverrideCount + "    ");
		}
	    }

        try 
            {
            Logger stlogger = Logger.getLogger("st");  // no parent handlers, so nothing goes to the console
            stlogger.setUseParentHandlers( false );

            // Each handler filters by its own level, so a WARNING record goes to all three files
            // and an INFO record to the info and finest files.
            addFileHandler( stlogger, LOG_ROOT + makeLogFilename(Level.WARNING),
           		    maxSizeNormal, maxCountNormal, Level.WARNING);

            addFileHandler( stlogger, LOG_ROOT + makeLogFilename(Level.INFO),
                            maxSizeNormal, maxCountNormal, Level.INFO);

            addFileHandler( stlogger, LOG_ROOT + makeLogFilename(Level.FINEST),
                            maxSizeDetailed, maxCountDetailed, Level.FINEST);

            SimpleDateFormat sdf;
            SimpleDateFormat sdfLocalDefault;
            TimeZone         tzUTC;

            // The startup line records the time in UTC with milliseconds and, separately, the
            // local default offset in the RFC 822 form such as -0500.
            sdf             = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S'Z'");
            sdfLocalDefault = new SimpleDateFormat("Z");
            tzUTC           = TimeZone.getTimeZone("UTC");

            sdf.setTimeZone( tzUTC );
            Date now = new Date();

            stlogger.log( Level.INFO, 
                          "Initializing Backend on " + sdf.format(now) 
                          + " UTC, default timezone offset=" + sdfLocalDefault.format(now));

            // Override warnings are logged only here, once the file handlers can record them.
            if (sbWarnings.length() > 0 )
            {
                stlogger.log( Level.INFO, sbWarnings.toString() );
            }

            return(stlogger);
            }
        catch( RuntimeException e )
            {
            // If handler setup fails, the warnings and the error go to the global logger instead,
            // and the exception is rethrown.
            if (sbWarnings.length() > 0 )
            {
                Logger.global.info( sbWarnings.toString() );
            }
            Logger.global.log(Level.SEVERE, "Unable to setup logging", e);
            throw e;
            }
    }

    /**
     * Maps a level to the kind part of a log file name: SEVERE and WARNING give "errors", FINE,
     * FINER and FINEST give "finest", and any other level gives its lowercased name, so INFO gives
     * "info".
     */
    private static String makeLogFilename(Level levelCode)
    {
        String pn = getApplicationName();
        String ver = getApplicationVersion();

        String logKind = levelCode.getName().toLowerCase();
        if (levelCode == Level.SEVERE || levelCode == Level.WARNING)
        {
            logKind = "errors";
        }
        else
        if (levelCode == Level.FINE || levelCode == Level.FINER ||
            levelCode == Level.FINEST)
        {
            logKind = "finest";
        }
        // Handlers and findLogFiles both build names here, so packaging always looks for the same
        // names the handlers write.
        String ret = getFileName(pn, ver, logKind);
        return ret;
    }

    /**
     * Joins name, version and kind with dashes and turns spaces into dashes. For name "Mail
     * Client", version "2.1" and kind "info" the result is Mail-Client-2.1-log-info.txt.
     */
    private static String getFileName(String applicationName, String versionName, String logKind)
    {
        String ret = applicationName + "-" + versionName + "-log-" +
                     logKind + ".txt";
        ret = ret.replace(' ', '-');
        return ret;
     }

    private static String makeProtocolTraceFile(String protocolName)
    {
        String pn = getApplicationName();
        String ver = getApplicationVersion();

        String ret = getFileName(pn, ver, protocolName);
        return ret;
    }

    /**
     * Trace files use the same naming as log files with the protocol name as the kind, so for
     * protocol "imap" the kind part is imap.
     */
    public static String getProtocolTraceFileName(String protocolName)
    {
        return getLogDir() + File.separator + makeProtocolTraceFile(protocolName);
    }

    /**
     * Collects files in logDir whose names start with each level's log name, plus sync logs and
     * protocol trace files, matched without case; names ending in .lck are left out because
     * FileHandler keeps its lock files next to the logs.
     */
    private static File [] findLogFiles(File logDir, final Level [] levelCodes)
    {
        ArrayList files = new ArrayList();
        for (int i = 0; i < levelCodes.length; ++i)
        {
            // Captured as final so the anonymous filter can use the name for this pass of the
            // loop.
            final String logFileName = makeLogFilename(levelCodes[i]);
            FilenameFilter logFilter =
                new FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {
                        String lowerName = name.toLowerCase();
                        return lowerName.startsWith(logFileName.toLowerCase())
                            && ! lowerName.endsWith(".lck");
                    }
                };
            files.addAll(Arrays.asList(logDir.listFiles(logFilter)));
        }
        // Sync log files are matched by the fixed prefix sync.log rather than by the product-based
        // naming.
        FilenameFilter syncLogFilter =
            new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    String lowerName = name.toLowerCase();
                    return lowerName.startsWith("sync.log")
                        && ! lowerName.endsWith(".lck");
                }
            };
        files.addAll(Arrays.asList(logDir.listFiles(syncLogFilter)));
        files.addAll(getProtocolTraceFiles(logDir));
        return (File[]) files.toArray(new File[files.size()]);
    }

    /**
     * Collects the rotated trace files for a fixed set of protocol names, using the same prefix
     * and lock file rules as findLogFiles.
     */
    private static ArrayList getProtocolTraceFiles(File logDir)
    {
        ArrayList files = new ArrayList();
        String pn = getApplicationName();
        String ver = getApplicationVersion();

        String [] protocolNames = new String[] {
            "pop3", "imap", "smtp", "spamfu", "calendarsync"
        };
        for (int i = 0; i < protocolNames.length; ++i)
        {
            final String ret = getFileName(pn, ver, protocolNames[i]);
            FilenameFilter logFilter =
                new FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {
                        String lowerName = name.toLowerCase();
                        return lowerName.startsWith(ret.toLowerCase())
                            && ! lowerName.endsWith(".lck");
                    }
                };
            files.addAll(Arrays.asList(logDir.listFiles(logFilter)));
        }
        return files;
    }

    /**
     * Zip name follows the log naming with spaces turned into dashes; with an empty version it
     * reads name--sendlog.zip.
     */
    private static String makeZipFilename()
    {
        String pn = getApplicationName();
        String ver = getApplicationVersion();


        String ret = pn + "-" + ver + "-sendlog.zip";
        ret = ret.replace(' ', '-');
        return ret;
    }

    /**
     * Logs every System property name and value at INFO, including defaults reachable through
     * propertyNames.
     */
    private void logSystemProperties()
    {
        Properties props = System.getProperties();
        if ((props == null))
        {
            LOGGER.info("No system properties available");
        }
        else
        {
            Enumeration names = props.propertyNames();
            while (names != null && names.hasMoreElements())
            {
                String name = (String) names.nextElement();
                LOGGER.info("System.property:" + name + " = " +
                                System.getProperty(name));
            }
        }
    }

    /**
     * Shared by the repository calls: the path must already be an existing directory, otherwise
     * IllegalArgumentException is thrown.
     */
    private static File getFile(String rep)
    {
        File result = new File(rep);
        if ( ! result.exists() || ! result.isDirectory())
        {
            throw new IllegalArgumentException(
                "Directory does not exist:" + rep);
        }
        return result;
    }

    /**
     * Optional scripting hook, active only when the jython System property is true. Reflection
     * keeps the Jython library off the compile path; the interpreter gets this object as
     * facadeImpl, imports the module and calls its init with it.
     */
    private void startJython()
    {
        if (Boolean.getBoolean("jython"))
        {
            try
            {
                Class interp = Class.forName(
                    "org.python.util.PythonInterpreter");
                Method interpSet = interp.getMethod(
                    "set",
                    new Class[]{ String.class, Object.class });
                Method interpEval = interp.getMethod(
                    "exec",
                    new Class[]{ String.class });
                Object mJython = interp.newInstance();
                interpSet.invoke(mJython, new Object[] {
                                 "facadeImpl", this });
                interpEval.invoke(mJython, new Object[] {
                                 "import wpmail" });
                interpEval.invoke(mJython, new Object[] {
                                 "wpmail.init(facadeImpl)" });
            }
            catch (Exception e)
            {
                // Any failure, including a missing Jython class, is logged at INFO and
                // construction continues without scripting.
                LOGGER.log(Level.INFO, "Unable to start Jython", e);
            }
        }
    }

    /**
     * backupType is not used here; the backup operation is created from the path, context and
     * client data only.
     */
    public Operation backupRepository(String rep, int backupType,
                                      String context, Object clientData)
        throws InUseException
    {
        LOGGER.info("Backing up repository \"" + rep + "\"");
        AbstractOperation result = null;

        try
        {
            X.testFailure(CLASSNAME + ".backuprepository.failure.runtime");
            result = (AbstractOperation) DocumentStoreImpl.backup(getFile(rep),
                context, clientData, operationPool);
        }
        catch (RuntimeException e)
        {
            LOGGER.log(Level.SEVERE,
                       "Error in Repository backup", e);
            throw e;
        }
        return result;
    }

    /**
     * Result comes straight from DocumentStoreImpl, after the same directory check as the other
     * calls.
     */
    public int migrationNeeded(String rep)
    {
        return DocumentStoreImpl.migrationNeeded(getFile(rep));
    }

    /**
     * Follows the same log, run and rethrow pattern as backup and check.
     */
    public Operation migrateRepository(String rep, String context,
                                       Object clientData)
        throws InUseException
    {
        LOGGER.info("Migrating repository \"" + rep + "\"");
        AbstractOperation result = null;

        try
        {
            X.testFailure(CLASSNAME + ".migraterepository.failure.runtime");
            result = (AbstractOperation) DocumentStoreImpl.migrate(getFile(rep),
                context, clientData, operationPool);
        }
        catch (RuntimeException e)
        {
            LOGGER.log(Level.SEVERE,
                       "Error in Repository migration", e);
            throw e;
        }
        return result;
    }

    /**
     * Fallback callback that reports each event as a SEVERE log line naming the operation's
     * context and takes no other action.
     */
    static class LoggingCallback implements Callback
    {
        public void cancelled(Operation op)
        {
            LOGGER.severe("Invalid callback, cannot execute " +
                              "cancelled() in context " + op.getContext());
        }

        public void done (Operation op)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute " +
                           "done() in context " + op.getContext());
        }

        public void error (Operation op, MailClientException mce)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute " +
                           "error() in response to MailClientException "
                           + mce.getDisplayString() + " in context " +
                           op.getContext());
        }

        public void failed (Operation op, String reason)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute " +
                           "failed() for reason " + reason +
                           " in context " + op.getContext());
        }

        public void failed (Operation op, String reason, String details)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute " +
                           "failed() for reason " + reason
                           + " and details " + details
                           + " in context " + op.getContext());
        }
        public void authenticationFailed(Operation op, String detail)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute " +
                           "authnticationFailed(): " + detail
                           + " in context " + op.getContext());
        }


        /**
         * Returns null, so a caller waiting for interaction gets no answer list from the fallback.
         */
        public AList interact (Operation op, AList l)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute " +
                           "interact() in context " + op.getContext());
            return null;
        }

        public void newOperation (Operation op)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute "
                           + "newOperation() in context " + op.getContext());
        }

        public void reportAccountConflict (Operation op, Account existing, Account newAccount)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute "
                           + "reportAccountConflict() in context " + op.getContext());
        }

        public void reportMajorStep (Operation op,
                                     String description,
                                     String[] minorStepTitles,
                                     int[] minorStepLengths,
                                     int[] minorStepEstimatedDurations)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute "
                           + "reportMajorStep() in context " + op.getContext());
        }

        public void reportMajorStep (Operation op, String description)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute "
                           + "reportMajorStep() in context " + op.getContext());
        }

        public void reportMinorError (Operation op, String description)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute "
                           + "reportMinorError() in context " + op.getContext());
        }

        public void reportMinorStep (Operation op, int[] lengthCompleted)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute "
                           + "reportMinorStep() in context " + op.getContext());
        }

        public void reportPause (Operation op)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute "
                           + "reportPause() in context " + op.getContext());
        }

        public void reportQueryCount (Operation op, String[] queryIDs, int[] matchingMessages)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute "
                           + "reportQueryCount() in context "
                           + op.getContext());
        }


        public void resetQueryCount (Operation op, String[] queryIDs)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute "
                           + "resetQueryCount() in context "
                           + op.getContext());
        }

        public void updateQueryResults(Operation op, String [] addedDocIds, String [] removedDocIds)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute " +
                       "updateQueryResults() in context " +
                       op.getContext());
        }

        public void reportDuplicateCount(Operation op, int dupCount)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute " +
                       "reportDuplicateCount() in context " +
                       op.getContext());
        }

        public void reportSaveDocID (Operation op,
                                     String changeType, String docID)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute " +
                           "reportSaveDocID() in context " +
                           op.getContext());
        }

        public void reportBusyInfo(Operation operation, long offset, int[] day, int[] startMinute, int[] endMinute,
                                   boolean[] tentative)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute " +
                           "reportBusyInfo() in context " +
                           operation.getContext());
        }
    }
}
