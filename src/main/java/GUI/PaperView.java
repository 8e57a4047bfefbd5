package GUI;

import VNPObjects.Edizione;
import VNPObjects.Pagina;
import VirtualNewsPaper.VNPDatabaseCenter;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;

/**
 * The requests of an edition's files. Their URLs come from the settings' templates, with $1 the
 * heading's directory, $2 the edition's date and $3 the file's number, counted from 1.
 */
public class PaperView {

    public static ContentRequest downloadThumb(Edizione edizione, int index) {
        return download(edizione, "urlThumb", index + 1, MIME.JPEG);
    }

    public static ContentRequest downloadPage(Edizione edizione, Pagina pagina) {
        return download(edizione, "urlPage", pagina.getNumero(), MIME.PDF);
    }

    public static ContentRequest downloadArticle(Edizione edizione, int index) {
        return download(edizione, "urlArticle", index + 1, MIME.JSON);
    }

    /**
     * Hands the request, saved to disk, to the content center, which gives it from disk once
     * saved and downloads it otherwise.
     */
    private static ContentRequest download(Edizione edizione, String setting, int number, MIME mime) {
        ContentRequest request = new ContentRequest(VNPDatabaseCenter.getInstance().getSetting(setting).toString()
                .replace("$1", edizione.getTestata().getDirectory()).replace("$2", edizione.getData())
                .replace("$3", String.valueOf(number)), mime);
        request.save = ContentRequest.FileSystemStates.SAVE;
        request.cache = ContentRequest.CacheStates.CACHE;
        ContentCenter.getInstance().newRequest(request);
        return request;
    }
}
