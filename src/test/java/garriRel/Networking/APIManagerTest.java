/*
 * Asks APIManager to shorten URLs against a local server answering on port 80. It expects one
 * short URL per distinct URL, the service's error as JSON text once the server is gone, and the id
 * the test app stores at start.
 */
package garriRel.Networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TinyUrlServer;
import team.vc.nqnews.TestVNPApplication;

@RunWith(RobolectricTestRunner.class)
public class APIManagerTest {

    private final BlockingQueue<String> responses = new LinkedBlockingQueue<String>();

    /**
     * Blocks until the string answer arrives. JSON answers are ignored, and take() waits with no
     * limit if the polling below ends with nothing queued.
     */
    private String shorten(String url) throws InterruptedException {
        APIManager.getInstance().getTinyUrl(url, new APIManager.APIManagerResponseListener() {
            public void responseReceived(String response) {
                responses.add(response);
            }

            public void responseReceived(JSONObject responseJson) {
            }
        });
        // The answer reaches the listener through the main thread's looper.
        for (int i = 0; i < 500 && responses.isEmpty(); i++) {
            // Each pass runs what was posted to the main looper, for up to 500 passes of 20 ms,
            // about 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return responses.take();
    }

    @Test
    public void urlsAreShortenedAndTheDeviceIdIsRead() throws Exception {
        TinyUrlServer server = new TinyUrlServer(80);
        try {
            String first = shorten("http://127.0.0.1:8077/editions/nqnews/20261217/1.pdf");
            assertTrue(first, first.startsWith("http://tinyurl.com/"));
            assertEquals(first, shorten("http://127.0.0.1:8077/editions/nqnews/20261217/1.pdf"));
            assertTrue(!first.equals(shorten("http://127.0.0.1:8077/editions/nqnews/20261217/1.json")));
        } finally {
            // Stopped in finally so port 80 is freed even when an assertion fails.
            server.stop();
        }
        assertEquals("{\"Status\":\"KO\",\"Message\":\"Connection refused\"}",
                shorten("http://127.0.0.1:8077/editions/nqnews/20261217/1.pdf"));
        assertEquals(TestVNPApplication.DEVICE_ID, APIManager.getInstance().getId());
    }
}
