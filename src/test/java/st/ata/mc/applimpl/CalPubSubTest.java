/*
 * Tests publishing calendars, subscribing to them and free/busy lookups on one ApplicationImpl and
 * repository, against servers started in process: a JDK HttpServer serving bytes from served,
 * Tomcat's WebdavServlet over davRoot and an Apache FTP server over ftpRoot. Store operations run
 * asynchronously: each starts under a context string, and a proxy Callback stores that context's
 * query results, busy periods and first outcome, then opens the latch await() waits on. All tests
 * share the store, so each uses its own calendar names and contexts.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

import com.sun.net.httpserver.HttpServer;

import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.mc.calendar.Time;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class CalPubSubTest {
    /**
     * A class rule, so the folder exists before open() and is deleted after close().
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static ApplicationImpl app;
    static DocumentStore store;
    static HttpServer http;
    static Tomcat tomcat;
    static FtpServer ftp;
    static File davRoot, ftpRoot;
    static int davPort, ftpPort;
    /**
     * Request path to response body for the HTTP server; a missing path gets 404.
     */
    static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /** per context: the outcome ("done", "failed: ...") and the docids a query reported */
    static final Map<String, String> outcome = new ConcurrentHashMap<>();
    static final Map<String, List<String>> results = new ConcurrentHashMap<>();
    /**
     * Per context, the busy periods as comma-separated "start/end" pairs.
     */
    static final Map<String, String> busy = new ConcurrentHashMap<>();
    /**
     * One-shot latches per context; once open they stay open, so a context is only meaningful for
     * one operation.
     */
    static final Map<String, CountDownLatch> latches = new ConcurrentHashMap<>();

    @BeforeClass
    public static void open() throws Exception {
        // logs go to the temp dir; the log root is static, so it stays valid for later tests
        System.setProperty(ApplicationImpl.class.getName() + ".logging.override.path",
            new File(System.getProperty("java.io.tmpdir"), "wpmail-test-log").getPath());
        app = new ApplicationImpl();
        app.startup();
        File rep = tmp.newFolder("rep");
        app.createRepository(rep.getPath());
        store = app.openRepository(rep.getPath());
        // the selectors a client registers: Appl's three terms and the calendar tag
        AList[] sels = new AList[4];
        for (int i = 0; i < sels.length; i++) {
            sels[i] = new HashtableAList();
            sels[i].putString("type", i < 3 ? "term" : "tag");
            sels[i].putString("name", new String[] { "docsubtype*-wpmail-calendar", "uid*-wpmail-calendar",
                "span*-wpmail-calendar", "calendar" }[i]);
        }
        // Only the tag selector gets the prefix.
        sels[3].putString("prefix", "$C_");
        store.setExtendedQuerySelectors(sels);
        // Dispatches on method name; the first argument is always the Operation, whose context
        // keys all four maps.
        app.setCallback((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(), new Class[] { Callback.class },
            (p, m, a) -> {
                Operation op = (Operation) a[0];
                String ctx = op.getContext();
                switch (m.getName()) {
                case "updateQueryResults":
                    // Results may arrive in several calls, so they are appended.
                    results.computeIfAbsent(ctx, k -> new ArrayList<>()).addAll(Arrays.asList((String[]) a[1]));
                    break;
                case "reportBusyInfo":
                    StringBuilder sb = new StringBuilder();
                    int[] day = (int[]) a[2], begin = (int[]) a[3], end = (int[]) a[4];
                    // Each period is base + day*86400000 + minutes*60000; day 0 with begin 600 and
                    // end 660 gives 10:00 to 11:00 on the base day. A negative day ends the list
                    // early.
                    for (int i = 0; i < day.length && day[i] >= 0; i++)
                        sb.append(sb.length() == 0 ? "" : ",").append(utc((Long) a[1] + day[i] * 86400000L + begin[i] * 60000L))
                            .append('/').append(utc((Long) a[1] + day[i] * 86400000L + end[i] * 60000L));
                    busy.put(ctx, sb.toString());
                    break;
                case "done": case "reportPause": case "failed": case "error": case "authenticationFailed": case "cancelled":
                    // putIfAbsent keeps only the first ending reported; any message argument is
                    // appended after the method name.
                    outcome.putIfAbsent(ctx, a.length > 1 ? m.getName() + ": " + a[1] : m.getName());
                    latches.computeIfAbsent(ctx, k -> new CountDownLatch(1)).countDown();
                }
                return null;
            }));
        // Port 0 picks a free port, read back through getAddress.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            byte[] body = served.get(x.getRequestURI().getPath());
            x.getResponseHeaders().add("Content-Type", "text/calendar");
            // A length of -1 sends no body, as the 404 case needs.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                x.getResponseBody().write(body);
            x.close();
        });
        http.start();

        davRoot = tmp.newFolder("dav");
        tomcat = new Tomcat();
        tomcat.setBaseDir(tmp.newFolder("tomcat").getPath());
        Connector c = new Connector();
        // Port 0 again; the real port is known only after start, so davPort is read afterwards.
        c.setPort(0);
        c.setProperty("address", "127.0.0.1");
        tomcat.setConnector(c);
        Context ctx = tomcat.addContext("", davRoot.getPath());
        Wrapper dav = Tomcat.addServlet(ctx, "dav", new WebdavServlet());
        // Not read-only, so the servlet accepts the PUT and LOCK requests the tests make.
        dav.addInitParameter("readonly", "false");
        dav.addInitParameter("listings", "true");
        ctx.addServletMappingDecoded("/*", "dav");
        tomcat.start();
        davPort = c.getLocalPort();

        ftpRoot = tmp.newFolder("ftp");
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(0);
        sf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName("cal");
        u.setPassword("secret");
        u.setHomeDirectory(ftpRoot.getPath());
        // Without write permission, publishing to FTP could not upload.
        u.setAuthorities(List.of(new WritePermission()));
        sf.getUserManager().save(u);
        ftp = sf.createServer();
        ftp.start();
        ftpPort = sf.getListener("default").getPort();
    }

    @AfterClass
    public static void close() throws Exception {
        // Servers stop first; the store closes before the application shuts down.
        ftp.stop();
        tomcat.stop();
        tomcat.destroy();
        http.stop(0);
        store.close();
        app.shutdown();
    }

    /**
     * day() takes the first 8 characters of this string as yyyyMMdd.
     */
    static String utc(long t) {
        return Time.calTimeFromLong(t).toUTCString();
    }

    /** midnight (UTC) two days from now: the events lie ahead, where free/busy looks */
    static final long DAY0 = (System.currentTimeMillis() / 86400000L + 2) * 86400000L;

    /** the date n days after DAY0, as yyyyMMdd */
    static String day(int n) {
        return utc(DAY0 + n * 86400000L).substring(0, 8);
    }

    /**
     * Every event runs from 10:00 to 11:00 UTC on day(0); callers shift or tag it by string
     * replacement.
     */
    static String event(String uid, String summary, String stamp) {
        return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:" + stamp + "\r\nDTSTART:" + day(0) + "T100000Z\r\n"
            + "DTEND:" + day(0) + "T110000Z\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\n";
    }

    static String calendar(String events) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" + events + "END:VCALENDAR\r\n";
    }

    /** waits for the operation started under ctx and returns how it ended */
    static String await(String ctx) throws InterruptedException {
        // Both await and the callback create the latch on first use, so the wait works whether the
        // operation ended first or not; 20 seconds without an ending fails the test.
        assertTrue(ctx, latches.computeIfAbsent(ctx, k -> new CountDownLatch(1)).await(20, TimeUnit.SECONDS));
        return outcome.get(ctx);
    }

    static String addEvents(String cal) {
        // Saves two events, UIDs "<cal>-a" and "<cal>-b", tagged with the calendar name before
        // END:VEVENT; returns cal so calls can chain.
        for (String uid : new String[] { "a", "b" })
            store.saveEvent("", calendar(event(cal + "-" + uid, "Meeting " + uid, "20240101T000000Z")
                .replace("END:VEVENT", "X-WPMAIL-CALNAME:" + cal + "\r\nEND:VEVENT")));
        return cal;
    }

    static String publish(String cal, String location) throws InterruptedException {
        // Publishes with user "cal" and password "secret" over a range from 0 to Long.MAX_VALUE,
        // under context "pub" + location.
        store.publishCalendar(cal, location, "cal", "secret", 0, Long.MAX_VALUE, false, false, false, "pub" + location, null);
        return await("pub" + location);
    }

    /** the iCalendar text of every event of the calendar in the store */
    static String stored(String cal) throws InterruptedException {
        // nanoTime keeps each query's context new, as the one-shot latches need.
        String ctx = "q" + System.nanoTime();
        // Leaves out extinct-tagged documents and the Deleted folder.
        store.newQuery("calendar:\"" + cal + "\" -tag:extinct -folder:Deleted").run(100, ctx, null);
        await(ctx);
        StringBuilder sb = new StringBuilder();
        for (String d : results.getOrDefault(ctx, List.of()))
            sb.append(store.getiCalStreamForCalendar(d));
        return sb.toString();
    }

    /** publishes two events to location, then subscribes a second calendar to it and finds both there */
    static void publishAndReadBack(String cal, String location) throws InterruptedException {
        assertEquals("done", publish(addEvents(cal), location));
        // Subscribing into cal + "Copy" means both events found there came through the location,
        // not the original calendar.
        store.subscribeCalendar(cal + "Copy", location, "cal", "secret", false, "sub" + location, null);
        assertEquals("done", await("sub" + location));
        String ics = stored(cal + "Copy");
        assertTrue(ics, ics.contains("UID:" + cal + "-a") && ics.contains("UID:" + cal + "-b"));
    }

    @Test
    public void publishToFolder() throws Exception {
        publishAndReadBack("Folder", "file:" + new File(tmp.getRoot(), "work.ics").getPath());
    }

    @Test
    public void publishToWebdav() throws Exception {
        publishAndReadBack("Dav", "webdav://127.0.0.1:" + davPort + "/work.ics");
        // The upload must exist as a file in the servlet's root.
        assertTrue(new File(davRoot, "work.ics").isFile());
    }

    @Test
    public void publishToFtp() throws Exception {
        publishAndReadBack("Ftp", "ftp://127.0.0.1:" + ftpPort + "/work.ics");
        assertTrue(new File(ftpRoot, "work.ics").isFile());
    }

    @Test
    public void subscribeOverHttpAndResync() throws Exception {
        served.put("/sub.ics", calendar(event("s1", "Lunch", "20240101T000000Z") + event("s2", "Review", "20240101T000000Z"))
            .getBytes(StandardCharsets.UTF_8));
        String url = "webcal://127.0.0.1:" + http.getAddress().getPort() + "/sub.ics";
        store.subscribeCalendar("Sub", url, "", "", false, "sub1", null);
        assertEquals("done", await("sub1"));
        String ics = stored("Sub");
        assertTrue(ics, ics.contains("SUMMARY:Lunch") && ics.contains("SUMMARY:Review"));

        // s1 changed and s2 removed on the server
        served.put("/sub.ics", calendar(event("s1", "Dinner", "20240201T000000Z")).getBytes(StandardCharsets.UTF_8));
        // A new subscription under the same name re-reads the URL: s1's later DTSTAMP replaces it
        // and s2, now absent, disappears.
        store.subscribeCalendar("Sub", url, "", "", false, "sub2", null);
        assertEquals("done", await("sub2"));
        ics = stored("Sub");
        assertTrue(ics, ics.contains("SUMMARY:Dinner") && !ics.contains("SUMMARY:Lunch") && !ics.contains("SUMMARY:Review"));
    }

    @Test
    public void failuresAreReported() throws Exception {
        // The location is an existing directory, so writing a file there fails.
        String r = publish(addEvents("Dir"), "file:" + tmp.newFolder("dir").getPath());
        assertTrue(r, r.startsWith("failed") && r.contains("exists already"));

        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        store.subscribeCalendar("Missing", url + "/missing.ics", "", "", false, "missing", null);
        r = await("missing");
        assertTrue(r, r.startsWith("failed") && r.contains("was not found"));
        served.put("/bad.ics", "<html>no calendar</html>".getBytes(StandardCharsets.UTF_8));
        store.subscribeCalendar("Bad", url + "/bad.ics", "", "", false, "bad", null);
        r = await("bad");
        assertTrue(r, r.startsWith("failed") && r.contains("does not begin with BEGIN:VCALENDAR"));

        // Another client locks the file for 120 seconds before the publish.
        Files.writeString(new File(davRoot, "locked.ics").toPath(), calendar(""));
        WebdavResource other = new WebdavResource(new HttpURL("http://127.0.0.1:" + davPort + "/locked.ics"));
        assertTrue(other.lockMethod("/locked.ics", "other", 120));
        try {
            r = publish(addEvents("Locked"), "webdav://127.0.0.1:" + davPort + "/locked.ics");
            assertTrue(r, r.startsWith("failed") && r.contains("is locked"));
        } finally {
            other.close();
        }
        // The locked file must be left as it was.
        assertEquals(calendar(""), Files.readString(new File(davRoot, "locked.ics").toPath()));
    }

    /** the busy periods getBusyInfo reports up to the end of DAY0, as "start/end" in UTC iCalendar form */
    static String busy(String displayName, String emailOrCal, String contact) throws InterruptedException {
        String ctx = "fb" + System.nanoTime();
        // The range ends a day after DAY0, so only events up to the end of DAY0 are in it.
        store.getBusyInfo(displayName, emailOrCal, contact, DAY0 + 86400000L, ctx, null);
        assertEquals("done", await(ctx));
        return busy.get(ctx);
    }

    /** two events at 10:00 on DAY0 and one two days later, past the range busy() asks for */
    static String addBusyEvents(String cal) {
        // Moves the "late" event two days on by replacing day(0) in both DTSTART and DTEND.
        store.saveEvent("", calendar(event(cal + "-late", "Later", "20240101T000000Z").replace(day(0), day(2))
            .replace("END:VEVENT", "X-WPMAIL-CALNAME:" + cal + "\r\nEND:VEVENT")));
        return addEvents(cal);
    }

    @Test
    public void freeBusyOfStoredEvents() throws Exception {
        // Events a and b both run 10:00–11:00, giving one period; the late event lies past the
        // range.
        assertEquals(day(0) + "T100000Z/" + day(0) + "T110000Z", busy("me", addBusyEvents("Busy"), ""));
    }

    @Test
    public void freeBusyPublishedAndReadFromUrl() throws Exception {
        // Publishes to a WebDAV file with a range ending five days after DAY0.
        store.publishCalendar(addBusyEvents("Shared"), "webdav://127.0.0.1:" + davPort + "/fb.ics", "cal", "secret", 0, DAY0 + 5 * 86400000L,
            false, true, false, "pubfb", null);
        assertEquals("done", await("pubfb"));
        // The contact's FBURL points at the published file and carries credentials as parameters;
        // the contact's id returned here is passed to busy().
        String bob = store.saveContact("", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob\r\nEMAIL:bob@example.com\r\n"
            + "FBURL;X-USERNAME=bob;X-PASSWORD=frperg:http://127.0.0.1:" + davPort + "/fb.ics\r\nEND:VCARD\r\n");
        // The contact's periods, read through its URL, must match those of the stored events.
        assertEquals(day(0) + "T100000Z/" + day(0) + "T110000Z", busy("Bob", "bob@example.com", bob));
    }
}
