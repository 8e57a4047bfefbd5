package garriRel.Networking;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The app's default CookieHandler: keeps the cookies of every connection, and hands them to the
 * WebView's cookie manager too, so that pages shown in the app share them.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

	public WebkitCookieManagerProxy() {
		super(null, CookiePolicy.ACCEPT_ALL);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		super.put(uri, responseHeaders);
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) {
				for (String cookie : header.getValue())
					android.webkit.CookieManager.getInstance().setCookie(uri.toString(), cookie);
			}
		}
	}

	/**
	 * @return the unexpired cookies kept for sending
	 */
	public List<HttpCookie> getCookies() {
		return getCookieStore().getCookies();
	}
}
