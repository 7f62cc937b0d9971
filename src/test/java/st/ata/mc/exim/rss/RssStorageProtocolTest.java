/*
 * Tests the RSS protocol end to end through DownloadRun against a JDK HttpServer that serves one
 * RSS 2.0 feed of two items with the ETag "v1". The first run must turn both items into messages
 * and keep the long description whole. The second run sends the stored ETag back, gets 304 and
 * must list nothing.
 */
package st.ata.mc.exim.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import st.ata.mc.exim.pop3.DownloadRun;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class RssStorageProtocolTest {

    @Test
    public void readsFeedItemsAndSkipsAnUnchangedFeed() throws Throwable {
        // The words word0 to word2999, each followed by a space, come to 25,890 characters: 60 +
        // 630 + 7,200 + 18,000.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 3000; i++)
            longText.append("word").append(i).append(' ');
        byte[] feed = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
            + "<title>News</title><link>http://127.0.0.1/</link><description>d</description>"
            + "<item><title>First item</title><link>http://127.0.0.1/1</link><description>" + longText + "</description></item>"
            + "<item><title>Second item</title><link>http://127.0.0.1/2</link><description>short</description></item>"
            + "</channel></rss>\n").getBytes(StandardCharsets.UTF_8);
        List<String> ifNoneMatch = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", ex -> {
            String tag = ex.getRequestHeaders().getFirst("If-None-Match");
            // String.valueOf turns a missing header into "null", so the first request is recorded
            // as null.
            ifNoneMatch.add(String.valueOf(tag));
            ex.getResponseHeaders().add("ETag", "\"v1\"");
            // A matching tag gets 304 with length -1, which sends no body.
            if ("\"v1\"".equals(tag)) {
                ex.sendResponseHeaders(304, -1);
            } else {
                ex.getResponseHeaders().add("Content-Type", "application/rss+xml");
                ex.sendResponseHeaders(200, feed.length);
                ex.getResponseBody().write(feed);
            }
            ex.close();
        });
        server.start();
        try {
            AList account = new HashtableAList();
            account.putString("name", "rss");
            account.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml");
            account.putString("source", "News");
            account.putString("docstore", "store");

            DownloadRun run = new DownloadRun(account);
            assertEquals(2, run.messages.size());
            String first = run.messages.get(0);
            assertTrue(first.contains("Subject: First item"));
            // Splitting on "word1500 " gives exactly two parts only if that word appears once, so
            // the text was neither cut before the middle nor repeated.
            assertEquals(2, first.split("word1500 ").length);
            // The last word is followed by <BR>, so the description was read to its end.
            assertTrue(first.contains("word2999<BR>"));
            // The listed size equals the downloaded text length, which is one char per byte after
            // ISO-8859-1 decoding.
            assertEquals(first.length(), run.list[0].size);
            assertTrue(run.messages.get(1).contains("Subject: Second item"));

            run = new DownloadRun(account);
            // Together with the recorded headers (no tag, then "v1"), an empty list shows that the
            // 304 answer was treated as an unchanged feed.
            assertEquals(0, run.list.length);
            assertEquals("[null, \"v1\"]", ifNoneMatch.toString());
        } finally {
            server.stop(0);
        }
    }
}
