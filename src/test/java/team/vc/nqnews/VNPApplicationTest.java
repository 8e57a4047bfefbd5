/*
 * Starts the app under Robolectric with a local newspaper server on port 8077 and checks the
 * singletons the start must set. It waits until the start's downloads have ended and stops the
 * server. It then checks that the edition's thumbnail, page and article are found among the saved
 * files.
 */
package team.vc.nqnews;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.AsyncTask;

import GUI.PaperView;
import VNPObjects.Edizione;
import VNPObjects.Pagina;
import VNPObjects.Testata;
import VirtualNewsPaper.VNPDatabaseCenter;
import static Networking.DownloadIssueInBackgroundTest.fromDisk;
import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Database.DatabaseCenter;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.WebkitCookieManagerProxy;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NewspaperServer;

/**
 * The app's start, against the stand-in of the newspaper's server with the sample edition of
 * stubs/data. It prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class VNPApplicationTest {

    /**
     * Shared by the class: started once before the test and stopped after it, besides the stop
     * inside the test.
     */
    private static NewspaperServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new NewspaperServer(new File("stubs/data"), 8077);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theStartSetsUpTheLibraryAndDownloadsTheEditions() throws Exception {
        assertSame(VNPApplication.getInstance(), UniversalGetter.getContext());
        assertTrue(DatabaseCenter.getInstance() instanceof VNPDatabaseCenter);
        assertTrue(CookieHandler.getDefault() instanceof WebkitCookieManagerProxy);

        // Background downloads run one after the other: this one ends after the start's.
        new AsyncTask<Void, Void, Void>() {
            // Does nothing. get() waits at most 30 s and fails the test with a timeout if earlier
            // background tasks take longer.
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        }.execute().get(30, TimeUnit.SECONDS);
        // The content center's two download threads work its queue in order: when each has taken
        // a request queued after PaperView's and meets the other in its callback, PaperView's own
        // downloads are over and the server can stop.
        CyclicBarrier bothThreads = new CyclicBarrier(3);
        for (int i = 0; i < 2; i++) {
            // The edition's first page image, served from stubs/data/nqnews/20261217/1.jpg.
            ContentRequest last = new ContentRequest("http://127.0.0.1:8077/editions/nqnews/20261217/1.jpg", MIME.JPEG);
            last.justDownload = true;
            last.downloadCallback = (ContentRequestImageCallback) (bitmap, request) -> {
                try {
                    bothThreads.await();
                } catch (Exception e) {
                }
            };
            ContentCenter.getInstance().newRequest(last);
        }
        // Third party of the barrier. If a callback's await fails, its exception is dropped, so
        // this wait ends with a timeout after 30 s instead.
        bothThreads.await(30, TimeUnit.SECONDS);
        // From here the checks no longer reach the server on port 8077, so they rest on what the
        // app saved before the stop.
        server.stop();

        // The edition of the sample data's date under the main heading, matching the files
        // downloaded above.
        Edizione edition = new Edizione("20261217", "", null, VNPDatabaseCenter.getInstance().getMainHeading(), "");
        assertTrue(fromDisk(PaperView.downloadThumb(edition, 0)) != null);
        assertTrue(fromDisk(
                PaperView.downloadPage(edition, new Pagina(edition, 1, "", "", ""))) instanceof File);
        assertTrue(fromDisk(PaperView.downloadArticle(edition, 0)) != null);
        // The edition itself is expected to be absent from the database even though its files were
        // saved.
        assertNull(VNPDatabaseCenter.getInstance().getEdition(Testata.getWrappedTestata("nqnews"), edition));

        System.out.println("The app downloaded the editions archive of its main heading and saved, under their requests:");
        // Lists every saved file with its MIME type, the URL it came from and where it was
        // written.
        Cursor files = VNPDatabaseCenter.getInstance().rawQuery("SELECT FIL_MIME, FIL_RemoteUrl, FIL_LocalPath FROM Files", null);
        while (files.moveToNext())
            System.out.println("  " + files.getString(0) + " " + files.getString(1) + " -> " + files.getString(2));
        files.close();
    }
}
