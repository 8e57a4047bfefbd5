package garriRel.ContentCenter;

import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the cookies that servers set, per host, and sends back the ones that have not expired.
 * The store maps a host to its cookies by name; each cookie is a map of its name to its value and
 * of its attribute names, lowercased, to their values.
 */
public class CookieManager {
	private static final String[] DATE_FORMATS = { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yyyy HH:mm:ss zzz",
			"EEE, dd-MMM-yy HH:mm:ss zzz" };

	private final Map<String, Map<String, Map<String, String>>> store = new HashMap<String, Map<String, Map<String, String>>>();

	public Map<String, Map<String, Map<String, String>>> getCookieStore() {
		return store;
	}

	/**
	 * Parses the connection's Set-Cookie headers, whatever their case (this connects it), into the
	 * store.
	 */
	public synchronized void storeCookies(URLConnection conn) {
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
				storeCookies(conn.getURL().getHost(), header.getValue());
		}
	}

	private void storeCookies(String host, List<String> headers) {
		Map<String, Map<String, String>> domainStore = store.get(host);
		if (domainStore == null) {
			domainStore = new HashMap<String, Map<String, String>>();
			store.put(host, domainStore);
		}
		for (String header : headers) {
			String[] pairs = header.split(";");
			int equals = pairs[0].indexOf('=');
			if (equals <= 0)
				continue;
			Map<String, String> cookie = new HashMap<String, String>();
			String name = pairs[0].substring(0, equals).trim();
			cookie.put(name, pairs[0].substring(equals + 1).trim());
			for (int i = 1; i < pairs.length; i++) {
				equals = pairs[i].indexOf('=');
				String attribute = (equals < 0 ? pairs[i] : pairs[i].substring(0, equals)).trim().toLowerCase();
				cookie.put(attribute, equals < 0 ? "" : pairs[i].substring(equals + 1).trim());
			}
			domainStore.put(name, cookie);
		}
	}

	/**
	 * Drops the expired cookies of the connection's host.
	 * @return whether the host still has cookies to send
	 */
	public synchronized boolean checkValidity(URLConnection conn) {
		Map<String, Map<String, String>> domainStore = store.get(conn.getURL().getHost());
		if (domainStore == null)
			return false;
		Iterator<Map.Entry<String, Map<String, String>>> cookies = domainStore.entrySet().iterator();
		while (cookies.hasNext()) {
			if (isExpired(cookies.next().getValue()))
				cookies.remove();
		}
		return !domainStore.isEmpty();
	}

	/**
	 * Puts the unexpired cookies of the connection's host in its Cookie header.
	 */
	public synchronized void setCookies(URLConnection conn) {
		Map<String, Map<String, String>> domainStore = store.get(conn.getURL().getHost());
		if (domainStore == null)
			return;
		StringBuilder header = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> cookie : domainStore.entrySet()) {
			if (isExpired(cookie.getValue()))
				continue;
			if (header.length() > 0)
				header.append("; ");
			header.append(cookie.getKey()).append('=').append(cookie.getValue().get(cookie.getKey()));
		}
		if (header.length() > 0)
			conn.setRequestProperty("Cookie", header.toString());
	}

	/**
	 * A cookie whose expires date cannot be read counts as unexpired.
	 */
	private boolean isExpired(Map<String, String> cookie) {
		String expires = cookie.get("expires");
		if (expires == null)
			return false;
		for (String format : DATE_FORMATS) {
			try {
				Date date = new SimpleDateFormat(format, Locale.US).parse(expires);
				return date.before(new Date());
			} catch (ParseException e) {
			}
		}
		return false;
	}
}
