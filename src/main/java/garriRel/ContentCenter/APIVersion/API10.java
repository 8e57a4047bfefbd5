package garriRel.ContentCenter.APIVersion;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;

import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Download functions for Android before 3.0: ContentCenter's Downloader, with ContentCenter's
 * CookieManager.
 */
public class API10 implements APIBase {
	@Override
	public byte[] download(ContentRequest r) {
		try {
			return ContentCenter.getInstance().new Downloader().execute(r).get().result;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void storeCookies(URLConnection com) {
		if (com != null)
			ContentCenter.getInstance().getCookieManager().storeCookies(com);
	}

	/**
	 * ContentCenter's Downloader always reads the content length, so the list is not used.
	 */
	@Override
	public void setWrongMobileOperators(List<Hashtable<String, String>> wMO) {
	}
}
