/*
 * Command-line driver for a mail and calendar repository: it starts an ApplicationImpl, runs the
 * single command selected by the first argument and the argument count, then shuts the application
 * down. Most commands open a repository, install a MyCallback as the application's callback, start
 * an asynchronous Operation and block the main thread on that callback's monitor until the
 * operation reports completion, failure, cancellation or a pause. Query-style commands pass the
 * DocumentStoreImpl behind the store as the operation's client data, so the callback can print a
 * summary and tags for each added document id. The bulk event and contact loaders read every
 * matching file in a directory into a string and save the strings either in one batch call or one
 * at a time, printing the elapsed milliseconds. Each command sets its callback before starting its
 * operation, so the operation's reports reach that callback.
 */
package st.ata.mc.applimpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import st.ata.mc.appl.Account;
import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.DocumentStoreDocuments;
import st.ata.mc.appl.Operation;
import st.ata.mc.appl.RefinedQuery;
import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.RegexFileFilter;
import st.ata.util.X;

public class Appl {

    /**
     * Name of the system property that switches tracking on, built from the class name, so it is
     * st.ata.mc.applimpl.Appl.TRACKING and can be set with -D on the java command line.
     */
    public static final String TRACKING_NAME = Appl.class.getName() + ".TRACKING";
    /**
     * Read once when the class loads; true whenever the property exists, whatever its value,
     * including an empty one.
     */
    private static final boolean TRACKING;
    static {
        boolean track = false;
        // The catch keeps class loading from failing if reading the property throws, for example a
        // SecurityException; tracking then stays off.
        try {
            track = null != System.getProperty(TRACKING_NAME);
        } catch(Throwable t) {
        }
        TRACKING = track;
    }

    /**
     * Printed whenever go2 finds no branch matching both the option name and its required argument
     * count.
     */
    private static void usage() {
        System.out.println("Appl opions\nOptions:");
        System.out.println("--create rep          Create repository");
        System.out.println("--delete rep          Delete repository");
        System.out.println("--check rep           Check repository");
        System.out.println("--rebuild rep         Rebuild repository");
        System.out.println("--backup rep          Backup repository");
        System.out.println("--migrate rep          Migrate repository (no backup)");
        System.out.println("--query rep max-count query    Query repository");
        System.out.println("--open rep            Open and close repository");
        System.out.println("--upload rep query from smtp-server tags" +
            "Upload to server");
        System.out.println("--download rep pop-server userid password" +
                           "Download from server");
        System.out.println("--import rep format filename root-folder/calendar" +
                           "\n\tImport from mbox/ics file");
        System.out.println("\n\twhere format could be mbox, ics");
        System.out.println("--export rep format mbox-filename max-count query" +
                           " Export to mbox file");
        System.out.println("\twhere format could be mbox, vcf or ics");
        System.out.println("--addtag rep docid tag ...");
        System.out.println("--remtag rep docid tag ...");
        System.out.println("--showtags rep max-count query");
        System.out.println("--applyrule rep query rule");
        System.out.println("--runplugin pluginname rep mefile");
        System.out.println("--purge rep");
        System.out.println("--addevents bool rep icsdir");
        System.out.println("--addcontacts bool rep vcfdir");
        System.out.println("--update-recurrence rep olddocid ical-filename");
        System.out.println("--show-calendar rep calendar-name from-date to-date" +
                                                                    "\tDates like 12-Aug-2004");
    }

    /**
     * Renders the arguments as a Java array initializer followed by a comma, e.g. {"--open", "r"}
     * becomes new String[] {"--open", "r"}, and an empty array becomes new String[] {},.
     */
    private static String asSource(String[] args) {
        StringBuffer sb = new StringBuffer();
        sb.append("new String[] {");
        for (int i = 0; i < args.length; ++i) {
            if (0 < i) {
                sb.append(", ");
            }
            sb.append("\"").append(args[i]).append("\"");
        }
        sb.append("},");
        return sb.toString();
    }

