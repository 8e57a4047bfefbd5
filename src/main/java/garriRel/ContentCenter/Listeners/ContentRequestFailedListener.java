/*
 * Callback told when a ContentRequest fails, with the reason given as a FailType.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

public interface ContentRequestFailedListener {

	public enum FailType {
		ON_SAVE, INVALID_MIME, DATA_LENGHT, MALFORMED_URL, IO_EXCEPTION, CANCELED
	}

	public void onContentRequestFailed(ContentRequest request, FailType type);

}
