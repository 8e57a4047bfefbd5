/*
 * Receives the file of a finished PDF request, with the request.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

import java.io.File;

public interface ContentRequestPDFCallback extends ContentRequestCallback {

	public void onDownloadFinished(File file, ContentRequest request);

}
