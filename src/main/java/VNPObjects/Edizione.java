package VNPObjects;

import VirtualNewsPaper.User;
import VirtualNewsPaper.VNPDatabaseCenter;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback.JSONWrapper;
import garriRel.ContentCenter.MIME;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An edition of a heading, known by its date (yyyyMMdd).
 */
public class Edizione {

    /**
     * Below this heap the PDF blocks are halved.
     */
    private static final long SMALL_HEAP = 64 * 1024 * 1024;

    private final String data;
    private final Testata testata;
    private String thumbUrl;
    private boolean consultabile = false;
    private boolean owned = false;
    private final Map<Integer, File> pdfBlockFiles = new HashMap<Integer, File>();

    /**
     * The title and the description are not kept: the app shows neither.
     */
    public Edizione(String data, String titolo, String descrizione, Testata testata, String thumbUrl) {
        this.data = data;
        this.testata = testata;
        this.thumbUrl = thumbUrl;
    }

    /**
     * @return the pages in a PDF block: the setting pdfBlockSize, halved when the heap is small, at least 1
     */
    public static int getBlockSizeByMemoryAndSettings() {
        int size = ((Number) VNPDatabaseCenter.getInstance().getSetting("pdfBlockSize", 1)).intValue();
        if (Runtime.getRuntime().maxMemory() < SMALL_HEAP)
            size /= 2;
        return Math.max(1, size);
    }

    /**
     * Asks the server, at the setting urlEditionInfo, for the thumbnail URL and whether the user
     * may read the edition. Without an answer both stay as they are.
     */
    public void getAdditionalInformations() {
        ContentRequest request = new ContentRequest(VNPDatabaseCenter.getInstance().getSetting("urlEditionInfo").toString()
                .replace("$1", testata.getDirectory()).replace("$2", data)
                .replace("$3", User.getInstance().getEncryptedUserID()), MIME.JSON);
        request.syncRequest = true;
        Object answer = ContentCenter.getInstance().newRequest(request);
        if (answer instanceof JSONWrapper && ((JSONWrapper) answer).getJSON() instanceof JSONObject) {
            JSONObject info = (JSONObject) ((JSONWrapper) answer).getJSON();
            thumbUrl = info.optString("thumbUrl", thumbUrl);
            consultabile = info.optBoolean("consultabile", consultabile);
        }
    }

    public String getData() {
        return data;
    }

    public Testata getTestata() {
        return testata;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public boolean isConsultabile() {
        return consultabile;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public void addPdfBlockFile(File file, int block) {
        pdfBlockFiles.put(block, file);
    }

    /**
     * @return the pages in each downloaded PDF block, never 0
     */
    public int getDownloadedPdfBlockSize() {
        return getBlockSizeByMemoryAndSettings();
    }
}
