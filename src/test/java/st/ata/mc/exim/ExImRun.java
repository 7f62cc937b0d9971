/*
 * Records every progress callback of one export or import in public fields, so a test can inspect
 * the result once the call returns. export hands each document to the exporter as an in-memory
 * AList record and runs it on the calling thread. run asks the reader for totals and containers
 * before iterating items, and keeps each item and its UTF-8 text at matching indexes. path,
 * folderPaths and itemFolder turn folders into slash paths for compact assertions.
 */
package st.ata.mc.exim;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.applimpl.KillableCoordinatorImpl;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.ClosableIterator;
import st.ata.util.HashtableAList;

/**
 * Export: runs the exporter ExIm makes for the descriptor on the given documents, as
 * DocumentStoreImpl.exportDocuments does, and keeps what it reports.
 * Import: reads a store the way Import does, through DatastoreReaderManager with a KillableCoordinatorImpl:
 * byte total, accounts, SMTP servers, folders, then every item. Problems reported are kept.
 */
public class ExImRun extends SimpleProtocolProgressListener {
    /**
     * Messages of minor problems only; their values arrays are dropped.
     */
    public final List<String> problems = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();
    public final List<String> texts = new ArrayList<>();
    public final List<String> steps = new ArrayList<>();
    /**
     * Null unless failed was called; holds the reason as given.
     */
    public String failed;
    public boolean done;
    public long bytes;
    public Account[] accounts;
    public SmtpServer[] smtpServers;
    public ItemContainer[] folders;

    @Override
    public void reportMinorProblem(String msg, int[] values) {
        problems.add(msg);
    }

    @Override
    public void reportMajorStep(String message) {
        steps.add(message);
    }

    @Override
    public void failed(String reason) {
        failed = reason;
    }

    @Override
    public void done() {
        done = true;
    }

    public static ExImRun export(AList descriptor, String... docs) {
        ExImRun run = new ExImRun();
        // Every method of this Repository proxy returns null; the exporter receives it under the
        // repository key.
        descriptor.putObject("repository", Proxy.newProxyInstance(Repository.class.getClassLoader(),
            new Class[] { Repository.class }, (proxy, method, args) -> null));
        // messageCount matches the number of records the iterator will yield.
        descriptor.putInt("messageCount", docs.length);
        Iterator<String> it = List.of(docs).iterator();
        AListIterator documents = new AListIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public Object next() { return nextAList(); }
            public AList nextAList() {
                AList l = new HashtableAList();
                // Every record carries docid 1; only the data stream differs between them.
                l.putLong("docid", 1L);
                l.putInputStream("data", new ByteArrayInputStream(it.next().getBytes()));
                return l;
            }
        };
        // run executes on this thread, so all callbacks have landed in the fields when export
        // returns.
        ExIm.makeExporter(descriptor, documents, run).run();
        return run;
    }

    public static ExImRun run(String name, AList params) throws Exception {
        ExImRun run = new ExImRun();
        // The coordinator wraps this listener, so the reader's problem and status reports reach
        // the fields here.
        DatastoreReader reader = DatastoreReaderManager.create(name, params, new KillableCoordinatorImpl(run));
        try {
            run.bytes = reader.getItemBytes(true, true, true);
            run.accounts = reader.getAccounts();
            run.smtpServers = reader.getSmtpServers();
            run.folders = reader.getItemContainers();
            ClosableIterator it = reader.getItems(true, true, true);
            while (it.hasNext()) {
                // items and texts grow together, so texts.get(i) is always the contents of
                // items.get(i).
                Item item = (Item) it.next();
                run.items.add(item);
                // Reads each item's contents completely as UTF-8 before the next one is requested.
                run.texts.add(new String(item.getContents().readAllBytes(), "UTF-8"));
            }
            it.close();
        } finally {
            // The reader is closed even when one of the calls above throws.
            reader.close();
        }
        return run;
    }

    /** "a/b/c" from the folder's parents; an empty-named root is left out. */
    public static String path(ItemContainer c) {
        String p = c.name;
        // Walks up the parents and stops at the top or at a parent with an empty name. Reports
        // under Work under an empty-named root gives "Work/Reports".
        for (ItemContainer x = c.parent; x != null && x.name.length() > 0; x = x.parent) {
            p = x.name + "/" + p;
        }
        return p;
    }

    public String folderPaths() {
        StringBuilder sb = new StringBuilder();
        for (ItemContainer c : folders) {
            // Each folder becomes "path:commontype", separated by single spaces, in the order the
            // reader returned them.
            sb.append(path(c)).append(':').append(c.commontype).append(' ');
        }
        return sb.toString().trim();
    }

    public String itemFolder(int i) {
        // Uses only the item's first container.
        return path(items.get(i).containers[0]);
    }
}
