/*
 * Describes one content fetch: its URL and MIME type, how the result is cached and saved, its
 * listener hooks, and flags such as cancellation. equals and hashCode use only the MIME type and
 * the URL, so requests that differ in listeners or cache state map to the same CacheManager entry.
 * Changing url or mime after a request is stored as a map key stops the map from finding it.
 */
package garriRel.ContentCenter;

import garriRel.ContentCenter.Listeners.ContentRequestCallback;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestPreparseUrl;
import garriRel.ContentCenter.Listeners.ContentRequestStartedListener;
import garriRel.ContentCenter.Listeners.ContentRequestSuccessListener;
import garriRel.ContentCenter.Listeners.ContentRequestUpdateProgressListener;

public class ContentRequest {
	public String url = null;
	public boolean needsCookie = true;
	public boolean needsCrypt = false;
	/**
	 * The no-argument and (url, mime) constructors leave this at NOCACHE, so CacheManager.push
	 * stores nothing unless it is changed.
	 */
	public CacheStates cache = CacheStates.NOCACHE;
	public FileSystemStates save = FileSystemStates.DONT_SAVE;
	public ContentRequestStartedListener downloadStartedListener = null;
	public ContentRequestUpdateProgressListener downloadUpdateProgressListener = null;
	public ContentRequestSuccessListener downloadSuccessListener = null;
	public ContentRequestCallback downloadCallback = null;
	public ContentRequestFailedListener downloadFailedListener = null;
	public MIME mime = null;
	public boolean redownloadIfConnected = false;
	public boolean syncRequest = false;
	public ContentRequestPreparseUrl preparseHandler = null;
	public boolean justDownload = false;
	public Object bindObject = null;
	public Object bindObject2 = null;
	public boolean canceled = false;
	
	public ContentRequest() {}

	public enum CacheStates {
		NOCACHE, CACHE, PERMACACHE_LV1, PERMACACHE_LV2
	}

	public enum FileSystemStates {
		SAVE, SAVE_IN_TMP, DONT_SAVE
	}

	/**
	 * url must be non-null. The first MIME value in declaration order whose URL type prefixes the
	 * lower-cased URL wins, with UNKNOWNTYPE skipped and kept as the fallback.
	 */
	public ContentRequest(String url) {
		this.url = url;

		// Detect the MIME type from the URL prefix
		String testedUrl = this.url.toLowerCase();
		for (MIME m : MIME.values())
			if (testedUrl.startsWith(m.getUrlType()) && m != MIME.UNKNOWNTYPE) {
				mime = m;
				break;
			}

		cache = CacheStates.CACHE;

		if (mime == null)
			mime = MIME.UNKNOWNTYPE;
	}

	/**
	 * WARNING! THIS CONSTRUCTOR FORCES THE USING OF A GIVEN MIMETYPE.
	 */
	public ContentRequest(String url, MIME mime) {
		this.url = url;
		this.mime = mime;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public String filteredUrl() {
		return (url.toLowerCase().startsWith(mime.getUrlType() + "://") ? url.substring(mime.getUrlType().length() + 3)
				: url);
	}

	/**
	 * The first MIME value whose URL type prefixes the URL decides, UNKNOWNTYPE included; no
	 * match, or an exception such as a null url, gives false.
	 */
	public boolean isLocal() {
		try {
			String testedUrl = url.toLowerCase();
			for (MIME m : MIME.values())
				if (testedUrl.startsWith(m.getUrlType()))
					return m.isOnlyLocal();
		} catch (Exception e) {
		}
		return false;
	}

	public String getCleanURL() {
		return url;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mime == null) ? 0 : mime.hashCode());
		// Computed as 31 × (31 + mime hash) + url hash, with 0 for a null part.
		return prime * result + ((url != null) ? getCleanURL().hashCode() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContentRequest other = (ContentRequest) obj;
		// Enum constants are compared by identity.
		if (mime != other.mime)
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!getCleanURL().equals(other.getCleanURL()))
			return false;
		return true;
	}
}