    public static void main(String[] args)
        throws FilterSyntaxErrorException, IOException, ParseException, InterruptedException {

        // With tracking on, the exact command line is echoed to stderr before the application
        // starts.
        if (TRACKING) {
            System.err.println(TRACKING_NAME + ": " + asSource(args));
        }

        Appl appl = new Appl();
        appl.go(args);
    }

    /**
     * Installs three term selectors, each an AList with type "term" and one name pattern, passed
     * to the store as given. Commands that query, import or save calendar data call this right
     * after opening the store and before any query or save runs.
     */
    private static void setExtendedQuerySelectors(DocumentStore store) {
        AList[] sels = new AList[3];
        sels[0] = new HashtableAList();
        sels[0].putString("type", "term");
        sels[0].putString("name", "docsubtype*-wpmail-calendar");

        sels[1] = new HashtableAList();
        sels[1].putString("type", "term");
        sels[1].putString("name", "uid*-wpmail-calendar");

        sels[2] = new HashtableAList();
        sels[2].putString("type", "term");
        sels[2].putString("name", "span*-wpmail-calendar");

        store.setExtendedQuerySelectors(sels);
    }

    /**
     * Each branch must match both the option and its exact argument count (a minimum count for the
     * tag commands); the first match wins and anything else prints usage. For example "--query rep
     * 10" has three arguments instead of four and falls through to usage.
     */
    private void go2(String[] args)
        throws FilterSyntaxErrorException, IOException, ParseException, InterruptedException {
        if (args.length == 2 && args[0].equals("--create")) {
            create(args[1]);
        }
        else if (args.length == 2 && args[0].equals("--delete")) {
            delete(args[1]);
        }
        else if (args.length == 2 && args[0].equals("--check")) {
            check(args[1]);
        }
        else if (args.length == 2 && args[0].equals("--rebuild")) {
            rebuild(args[1]);
        }
        else if (args.length == 2 && args[0].equals("--backup")) {
            backup(args[1]);
        }
        else if (args.length == 2 && args[0].equals("--migrate")) {
            migrate(args[1]);
        }
        else if (args.length == 4 && args[0].equals("--query")) {
            query(args[1], args[2], args[3]);
        }
        else if (args.length == 2 && args[0].equals("--open")) {
            open(args[1]);
        }
        else if (args.length == 6 && args[0].equals("--upload")) {
            // Only one tag can be given on the command line; it is wrapped in a one-element array.
            upload(args[1], args[2], args[3], args[4], new String[] { args[5] });
        }
        else if (args.length == 5 && args[0].equals("--download")) {
            download(args[1], args[2], args[3], args[4]);
        }
        else if (args.length == 5 && args[0].equals("--import")) {
            importMbox(args[1], args[2], args[3], args[4]);
        }
        else if (args.length == 6 && args[0].equals("--export")) {
            exportMbox(args[1], args[2], args[3], args[4], args[5]);
        }
        else if (args.length >= 4 && args[0].equals("--addtag")) {
            String[] tags = new String[args.length - 3];
            System.arraycopy(args, 3, tags, 0, tags.length);
            testTags(args[1], args[2], tags, true);
        }
        else if (args.length >= 4 && args[0].equals("--remtag")) {
            String[] tags = new String[args.length - 3];
            System.arraycopy(args, 3, tags, 0, tags.length);
            testTags(args[1], args[2], tags, false);
        }
        else if (args.length == 4 && args[0].equals("--showtags")) {
            showTags(args[1], args[2], args[3]);
        }
        else if (args.length == 4 && args[0].equals("--applyrule")) {
            testApplyRules(args[1], args[2], args[3]);
        }
        else if (args.length == 4 && args[0].equals("--runplugin")) {
            executeDebugPlugin(args[1], args[2], args[3]);
        }
        else if (args.length == 2 && args[0].equals("--purge")) {
            purge(args[1]);
        }
        else if (args.length == 4 && args[0].equals("--addevents")) {
            // Only the exact string "0" selects the batch loader; any other value, such as "1" or
            // "false", selects the per-file loader.
            if (args[1].equals("0")) {
                addEventsFast(args[2], args[3], ".*\\.ics");
            }
            else {
                addEventsSlow(args[2], args[3], ".*\\.ics");
            }
        }
        else if (args.length == 4 && args[0].equals("--addcontacts")) {
            if (args[1].equals("0")) {
                addContactsFast(args[2], args[3], ".*\\.vcf");
            }
            else {
                addContactsSlow(args[2], args[3], ".*\\.vcf");
            }
        }
        else if (args.length == 4 && args[0].equals("--update-recurrence")) {
            updateRecurrence(args[1], args[2], args[3]);
        }
        else if(args.length == 5 && args[0].equals("--show-calendar")) {
            showCalendar(args[1], args[2], args[3], args[4]);
        }
        else {
            usage();
        }
    }

