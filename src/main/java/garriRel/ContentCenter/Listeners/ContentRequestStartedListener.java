/*
 * Notified with the request when a ContentRequest starts.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

public interface ContentRequestStartedListener {

	public void onContentRequestStarted(ContentRequest request);

}
