/*
 * Receives the decoded Bitmap of a finished image request together with the request itself.
 */
package garriRel.ContentCenter.Listeners;

import android.graphics.Bitmap;

import garriRel.ContentCenter.ContentRequest;

public interface ContentRequestImageCallback extends ContentRequestCallback {

	public void onDownloadFinished(Bitmap bitmap, ContentRequest request);

}
