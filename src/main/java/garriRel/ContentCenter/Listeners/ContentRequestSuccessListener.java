/*
 * Notified when a request succeeds, with its FilesystemManager file specs.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;

public interface ContentRequestSuccessListener {

	public void onContentRequestSuccessListener(ContentRequest request, FilesystemManager.FileSpecs specs);

}
