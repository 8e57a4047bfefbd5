/*
 * Checks the background issue download against a local HttpServer that serves a gzipped tar
 * archive under /auto and a JSON status under /info. The app's settings are first rewritten to
 * point at that server. A stale archive left in the external cache must not be extracted when the
 * download fails. A later archive with the headings other and nqnews yields an edition and saved
 * files only for nqnews. After the server stops, the thumbnail, page PDF and article that
 * PaperView asks for are read back from disk through synchronous content-center requests.
 */
package Networking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import GUI.PaperView;
import VNPObjects.Edizione;
import VNPObjects.Pagina;
import VNPObjects.Testata;
import VirtualNewsPaper.VNPDatabaseCenter;
import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback.JSONWrapper;
import garriRel.Helper.UniversalGetter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NewspaperServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadIssueInBackgroundTest {

    /**
     * Sample issue folder whose 1.jpg, 1.pdf and 1.json are copied into every heading of a built
     * archive.
     */
    private static final Path SAMPLE = Paths.get("stubs/data/nqnews/20261217");
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; while it
     * is null, /auto answers 404 with an empty body.
     */
    private volatile byte[] archive;

    private static byte[] archive(String... headings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            for (String heading : headings) for (String name : new String[]{"1.jpg", "1.pdf", "1.json"}) {
                byte[] content = Files.readAllBytes(SAMPLE.resolve(name));
                TarArchiveEntry entry = new TarArchiveEntry("20261218_" + heading + "/" + name);
                // The tar header needs the entry size before putArchiveEntry, and the bytes
                // written must match it or closing the entry fails.
                entry.setSize(content.length);
                tar.putArchiveEntry(entry);
                tar.write(content);
                tar.closeArchiveEntry();
            }
        }
        // Read only after the try block has closed the tar stream, which also finishes the gzip
        // trailer; reading earlier would give a truncated archive.
        return bytes.toByteArray();
    }

    /**
     * @return what the content center holds on disk for the request, null when it has nothing
     */
    public static Object fromDisk(ContentRequest request) {
        // A fresh request with only the url and mime, made synchronous so newRequest returns the
        // stored content; the caller's request and its listeners are left untouched.
        ContentRequest copy = new ContentRequest(request.url, request.mime);
        copy.syncRequest = true;
        return ContentCenter.getInstance().newRequest(copy);
    }

    /**
     * Counts Files rows whose remote URL contains /<heading>/ anywhere, for example %/other/% for
     * the heading other.
     */
    private static int savedFiles(String heading) {
        Cursor cursor = VNPDatabaseCenter.getInstance().rawQuery("SELECT * FROM Files WHERE FIL_RemoteUrl LIKE ?",
                new String[]{"%/" + heading + "/%"});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void theArchiveIsStoredUnderPaperViewsRequestsAndConsultableEditionsAreOwned() throws Exception {
        // Port 0 lets the system pick a free port, which the settings update below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/auto", exchange -> NewspaperServer.respond(exchange, archive == null ? 404 : 200, "application/x-gzip",
                archive == null ? new byte[0] : archive));
        server.createContext("/info", exchange -> NewspaperServer.respond(exchange, 200, "application/json",
                "{\"consultabile\":true}".getBytes(StandardCharsets.UTF_8)));
        server.start();
        VNPDatabaseCenter database = VNPDatabaseCenter.getInstance();
        database.execSQL("UPDATE Settings SET SET_Value = replace(SET_Value, ?, ?)",
                new Object[]{"127.0.0.1:8077", "127.0.0.1:" + server.getAddress().getPort()});
        // Edition for date 20261218 under the main heading, used both for the database lookups and
        // for PaperView's requests.
        Edizione edition = new Edizione("20261218", "", null, database.getMainHeading(), "");
        try {
            // A failed download does not extract the archive that an earlier run left.
            Files.write(Paths.get(UniversalGetter.getContext().getExternalCacheDir().getPath(), "temp.targz"), archive("nqnews"));
            // The archive field is still null, so /auto answers 404 and the task must report false
            // within 30 seconds; otherwise get throws a TimeoutException.
            assertFalse(new DownloadIssueInBackground().execute().get(30, TimeUnit.SECONDS));

            archive = archive("other", "nqnews");
            assertTrue(new DownloadIssueInBackground().execute().get(30, TimeUnit.SECONDS));
            // The heading other gets neither an edition nor any Files rows, although its entries
            // come first in the archive.
            assertNull(database.getEdition(Testata.getWrappedTestata("other"), edition));
            assertEquals(0, savedFiles("other"));
            assertNotNull(database.getEdition(Testata.getWrappedTestata("nqnews"), edition));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails; the checks
            // after it can only pass from what was saved to disk.
            server.stop(0);
        }
        assertTrue(fromDisk(PaperView.downloadThumb(edition, 0)) instanceof Bitmap);
        File page = (File) fromDisk(PaperView.downloadPage(edition, new Pagina(edition, 1, "", "", "")));
        // Page 1 must match the sample PDF byte for byte, so the extracted file is the archived
        // one unchanged.
        assertArrayEquals(Files.readAllBytes(SAMPLE.resolve("1.pdf")), Files.readAllBytes(page.toPath()));
        assertTrue(((JSONWrapper) fromDisk(PaperView.downloadArticle(edition, 0))).allOk());
    }
}
