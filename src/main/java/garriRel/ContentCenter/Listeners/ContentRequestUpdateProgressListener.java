package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

public interface ContentRequestUpdateProgressListener {

	/**
	 * @param total bytes read so far
	 * @param count bytes read by the last step
	 * @param length the content length, -1 when unknown
	 */
	public void onContentRequestUpdateProgress(ContentRequest request, int total, int count, int length);

}
