package garriRel.ContentCenter.APIVersion;

import garriRel.ContentCenter.ContentRequest;

import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;

/**
 * The download functions of one range of Android versions.
 */
public interface APIBase {

	/**
	 * Downloads the request's content, blocking the caller.
	 * @return the bytes, or null when the download failed
	 */
	public byte[] download(ContentRequest request);

	public void storeCookies(URLConnection connection);

	/**
	 * @param wrongMobileOperators operators, as "mcc" and "mnc" entries, whose content length is not to be trusted
	 */
	public void setWrongMobileOperators(List<Hashtable<String, String>> wrongMobileOperators);

}
