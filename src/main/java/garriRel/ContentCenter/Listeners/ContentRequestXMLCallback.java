/*
 * Receives a parsed DOM Document, or the raw text when parsing fails.
 */
package garriRel.ContentCenter.Listeners;

import org.w3c.dom.Document;

public interface ContentRequestXMLCallback extends ContentRequestCallback {

	public void onDownloadFinished(Document document);

	public void onDownloadFinishedButFailedParsing(String text);

}
