/*
 * Runs as an AsyncTask that fetches a gzip-compressed tar archive of editions and unpacks it into
 * the app's storage. onPreExecute creates the edition table; doInBackground then builds the
 * download URL from settings, streams the response into temp.targz in the external cache directory
 * and passes that file to untar. untar walks the entries, resolves each entry's edition once and
 * caches it by date plus testata, then stores each jpg, pdf or json body through
 * FilesystemManager. The task yields true only when both download and extraction finish; a
 * download error or an extraction error yields false.
 */
package Networking;

import GUI.PaperView;

import VNPObjects.Edizione;
import VNPObjects.Pagina;
import VNPObjects.Testata;

import VirtualNewsPaper.User;
import VirtualNewsPaper.VNPDatabaseCenter;

import android.os.AsyncTask;
import android.util.Log;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Scarica in background l'archivio delle edizioni e ne estrae il contenuto
 */
public class DownloadIssueInBackground extends AsyncTask<Void, Void, Boolean> {

    /**
     * Editions already resolved during this extraction, keyed by the date token joined to the
     * testata token, so database lookups and cover handling happen once per edition.
     */
    private Hashtable<String, Edizione> edizioni=null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Allocated before doInBackground starts; untar reads it without a null check.
        edizioni = new Hashtable<String, Edizione>();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The second argument, urlAutoDownload with "&blockSize=$5" appended, is passed alongside
        // the urlAutoDownloadAndroid key, so that value already carries the block-size
        // placeholder.
        String urlTargz =   VNPDatabaseCenter.getInstance().getSetting("urlAutoDownloadAndroid",
                VNPDatabaseCenter.getInstance().getSetting("urlAutoDownload").toString()+"&blockSize=$5").toString();

        // Each replace swaps every literal occurrence of its placeholder: $1 the main heading's
        // directory, $2 the encrypted user id, $3 the fixed value 1, $4 the device id, $5 the
        // block size. For example "&blockSize=$5" with a block size of 10 becomes "&blockSize=10"
        // before "&auto=true" is appended.
        urlTargz =   urlTargz.replace("$1", VNPDatabaseCenter.getInstance().getMainHeading().getDirectory());
        urlTargz =   urlTargz.replace("$2", User.getInstance().getEncryptedUserID()).replace("$3", "1");
        urlTargz =   urlTargz.replace("$4", DeviceUtils.getDeviceID());
        urlTargz =   urlTargz.replace("$5", String.valueOf(Edizione.getBlockSizeByMemoryAndSettings()));
        urlTargz+="&auto=true";

        Log.d("BCK", "Do in background");

        // Fixed file name, so each run overwrites the archive left by an earlier one.
        String targzPath    =   UniversalGetter.getContext().getExternalCacheDir().getAbsolutePath() + "/temp.targz";

        if(urlTargz.length()>0){
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(urlTargz);
                URLConnection conn = url.openConnection();
                // A read timeout of 0 means reads wait for data indefinitely.
                conn.setReadTimeout(0);
                in = conn.getInputStream();
                byte[] buf = new byte[4096];
                int len;
                fos = new FileOutputStream(targzPath);
                // Copies the response in 4096-byte chunks until read returns -1 at the end of the
                // stream.
                while ((len = in.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Download fallito: non si estrae l'archivio di un'esecuzione precedente
                return false;
            }
            finally {
                // Runs on every path; close errors are ignored, and closing fos a second time
                // after the explicit close has no effect.
                try {
                    if (in != null) in.close();
                    if (fos != null) fos.close();
                } catch (Exception ex) {
                }
            }

            File f = new File(targzPath);

            Log.d("BCK", "Ho finito di scaricare");

            try {
                Log.d("BCK", "Try to untar");
                // The archive is deleted only after a successful untar; if extraction throws,
                // temp.targz stays in the cache and the task returns false.
                untar(f);
                f.delete();
            } catch (Exception e) {
                Log.d("BCK", "Eccezione");
                return false;
            }
        }
        else{
        return false;
        }

        return true;
    }


