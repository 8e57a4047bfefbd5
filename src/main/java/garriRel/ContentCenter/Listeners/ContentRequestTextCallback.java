/*
 * Receives a finished text request's content; the request is not passed.
 */
package garriRel.ContentCenter.Listeners;

public interface ContentRequestTextCallback extends ContentRequestCallback {

	public void onDownloadFinished(String text);

}
