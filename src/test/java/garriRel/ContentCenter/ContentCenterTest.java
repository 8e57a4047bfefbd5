/*
 * Runs real requests through the content center singleton against one HttpServer started once for
 * the class. Its single handler serves fixed pages from PAGES, plus special paths for a JPEG, a
 * held response, cookie setting and cookie echoing. Asynchronous requests report through a
 * Recorder queue, while synchronous ones return their parsed result from newRequest. The hits
 * counter tells a network download from a disk load. Short or broken responses that HttpServer
 * cannot produce come from raw ServerSockets.
 */
package garriRel.ContentCenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.sun.net.httpserver.HttpServer;

import garriRel.ContentCenter.APIVersion.API10;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener.FailType;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.Listeners.ContentRequestPDFCallback;
import garriRel.ContentCenter.Listeners.ContentRequestTextCallback;
import garriRel.ContentCenter.Listeners.ContentRequestXMLCallback;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import standin.NewspaperServer;

/**
 * The content center as the app joins it, against a server of the test's own on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentCenterTest {

    /**
     * Path to {content type, body}; filled before the server starts and only read afterwards by
     * the handler thread.
     */
    private static final Map<String, String[]> PAGES = new HashMap<String, String[]>();
    /**
     * Counts every request the server handles; tests compare it before and after to prove a result
     * came from disk.
     */
    private static final AtomicInteger hits = new AtomicInteger();
    /**
     * Opens once a /slow request reaches the handler, so the test knows the list is mid-request.
     */
    private static final CountDownLatch slowArrived = new CountDownLatch(1);
    /**
     * Holds the /slow response until the test, or stopServer, counts it down.
     */
    private static final CountDownLatch slowRelease = new CountDownLatch(1);
    private static byte[] jpeg;
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws IOException {
        jpeg = Files.readAllBytes(Paths.get("stubs/data/nqnews/20261217/1.jpg"));
        PAGES.put("/a.json", new String[]{"application/json; charset=UTF-8", "{\"a\":1}"});
        PAGES.put("/b.json", new String[]{"application/json", "[2]"});
        // Invalid JSON with a line break, later checked to come back from disk with the break
        // intact.
        PAGES.put("/bad.json", new String[]{"application/json", "not\njson"});
        PAGES.put("/a.txt", new String[]{"text/plain", "hello"});
        PAGES.put("/lines.txt", new String[]{"text/plain", "un articolo\nseconda riga\n"});
        PAGES.put("/a.html", new String[]{"text/html", "<p>hi</p>"});
        PAGES.put("/a.xml", new String[]{"text/xml", "<r><i/></r>"});
        PAGES.put("/bad.xml", new String[]{"text/xml", "<r>"});
        PAGES.put("/a.pdf", new String[]{"application/pdf", "%PDF-1.4 test"});
        PAGES.put("/a.bin", new String[]{"application/octet-stream", "bytes"});
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            String[] page = PAGES.get(path);
            // Unknown paths get a 404 with an empty text/plain body; the special paths below
            // override status, type or body.
            byte[] body = page == null ? new byte[0] : page[1].getBytes(StandardCharsets.UTF_8);
            String type = page == null ? "text/plain" : page[0];
            int status = page == null ? 404 : 200;
            if (path.equals("/a.jpg")) {
                status = 200;
                type = "image/jpeg";
                body = jpeg;
            } else if (path.equals("/slow")) {
                status = 200;
                type = "application/json";
                body = "{}".getBytes(StandardCharsets.UTF_8);
                slowArrived.countDown();
                try {
                    // Bounded wait, so an unreleased /slow still answers after 10 seconds; an
                    // interrupt just sends the response.
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            } else if (path.equals("/login")) {
                exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "lang=it; Path=/; HttpOnly");
                // The third cookie's expiry is in the past, which the cookie tests below rely on.
                exchange.getResponseHeaders().add("Set-Cookie", "old=1; Path=/; Expires=Thu, 01 Jan 2015 00:00:00 GMT");
                status = 200;
            } else if (path.equals("/echo")) {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                // String.valueOf turns a missing Cookie header into the text "null".
                body = String.valueOf(cookie).getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
            NewspaperServer.respond(exchange, status, type, body);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        // Releases any held /slow exchange before stopping, so no handler thread stays blocked.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Takes what the callbacks and the failed listener are handed, in order.
     */
    private static class Recorder implements ContentRequestImageCallback, ContentRequestPDFCallback,
            ContentRequestJSONCallback, ContentRequestTextCallback, ContentRequestXMLCallback, ContentRequestFailedListener {
        /**
         * Unbounded queue: callbacks on other threads add, and the test thread takes in arrival
         * order.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

        Object next() throws InterruptedException {
            // Waits up to 10 seconds; an empty queue fails the test instead of hanging it.
            Object result = results.poll(10, TimeUnit.SECONDS);
            if (result == null)
                throw new AssertionError("nothing handed on");
            return result;
        }

        public void onDownloadFinished(Bitmap bitmap, ContentRequest request) { results.add(bitmap); }
        public void onDownloadFinished(File file, ContentRequest request) { results.add(file); }
        public void onDownloadFinished(JSONWrapper json, ContentRequest request) { results.add(json); }
        /**
         * The prefixes keep the JSON and XML parse failures apart in assertions.
         */
        public void onDownloadFinishedButFailedParsing(String text, ContentRequest request) { results.add("unparsed JSON " + text); }
        public void onDownloadFinished(String text) { results.add(text); }
        public void onDownloadFinished(Document document) { results.add(document); }
        public void onDownloadFinishedButFailedParsing(String text) { results.add("unparsed XML " + text); }
        public void onContentRequestFailed(ContentRequest request, FailType type) { results.add(type); }
    }

    /**
     * Asynchronous request whose result and failure both go to the recorder.
     */
    private static ContentRequest request(String path, MIME mime, Recorder recorder) {
        ContentRequest request = new ContentRequest(base + path, mime);
        request.downloadCallback = recorder;
        request.downloadFailedListener = recorder;
        return request;
    }

    private static Object sync(String path, MIME mime) {
        ContentRequest request = new ContentRequest(base + path, mime);
        request.syncRequest = true;
        return ContentCenter.getInstance().newRequest(request);
    }

    @Test
    public void aRequestDownloadsSavesParsesAndCallsItsListeners() throws Exception {
        Recorder recorder = new Recorder();
        List<String> events = new ArrayList<String>();
        ContentRequest request = request("/a.json", MIME.JSON, recorder);
        request.save = ContentRequest.FileSystemStates.SAVE;
        request.downloadStartedListener = r -> events.add("started");
        request.downloadUpdateProgressListener = (r, total, count, length) -> events.add("progress " + total);
        request.downloadSuccessListener = (r, specs) -> events.add("saved " + new File(specs.fileUrl).length());

        // An asynchronous request returns null at once; the parsed JSON arrives through the
        // callback.
        assertNull(ContentCenter.getInstance().newRequest(request));

        JSONObject json = (JSONObject) ((ContentRequestJSONCallback.JSONWrapper) recorder.next()).getJSON();
        assertEquals(1, json.getInt("a"));
        // The body {"a":1} is 7 bytes, so progress reports 0, then 7, and the saved file is 7
        // bytes long.
        assertEquals(Arrays.asList("started", "progress 0", "progress 7", "saved 7"), events);
    }

    @Test
    public void eachMimeIsParsedIntoItsOwnKind() throws Exception {
        assertTrue(sync("/a.jpg", MIME.JPEG) instanceof Bitmap);
        // Asked with save so that a File comes back; its content equals the served body.
        assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(((File) syncSaved("/a.pdf", MIME.PDF)).toPath())));
        assertTrue(((ContentRequestJSONCallback.JSONWrapper) sync("/b.json", MIME.JSON)).allOk());
        assertFalse(((ContentRequestJSONCallback.JSONWrapper) sync("/bad.json", MIME.JSON)).allOk());
        assertEquals("hello", sync("/a.txt", MIME.TEXT));
        assertEquals("<p>hi</p>", sync("/a.html", MIME.HTML));
        assertEquals("r", ((Document) sync("/a.xml", MIME.XML)).getDocumentElement().getTagName());
        // XML that fails to parse comes back as its raw text.
        assertEquals("<r>", sync("/bad.xml", MIME.XML));
        // UNKNOWNTYPE hands back the raw bytes.
        assertArrayEquals("bytes".getBytes(StandardCharsets.UTF_8), (byte[]) sync("/a.bin", MIME.UNKNOWNTYPE));

        Recorder recorder = new Recorder();
        for (String[] asked : new String[][]{{"/a.jpg", "JPEG"}, {"/a.pdf", "PDF"}, {"/a.txt", "TEXT"}, {"/a.xml", "XML"},
                {"/bad.xml", "XML"}, {"/bad.json", "JSON"}}) {
            // The ?async query keeps the URL apart from the synchronous requests above; the server
            // matches on path alone, so it serves the same page.
            ContentRequest request = request(asked[0] + "?async", MIME.valueOf(asked[1]), recorder);
            request.save = ContentRequest.FileSystemStates.SAVE_IN_TMP;
            ContentCenter.getInstance().newRequest(request);
            Object result = recorder.next();
            if (asked[0].equals("/a.jpg"))
                assertTrue(result instanceof Bitmap);
            else if (asked[0].equals("/a.pdf"))
                assertTrue(((File) result).getPath().endsWith(".pdf"));
            else if (asked[0].equals("/a.xml"))
                assertTrue(result instanceof Document);
            else
                assertTrue(Arrays.asList("hello", "unparsed XML <r>", "unparsed JSON not\njson").contains(result));
        }
    }

    private static Object syncSaved(String path, MIME mime) {
        ContentRequest request = new ContentRequest(base + path, mime);
        request.syncRequest = true;
        request.save = ContentRequest.FileSystemStates.SAVE;
        return ContentCenter.getInstance().newRequest(request);
    }

    @Test
    public void eachFailureReachesTheFailedListenerWithItsType() throws Exception {
        Recorder recorder = new Recorder();
        // The page is served as text/plain, which MIME.PDF rejects.
        ContentCenter.getInstance().newRequest(request("/a.txt", MIME.PDF, recorder));
        assertEquals(FailType.INVALID_MIME, recorder.next());
        // An unknown path answers 404, which surfaces as IO_EXCEPTION.
        ContentCenter.getInstance().newRequest(request("/missing", MIME.TEXT, recorder));
        assertEquals(FailType.IO_EXCEPTION, recorder.next());
        ContentRequest malformed = request("", MIME.TEXT, recorder);
        // The url is replaced after construction, so the TEXT mime stays while the scheme cannot
        // be opened.
        malformed.url = "nowhere:/a";
        ContentCenter.getInstance().newRequest(malformed);
        assertEquals(FailType.MALFORMED_URL, recorder.next());
        ContentRequest canceled = request("/a.txt?canceled", MIME.TEXT, recorder);
        // Canceled before it is submitted, so it never reaches a result.
        canceled.canceled = true;
        ContentCenter.getInstance().newRequest(canceled);
        assertEquals(FailType.CANCELED, recorder.next());
        ContentRequest refused = request("", MIME.TEXT, recorder);
        // Nothing listens on port 1, so the connection is refused.
        refused.url = "http://127.0.0.1:1/refused";
        ContentCenter.getInstance().newRequest(refused);
        assertEquals(FailType.IO_EXCEPTION, recorder.next());

        // With a list of operators whose lengths are wrong, the others' content length is checked.
        Hashtable<String, String> operator = new Hashtable<String, String>();
        operator.put("mcc", "262");
        operator.put("mnc", "01");
        ContentCenter.getInstance().setWrongMobileOperators(Arrays.asList(operator));
        // Announces Content-Length 100 but sends 10 bytes and closes, so the length check reports
        // DATA_LENGHT.
        try (ServerSocket shortServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ContentRequest shortRequest = request("", MIME.TEXT, recorder);
            shortRequest.url = "http://127.0.0.1:" + shortServer.getLocalPort() + "/short";
            ContentCenter.getInstance().newRequest(shortRequest);
            try (Socket client = shortServer.accept()) {
                client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 100\r\n\r\nten bytes!"
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(FailType.DATA_LENGHT, recorder.next());
        // Null clears the operator list again for the tests that follow.
        ContentCenter.getInstance().setWrongMobileOperators(null);

        // A connection that drops in the body hands nothing on.
        try (ServerSocket dropServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ContentRequest dropped = request("", MIME.TEXT, recorder);
            dropped.url = "http://127.0.0.1:" + dropServer.getLocalPort() + "/dropped";
            ContentCenter.getInstance().newRequest(dropped);
            try (Socket client = dropServer.accept()) {
                // There is no Content-Length, so the body would end at close. The sleep lets the
                // client read the bytes. Linger 0 makes the close send a reset instead of a normal
                // end of stream.
                client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nten bytes!".getBytes(StandardCharsets.UTF_8));
                Thread.sleep(500);
                client.setSoLinger(true, 0);
            }
        }
        assertEquals(FailType.IO_EXCEPTION, recorder.next());

        // A tmp folder that cannot be made fails the save.
        Field folder = FilesystemManager.class.getDeclaredField("absoluteFileDirectory");
        folder.setAccessible(true);
        File tmp = new File((String) folder.get(null), "tmp");
        deleteRecursively(tmp);
        // A plain file named tmp stands where the tmp folder must be made.
        assertTrue(tmp.createNewFile());
        ContentRequest unsaved = request("/a.txt?unsaved", MIME.TEXT, recorder);
        unsaved.save = ContentRequest.FileSystemStates.SAVE_IN_TMP;
        ContentCenter.getInstance().newRequest(unsaved);
        assertEquals(FailType.ON_SAVE, recorder.next());
        // Removes the blocking file so later saves into tmp can work.
        assertTrue(tmp.delete());
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        for (File child : children == null ? new File[0] : children)
            deleteRecursively(child);
        file.delete();
    }

    @Test
    public void savedContentComesBackFromDiskUntilDeleted() throws Exception {
        ContentCenter center = ContentCenter.getInstance();
        String text = PAGES.get("/lines.txt")[1];
        ContentRequest request = new ContentRequest(base + "/lines.txt", MIME.TEXT);
        request.syncRequest = true;
        request.save = ContentRequest.FileSystemStates.SAVE;
        assertEquals(text, center.newRequest(request));
        // Baseline after the one download that saved the file.
        int downloads = hits.get();

        assertEquals(text, center.newRequest(request));
        // A new FilesystemManager reads the same saved copy, and hits stays unchanged.
        assertEquals(text, new FilesystemManager().load(request)); // the records reload at a restart
        assertEquals(downloads, hits.get());

        // Forces a fresh download even though a saved copy exists.
        request.redownloadIfConnected = true;
        assertEquals(text, center.newRequest(request));
        assertEquals(downloads + 1, hits.get());

        // After deletion, load finds nothing and a normal request downloads again.
        center.deleteFromDisk(request);
        assertNull(center.load(request));
        request.redownloadIfConnected = false;
        assertEquals(text, center.newRequest(request));
        assertEquals(downloads + 2, hits.get());
    }

    @Test
    public void aRequestListIsWorkedThroughInOrder() throws Exception {
        ContentCenter center = ContentCenter.getInstance();
        Recorder recorder = new Recorder();
        ContentRequestList list = new ContentRequestList("pages");
        // Each of the four requests is first downloaded and saved synchronously, so the list can
        // serve them from disk.
        for (String[] asked : new String[][]{{"/bad.json", "JSON"}, {"/a.jpg?saved", "JPEG"}, {"/a.txt?saved", "TEXT"}, {"/a.xml?saved", "XML"}}) {
            ContentRequest saved = request(asked[0], MIME.valueOf(asked[1]), recorder);
            saved.save = ContentRequest.FileSystemStates.SAVE;
            saved.syncRequest = true;
            center.newRequest(saved);
            list.add(saved);
        }
        int downloads = hits.get();

        // The only request not saved beforehand, hence the single extra hit below.
        list.add(request("/b.json", MIME.JSON, recorder));
        center.processRequestList(list);

        assertEquals("unparsed JSON not\njson", recorder.next()); // from disk, with its line break
        assertTrue(recorder.next() instanceof Bitmap);
        assertEquals("hello", recorder.next());
        assertTrue(recorder.next() instanceof Document);
        assertEquals("[2]", ((ContentRequestJSONCallback.JSONWrapper) recorder.next()).getText());
        assertEquals(downloads + 1, hits.get());

        ContentRequestList held = new ContentRequestList("held");
        // /slow is held at the server, so the list stays registered while the test inspects it.
        held.add(request("/slow", MIME.JSON, recorder));
        held.add(request("/a.json", MIME.JSON, recorder));
        center.processRequestList(held);
        assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
        assertTrue(center.hasListWithTag("held"));
        assertFalse(center.hasListWithTag("other"));
        // Lookups go by tag: a new list with the tag held finds the registered instance.
        assertSame(held, center.getRequestList(new ContentRequestList("held")));
        center.removeRequestList(new ContentRequestList("held"));
        assertNull(center.getRequestList(held));
        slowRelease.countDown();
        // The held /slow response is still delivered after its list was removed.
        assertTrue(((ContentRequestJSONCallback.JSONWrapper) recorder.next()).allOk());
        // Waits one second to show that /a.json is never delivered.
        assertNull(recorder.results.poll(1, TimeUnit.SECONDS)); // the removed list's next request never runs
    }

    @Test
    public void localContentComesFromTheDrawableClassAndTheAssets() {
        ContentCenter center = ContentCenter.getInstance();
        center.setLocalDrawableClass(android.R.drawable.class);
        assertTrue(center.newRequest(new ContentRequest("drawable://ic_delete")) instanceof Bitmap);
        assertTrue(center.newRequest(new ContentRequest("typeface://fonts/AndroidClock.ttf")) instanceof Typeface);
        // An unknown drawable name yields null rather than a failure.
        assertNull(center.newRequest(new ContentRequest("drawable://no_such_drawable")));
    }

    @Test
    public void cookiesAreKeptAndSentBack() throws Exception {
        // /login has an empty body, so the synchronous request returns an empty string.
        assertEquals("", sync("/login", MIME.TEXT));
        String sent = (String) sync("/echo", MIME.TEXT);
        // Both cookies go back in one Cookie header, separated without commas.
        assertTrue(sent.contains("sid=abc") && sent.contains("lang=it") && !sent.contains(","));
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(base).contains("sid=abc"));

        // ContentCenter's Downloader keeps cookies in its own CookieManager, and sends back the unexpired ones.
        CookieHandler.setDefault(null);
        API10 api10 = new API10();
        api10.download(new ContentRequest(base + "/login", MIME.TEXT));
        sent = new String(api10.download(new ContentRequest(base + "/echo", MIME.TEXT)), StandardCharsets.UTF_8);
        // The cookie order is not fixed; the expired cookie old is not sent.
        assertTrue(sent.equals("sid=abc; lang=it") || sent.equals("lang=it; sid=abc"));
        // Nested by host, then cookie name, then attribute name to value.
        Map<String, Map<String, Map<String, String>>> store = ContentCenter.getInstance().getCookieManager().getCookieStore();
        assertTrue(store.get("127.0.0.1").containsKey("sid"));

        // The store of the running version's download functions takes a flag attribute, and the cookies after it.
        store.remove("127.0.0.1");
        ContentCenter.getInstance().downloadFunctions.storeCookies(new URL(base + "/login").openConnection());
        // The HttpOnly flag is kept in lower case with its leading space and an empty value.
        assertEquals("", store.get("127.0.0.1").get("lang").get(" httponly"));
        // The expired cookie is still stored here, although API10 did not send it.
        assertTrue(store.get("127.0.0.1").containsKey("old"));
    }
}