    private void untar(File file) throws Exception {

        ContentRequest req;

        // Gunzips the file on the fly and reads it entry by entry.
        TarArchiveInputStream tarFile = new TarArchiveInputStream(new GZIPInputStream(
                new FileInputStream(file)));
        TarArchiveEntry entry;
        while ((entry = tarFile.getNextTarEntry()) != null) {
            Log.d("BCK", "While untar..... "+entry.getName());

            // Entry names split on both '_' and '/': a name such as "X_Y/3.pdf" gives date token
            // X, testata token Y and file name 3.pdf. A resolved entry with fewer than three
            // tokens makes nextToken throw NoSuchElementException, which ends the extraction.
            StringTokenizer st = new StringTokenizer(entry.getName(), "_/");
            // leggo edizione
            String data = st.nextToken();
            String testata = st.nextToken();

            // The first entry of an edition finds nothing and builds it, and later entries with
            // the same key reuse the cached object; a testata that isn't found is never cached, so
            // its lookup repeats for each of its entries.
            Edizione ed = edizioni.get(data+testata);

            // Se l'edizione non esiste nella tabella hash
            if(ed==null){
                // oggetto testata
                Testata newt = VNPDatabaseCenter.getInstance().getTestata(Testata.getWrappedTestata(testata));

                // The new Edizione serves as the key for the database lookup and is replaced by
                // the stored edition when one exists.
                if (newt!=null) {
                    // creo oggetto edizione
                    ed = new Edizione(data, "", null, newt, "");

                    // eseguo il get Database
                    Edizione dbEdition = VNPDatabaseCenter.getInstance().getEdition(Testata.getWrappedTestata(testata),ed);

                    // Setto l'oggetto edizione memorizzato sul database
                    if(dbEdition!=null) ed=dbEdition;

                    if(ed!=null){
                        // recupero additional informations
                        ed.getAdditionalInformations();

                        // salvo foto copertina in cache
                        if(ed.getThumbUrl()==null || ed.getThumbUrl().length()==0)
                            ed.setThumbUrl(PaperView.downloadThumb(ed, 0).url);
                        else{
                            // With a thumbnail URL already known, the image is queued through
                            // ContentCenter to be saved and cached, rather than fetched via
                            // PaperView.downloadThumb.
                            req = new ContentRequest();
                            req.url = ed.getThumbUrl();
                            req.mime = MIME.IMAGE;
                            req.save = ContentRequest.FileSystemStates.SAVE;
                            req.cache = ContentRequest.CacheStates.CACHE;
                            ContentCenter.getInstance().newRequest(req);
                        }

                        // memorizzo edizione in hash
                        edizioni.put(data+testata, ed);
                    }

                }
            }

            // Testata assente dal database: la voce viene saltata
            if(ed==null) continue;


            // salvo contenuto jpg,pdf,json
            String filename = st.nextToken();

            Log.d("BCK", "Extracting: " + entry);
            // Reads from tarFile, which reports end of stream at the end of the current entry, so
            // only this entry's bytes land in baos; the wrapper is not closed because closing it
            // would close tarFile too.
            BufferedInputStream bis  = new BufferedInputStream( tarFile );
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // Esego la lettura del contenuto di una edizione del file Targz pezzo per pezzo
                int i;
                byte b[] = new byte[1024];
                while( (i = bis.read(b))>0 ){
                    baos.write( b, 0, i );
                }
            }catch(Exception e){
                baos.flush();
                baos.close();
                // Un contenuto letto a metà non viene salvato
                throw e;
            }finally {
                baos.flush();
                baos.close();
            }

            // The number before the first dot picks the target: "3.jpg" is cover index 2 and
            // "3.json" article index 2, while "3.pdf" keeps 3 as its page number. A name without a
            // dot makes substring throw, which ends the extraction, and names with any other
            // ending are read but not stored.
            if(filename.endsWith("jpg")){
                // Recupero copertina
                req=PaperView.downloadThumb(ed, Integer.parseInt(filename.substring(0, filename.indexOf(".")))-1);
                FilesystemManager.getInstance().manageRWOperation(baos.toByteArray(), req);
            }else if(filename.endsWith("pdf")){
                int pagenumber=Integer.parseInt(filename.substring(0, filename.indexOf(".")));
                // Only consultable editions are marked owned, and this repeats for each of their
                // pdf entries.
                if (ed.isConsultabile()) {
                    ed.setOwned(true);
                    VNPDatabaseCenter.getInstance().addToOwnedEditions(ed);
                }

                Pagina p = new Pagina(ed, pagenumber, "", "", "");

                // Recupero pdf
                req=PaperView.downloadPage(ed, p);

                // The file written by FilesystemManager is attached to the edition under block
                // index page / getDownloadedPdfBlockSize() with integer division, so with a block
                // size of 5, page 12 goes to block 2.
                FilesystemManager.FileSpecs fs=FilesystemManager.getInstance().manageRWOperation(baos.toByteArray(), req);

                // Carico il pdf sull'oggetto edizione
                ed.addPdfBlockFile(new File(fs.fileUrl), pagenumber/ed.getDownloadedPdfBlockSize());

            }else if(filename.endsWith("json")){
                req=PaperView.downloadArticle(ed, Integer.parseInt(filename.substring(0, filename.indexOf(".")))-1);
                FilesystemManager.getInstance().manageRWOperation(baos.toByteArray(), req);
            }
        }
        // Reached only after the last entry has been processed.
        tarFile.close();
    }

}