    /**
     * Copies the plugin's output stream to stdout one byte at a time, casting each byte to a char,
     * so text is shown byte by byte rather than decoded. An IOException is printed and reported
     * through X.fail; the store is closed afterwards.
     */
    private void executeDebugPlugin(String plugin, String rep, String meFile) {
        DocumentStore ds = mApplicationImpl.openRepository(rep);
        InputStream is = ds.executeDebugPlugin(plugin, new String[] { meFile });
        try {
            int c;
            while (-1 != (c = is.read())) {
                System.out.print((char)c);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            X.fail(e.toString());
        }
        ds.close();
    }

    /**
     * Startup must precede dispatch because every command uses mApplicationImpl; shutdown runs
     * after the command returns.
     */
    private void go(String[] args)
        throws FilterSyntaxErrorException, IOException, ParseException, InterruptedException {
        mApplicationImpl = new ApplicationImpl();
        mApplicationImpl.startup();
        go2(args);
        mApplicationImpl.shutdown();
    }

    private void create(String rep) {
        mApplicationImpl.createRepository(rep);
    }

    private void delete(String rep) {
        mApplicationImpl.deleteRepository(rep);
    }

    /**
     * Opens and immediately closes the repository, exercising only the open and close paths.
     */
    private void open(String rep) {
        DocumentStore repository = mApplicationImpl.openRepository(rep);
        repository.close();
    }

    /**
     * Blocks until the callback sees done, cancelled, failed, authenticationFailed or error, each
     * of which sets mDone.
     */
    private void check(String rep) throws InterruptedException {
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        Operation op = mApplicationImpl.checkRepository(rep, "Check", null);
        cb.waitUntilDone(op);
    }

    private void rebuild(String rep) throws InterruptedException {
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        Operation op = mApplicationImpl.rebuildRepository(rep, "Rebuild", null);
        cb.waitUntilDone(op);
    }

    private void backup(String rep) throws InterruptedException {
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        // The second argument is passed as 0 unchanged; the label "Backup" and null client data
        // reach the operation.
        Operation op = mApplicationImpl.backupRepository(rep, 0, "Backup", null);
        cb.waitUntilDone(op);
    }

    private void migrate(String rep) throws InterruptedException {
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        Operation op = mApplicationImpl.migrateRepository(rep, "Migrate", null);
        cb.waitUntilDone(op);
    }

    /**
     * The count is parsed before anything opens, so a non-numeric count throws
     * NumberFormatException with no repository open. The wait ends on pause as well as completion,
     * because a query may stay live after delivering its first results; a syntax error is printed
     * and the store is still closed.
     */
    private void query(String rep, String count, String query) throws InterruptedException {
        int cnt = Integer.parseInt(count);
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        setExtendedQuerySelectors(store);
        RefinedQuery q = store.newQuery(query);
        try {
            Operation op = q.run(cnt, query, mApplicationImpl.getDocumentStoreImpl(store));
            cb.waitUntilPause(op);
        }
        catch (QuerySyntaxErrorException e) {
            System.out.println("Query syntax error: " + e.getShortDescription() + ".");
        }
        store.close();
    }

    /**
     * Same flow as query, but results go through ShowTagsCallback and no extended selectors are
     * installed.
     */
    private void showTags(String rep, String count, String query)
        throws InterruptedException {
        int cnt = Integer.parseInt(count);
        MyCallback cb = new ShowTagsCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        RefinedQuery q = store.newQuery(query);
        try {
            Operation op = q.run(cnt, query, mApplicationImpl.getDocumentStoreImpl(store));
            cb.waitUntilPause(op);
        }
        catch (QuerySyntaxErrorException e) {
            System.out.println("Query syntax error: " + e.getShortDescription() + ".");
        }
        store.close();
    }

    /**
     * Builds the POP3 settings list: server, user id and password, Pop3-Delete set to 0, the rule
     * id "incoming" set on the store below, and the user id reused as the profile.
     */
    private void download(String rep, String popServer, String userid, String password)
        throws FilterSyntaxErrorException, InterruptedException {
        AList l = new HashtableAList();
        l.putString("Pop3-Server", popServer);
        l.putString("name", "pop3");
        l.putString("Pop3-Id", userid);
        l.putString("Pop3-Password", password);
        l.putInt("Pop3-Delete", 0);
        l.putString("filterid", "incoming");
        l.putString("profile", userid);

        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        // Download applies the "incoming" rule to every new message; an empty rule leaves the tags.
        store.setRule("incoming", "()");
        Operation op = store.downloadDocuments(userid, l, "Download", null);
        cb.waitUntilDone(op);
        store.close();
    }

    /**
     * Sends the documents matched by query through the SMTP server, with the From address and tags
     * carried in the settings list.
     */
    private void upload(String rep, String query, String from, String smtpServer, String[] tags)
        throws InterruptedException {
        AList l = new HashtableAList();
        l.putString("From", from);
        l.putString("Smtp-Server", smtpServer);
        l.putStringArray("tags", tags);

        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        Operation op = store.uploadDocuments(smtpServer, l, "Upload", null, query);
        cb.waitUntilDone(op);
        store.close();
    }

    /**
     * The format string serves as both the exporter name and the operation label prefix, so "mbox"
     * gives the label "mbox export"; maxCount must parse as an int.
     */
    private void exportMbox(String rep, String format, String mboxFilename, String maxCount, String query)
        throws InterruptedException {
        AList l = new HashtableAList();
        l.putString("name", format);
        l.putString("output-filename", mboxFilename);
        l.putInt("count", Integer.parseInt(maxCount));

        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        Operation op = store.exportDocuments(l, format + " export", null, query);
        cb.waitUntilDone(op);
        store.close();
    }

    /**
     * Only the types mbox and ics import anything; any other type opens and closes the store
     * without starting an operation.
     */
    private void importMbox(String rep, String type, String filename, String rootFolder)
        throws InterruptedException {
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        setExtendedQuerySelectors(store);

        AList l = new HashtableAList();
        if(type.equals("mbox")) {
            l.putString("name", "mbox");
            l.putString("Mbox-Filename", filename);
            l.putString("Root-Folder", rootFolder);
            Operation op = store.importDocuments("Mbox importer", l, "Mbox Import", null);
            cb.waitUntilDone(op);
        }
        else if(type.equals("ics")) {
            l.putString("name", "ics");
            l.putStringArray("vcal-filenames", new String[] { filename });
            // The calendar tag is "$C_" plus the last argument, so "work" becomes $C_work, the
            // same tag that showCalendar queries for.
            l.putStringArray("tags", new String[] { "$C_" + rootFolder });
            Operation op = store.importDocuments("ics", l, "ics Import", null);
            cb.waitUntilDone(op);
        }
        store.close();
    }


    /**
     * modifyTags takes the document ids, the tags to add and the tags to remove; one of the two
     * tag arrays is always empty, so a call either only adds or only removes.
     */
    private void testTags(String rep, String docid, String[] tags, boolean add) {
        DocumentStoreDocuments ds = mApplicationImpl.openRepository(rep);
        String[] d = { docid };
        String[] EMPTY = new String[0];
        if (add) {
            ds.modifyTags(d, tags, EMPTY);
        }
        else {
            ds.modifyTags(d, EMPTY, tags);
        }
    }

    // Test sequence
    // - create filter
    // - executes query
    // - apply rule on the results
    // - executes query twice
    // - apply rule to query
    // - executes query
    private void testApplyRules(String rep, String query, String filter)
        throws FilterSyntaxErrorException, InterruptedException {
        // The rule is stored under the fixed id "test-filter" and reused by both applications
        // below.
        DocumentStore ds = mApplicationImpl.openRepository(rep);
        ds.setRule("test-filter", filter);
        String[] rec1 = runQuery(ds, query);
        // Applies the rule only to the documents from the first run; the two strings are the undo
        // and redo labels.
        ds.applyRuleOn("test-filter", rec1, "Undone...", "Redone...");
        String[] rec2 = runQuery(ds, query);
        String[] rec3 = runQuery(ds, query);
        // The third run must match the same document ids as the first, in any order; rec2 is kept
        // as the baseline for the query-wide application.
        compare(rec1, rec3);
        // Applies the same rule to everything the query matches, after which the result must equal
        // rec2 as a set.
        ds.applyRule("test-filter", query);
        String[] rec4 = runQuery(ds, query);
        compare(rec2, rec4);
    }

    /**
     * Runs the query for at most 10000 results with a fresh callback, so the returned ids come
     * only from this run. Only added ids are collected; ids reported as removed are not
     * subtracted.
     */
    private String[] runQuery(DocumentStore store, String query)
        throws InterruptedException {
        int cnt = 10000;
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        RefinedQuery q = store.newQuery(query);
        Operation op = q.run(cnt, query, mApplicationImpl.getDocumentStoreImpl(store));
        cb.waitUntilPause(op);
        // The query is ended here, or its later updates would reach the next query's callback.
        op.cancel();
        return cb.getDocids();
    }

    private void purge(String rep)
        throws InterruptedException {
        DocumentStore ds = mApplicationImpl.openRepository(rep);
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        // The label "purgeTest" and a new Object as client data are passed to the operation; the
        // call waits for a terminal report.
        Operation op = ds.purge("purgeTest", new Object());
        cb.waitUntilDone(op);
        ds.close();
    }

    /**
     * Checks through X.check that both arrays hold the same strings regardless of order, e.g.
     * {"b","a"} and {"a","b"} pass. Both arrays are sorted in place, so the callers' arrays are
     * reordered.
     */
    private static void compare(String[] r1, String[] r2) {
        X.check(r1.length == r2.length);
        Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((String)o1).compareTo((String)o2);
            }
        };
        Arrays.sort(r1, comparator);
        Arrays.sort(r2, comparator);
        for (int i = 0; i < r1.length; i++) {
            X.check(r1[i].equals(r2[i]));
        }
    }

    /**
     * Records operation reports in two flags guarded by its own monitor: terminal reports set
     * mDone, reportPause sets mPaused, and each notifies a waiting thread. The flags are never
     * cleared, so an instance serves one wait; every command here creates a new one.
     */
    static class MyCallback implements Callback {
        private boolean mDone = false;
        private boolean mPaused = false;
        /**
         * Unit labels from the last five-argument reportMajorStep, used to label the values of
         * each reportMinorStep.
         */
        private String[] mUnits;
        
        /**
         * Added document ids in arrival order; protected so ShowTagsCallback records ids in the
         * same list that getDocids reads.
         */
        protected Vector mVector = new Vector();
        public String[] getDocids(){
            return (String[])mVector.toArray(new String[mVector.size()]);
        }
        public void newOperation(Operation op) {
            System.out.println("New operation: " + op.getType() + " " +
                               op.getContext() + " " + op.getClientData());
        }
        /**
         * Synchronized so the flag is written and notify is called while holding the monitor that
         * waitUntilDone and waitUntilPause wait on.
         */
        public synchronized void done(Operation op) {
            System.out.println("Done.");
            mDone = true;
            notify();
        }
        public synchronized void cancelled(Operation op) {
            System.out.println("Cancelled.");
            mDone = true;
            notify();
        }
        public synchronized void failed(Operation op, String reason) {
            System.out.println("Failed: " + reason + ".");
            mDone = true;
            notify();
        }
        public synchronized void authenticationFailed(Operation op, String detail) {
            System.out.println("Authntication Failed: " + detail + ".");
            mDone = true;
            notify();
        }
        public synchronized void error(Operation op, MailClientException mce) {
            System.out.println("Error: " + mce.getDetailsString() + ".");
            mDone = true;
            notify();
        }
        public void reportMinorError(Operation op, String error) {
            System.out.println("Minor Error: " + error);
        }
        public void reportMajorStep(Operation op, String desc) {
            System.out.println("Major step: " + desc);
        }
        /**
         * minVals and maxVals are read at each index of units, so they must be at least as long as
         * units.
         */
        public void reportMajorStep(Operation op, String desc,
            String[] units, int[] minVals, int[] maxVals) {
            System.out.println("Major step: " + desc);
            if (units != null && units.length != 0) {
                // Cloned so the stored labels do not change if the caller later reuses its array.
                mUnits = (String[])units.clone();
                System.out.println("Expecting");
                for (int i = 0; i < units.length; ++i) {
                    System.out.println(units[i] + "\t" + minVals[i] +
                        "-"+ maxVals[i]);
                }
            }
        }
        /**
         * vals is read at each index of mUnits, so it must be at least as long as the units of the
         * last major step that had any.
         */
        public void reportMinorStep(Operation op, int[] vals) {
            System.out.println("Minor step: ");
            for (int i = 0; i < mUnits.length; ++i) {
                System.out.println(mUnits[i] + "\t" + vals[i]);
            }
        }

        /**
         * For each added id prints "A" and the id, records it, then prints the first To address
         * and the tags in parentheses from the document's summary; each removed id is printed as
         * "R" and the id.
         */
        public void updateQueryResults(Operation operation,
            String[] adocids, String[] rdocids) {
            for (int i = 0; i < adocids.length; i++) {
                System.out.print("A " + adocids[i]);
                mVector.add(adocids[i]);
                // Appl passes the DocumentStoreImpl behind the store as client data.
                DocumentStoreImpl store = (DocumentStoreImpl)
                    operation.getClientData();
                if (store != null) {
                    SummaryImpl s = store.getSummary(adocids[i]);
                    AList[] toList = s.getAListArray("To");
                    if(toList.length != 0) {
                        System.out.print(toList[0].getString("Address"));
                    }
                    String[] tags = s.getStringArray("Tags");
                    System.out.print(" (");
                    if(tags != null) {
                        for (int j = 0; j < tags.length; j++) {
                            if(j != 0)
                                System.out.print(", ");
                            System.out.print(tags[j]);
                        }
                    if(toList.length != 0) {
                        System.out.println(toList[0].getString("Address"));
                    }
                    }
                    System.out.print(')');
                }
                else {
                    System.out.println("No document store");
                }
                System.out.println();
            }
            for (int j = 0; j < rdocids.length; j++) {
                System.out.println("R " + rdocids[j]);
            }
        }
        /**
         * Query counts are ignored by this callback.
         */
        public void reportQueryCount(Operation op, String[] keys, int[] deltae) {}
        public void resetQueryCount(Operation op, String[] keys) {}
        public synchronized void reportPause(Operation op) {
            System.out.println("Paused.");
            mPaused = true;
            notify();
        }
        public void reportAccountConflict(Operation op, Account existing,
                                          Account newAccount) {
        }

        /**
         * Any interaction request is answered with the same list it came with, so no values are
         * changed.
         */
        public AList interact(Operation op, AList l) {
            return l;
        }
        /**
         * The flags are tested before waiting, so an operation that already paused or finished
         * before this call returns at once; the loop repeats the test after every wakeup.
         */
        public synchronized void waitUntilPause(Operation op)
            throws InterruptedException {
            while (!mDone && !mPaused) {
                wait();
            }
        }
        /**
         * Pauses do not end this wait; only a terminal report that sets mDone does.
         */
        public synchronized void waitUntilDone(Operation op)
            throws InterruptedException {
            while (!mDone) {
                wait();
            }
        }

        public void reportDuplicateCount(Operation op, int count) {
        }
        public void reportSaveDocID(
            Operation op, String status, String docid) {
        }
        public void reportBusyInfo(
            Operation operation, long starttime, int[] days, int[] start, int[] end, boolean[] tentative) {
        }
    }

    /**
     * Prints the counts of added and removed ids, then each added id with its tags; a failure
     * while reading one summary is printed and the loop moves on to the next id.
     */
    static class ShowTagsCallback extends MyCallback {
        public void updateQueryResults(Operation op, String[] adocids, String[] rdocids) {
            System.out.println(adocids.length + " adocs");
            System.out.println(rdocids.length + " rdocs");
            for (int i = 0; i < adocids.length; i++) {
                System.out.print(adocids[i]);
                mVector.add(adocids[i]);
                Object o = op.getClientData();
                if (o != null) {
                    if (o instanceof DocumentStoreImpl) {
                        DocumentStoreImpl store = (DocumentStoreImpl)op.getClientData();
                        try {
                            // Ids that Events.isSynthetic recognizes are replaced by the docid
                            // field of Events.SyntheticDocid built from them, and that document's
                            // summary is read instead.
                            SummaryImpl s = store.getSummary(Events.isSynthetic(adocids[i])
                                ? String.valueOf(new Events.SyntheticDocid(adocids[i]).docid) : adocids[i]);
                            String[] tags = s.getTags();
                            for (int j = 0; j < tags.length; j++) {
                                System.out.print(" " + tags[j]);
                            }
                        }
                        catch(Throwable t) {
                            System.out.print("Exception " + t.getClass().getName() + " " + t.getMessage());
                        }
                        System.out.println();
                    }
                    else {
                        System.out.println("Expecting DocumentStoreImpl as client data");
                    }
                }
                else {
                    System.out.println("No document store");
                }
            }
            for (int j = 0; j < rdocids.length; j++) {
                System.out.println("R " + rdocids[j]);
            }
        }
    }

    /**
     * Reads every file whose name matches the regex; a file that cannot be read leaves a null
     * string in its slot. All strings go to one saveEvents call with null docids and the single
     * tag "sent" each; the printed time covers both the reads and the save.
     */
    private void addEventsFast(String rep, String icsDirName, String filefilter) {
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        setExtendedQuerySelectors(store);
        FilenameFilter filter = RegexFileFilter.getNameFilter(filefilter);
        File icsdir = new File (icsDirName);
        String files[] = icsdir.list(filter);
        String[] icsStrs = new String[files.length];
        String[] docids = new String[files.length];
        // One row per file with room for exactly one tag.
        String[][] tags = new String[files.length][1];
        long time0 = new Date().getTime();
        for (int i = 0; i < files.length; i++) {
            docids[i] = null;
            icsStrs[i] = null;
            tags[i][0] = "sent";
            try {
                icsStrs[i] = readString(new File(icsDirName, files[i]).getPath());
            }
            catch(FileNotFoundException e) {
            }
            catch(IOException e) {
            }
        }
        store.saveEvents(docids, icsStrs, tags);
        long timetaken = (new Date().getTime() -time0);
        System.out.println("\n ----Time taken for " + files.length + " events = " + timetaken);
    }

    /**
     * Saves each event as soon as it is read, inside the same try, so a file that fails to read is
     * skipped instead of being passed on. No tags are given.
     */
    private void addEventsSlow(String rep, String icsDirName, String filefilter) {
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        setExtendedQuerySelectors(store);
        FilenameFilter filter = RegexFileFilter.getNameFilter(filefilter);
        File icsdir = new File (icsDirName);
        String files[] = icsdir.list(filter);
        String[] icsStrs = new String[files.length];
        String[] docids = new String[files.length];
        long time0 = new Date().getTime();
        for (int i = 0; i < files.length; i++) {
            docids[i] = null;
            icsStrs[i] = null;
            try {
                icsStrs[i] = readString(new File(icsDirName, files[i]).getPath());
                store.saveEvent(docids[i], icsStrs[i]);
            }
            catch(FileNotFoundException e) {
            }
            catch(IOException e) {
            }
        }
        long timetaken = (new Date().getTime() -time0);
        System.out.println("\n ----Time taken for " + files.length + " events = " + timetaken);
    }

    /**
     * Same batch flow as addEventsFast but for vCard files through saveContacts, without
     * installing the extended selectors.
     */
    private void addContactsFast(String rep, String vcardDir, String filefilter) {
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        FilenameFilter filter = RegexFileFilter.getNameFilter(filefilter);
        File vdir = new File (vcardDir);
        String files[] = vdir.list(filter);
        String[] vcards = new String[files.length];
        String[] docids = new String[files.length];
        String[][] tags = new String[files.length][1];
        long time0 = new Date().getTime();
        for (int i = 0; i < files.length; i++) {
            docids[i] = null;
            vcards[i] = null;
            tags[i][0] = "sent";
            try {
                vcards[i] = readString(new File(vcardDir, files[i]).getPath());
            }
            catch(FileNotFoundException e) {
            }
            catch(IOException e) {
            }
        }
        store.saveContacts(docids, vcards, tags);
        long timetaken = (new Date().getTime() -time0);
        System.out.println("\n ----Time taken for " + files.length + " events = " + timetaken);
    }

    /**
     * Each contact is saved with an empty-string docid right after its file is read; unreadable
     * files are skipped.
     */
    private void addContactsSlow(String rep, String vcardDir, String filefilter) {
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        FilenameFilter filter = RegexFileFilter.getNameFilter(filefilter);
        File vdir = new File (vcardDir);
        String files[] = vdir.list(filter);
        String[] vcards = new String[files.length];
        String[] docids = new String[files.length];
        long time0 = new Date().getTime();
        for (int i = 0; i < files.length; i++) {
            docids[i] = new String("");
            try {
                vcards[i] = readString(new File(vcardDir, files[i]).getPath());
                store.saveContact(docids[i], vcards[i]);
            }
            catch(FileNotFoundException e) {
            }
            catch(IOException e) {
            }
        }
        long timetaken = (new Date().getTime() -time0);
        System.out.println("\n ----Time taken for " + files.length + " events = " + timetaken);
    }

    /**
     * Passes the uid and the whole iCalendar file content to the store and prints the count it
     * returns as the number of removed refinements.
     */
    void updateRecurrence(String rep, String uid, String icalfile)
        throws IOException {
        MyCallback cb = new MyCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        setExtendedQuerySelectors(store);
        int n = store.updateRecurrence(uid, readString(icalfile));
        System.out.println("Removed " + n + " refinements");
    }

    /**
     * Shows the expanded entries of a calendar between two dates.
     */

    private void showCalendar(String rep, String cal, String sdt, String edt) 
        throws ParseException, InterruptedException {
        // For calendar "Home" the query is doctype:calendar tag:"$C_Home" -tag:extinct
        // -folder:Deleted, matching the tag given by ics import.
        String query = "doctype:calendar tag:\"$C_" + cal + "\" -tag:extinct -folder:Deleted";

        MyCallback cb = new ShowTagsCallback();
        mApplicationImpl.setCallback(cb);
        DocumentStore store = mApplicationImpl.openRepository(rep);
        setExtendedQuerySelectors(store);
        RefinedQuery q = store.newQuery(query);

        // Dates are parsed in the default locale and time zone, so "12-Aug-2004" gives that day's
        // local midnight in milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        long before = sdf.parse(edt).getTime();
        long after = sdf.parse(sdt).getTime();
        System.out.println("before = " + before + ", after = " + after);
        System.out.println("query = " + query);
 
        // The start time is passed first and the end time second, with at most 10000 results; the
        // wait ends on the first pause.
        Operation op = q.runExpanded(after, before, 10000, "", mApplicationImpl.getDocumentStoreImpl(store));
        cb.waitUntilPause(op);
        store.close();
    }

    // Get the entire content of the file and return this as a String.
    private static String readString(String filename) throws IOException {
        // FileReader decodes with the platform default charset. Reads 8192-char chunks until read
        // returns -1, appending only the n chars actually read; an empty file gives an empty
        // string.
        FileReader r = new FileReader(filename);
        StringBuffer sb = new StringBuffer();
        for (;;) {
            char[] buf = new char[8192];
            int n = r.read(buf);
            if (n < 0) {
                break;
            }
            sb.append(buf, 0, n);
        }
        r.close();
        return sb.toString();
    }

    /**
     * Set by go before any command runs; every command reaches the repositories through it.
     */
    private ApplicationImpl mApplicationImpl;

}
