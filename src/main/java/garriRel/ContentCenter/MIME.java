package garriRel.ContentCenter;

/**
 * The kinds of content a ContentRequest asks for. Each has the URL scheme that marks it in a
 * request's URL ("drawable://name") and the HTTP content types it accepts; a type ending in "/*"
 * accepts its whole family. DRAWABLE and TYPEFACE are only local. UNKNOWNTYPE has the empty scheme
 * and accepts any content, so it comes last.
 */
public enum MIME {
	PNG("png", false, "image/png"),
	JPEG("jpeg", false, "image/jpeg", "image/jpg", "image/pjpeg"),
	BITMAP("bitmap", false, "image/bmp", "image/x-ms-bmp"),
	IMAGE("image", false, "image/*"),
	PDF("pdf", false, "application/pdf"),
	JSON("json", false, "application/json", "text/json", "application/javascript", "text/javascript"),
	HTML("html", false, "text/html"),
	TEXT("text", false, "text/*"),
	XML("xml", false, "text/xml", "application/xml"),
	TYPEFACE("typeface", true),
	DRAWABLE("drawable", true),
	UNKNOWNTYPE("", false, "*");

	private final String urlType;
	private final boolean onlyLocal;
	private final String[] contentTypes;

	MIME(String urlType, boolean onlyLocal, String... contentTypes) {
		this.urlType = urlType;
		this.onlyLocal = onlyLocal;
		this.contentTypes = contentTypes;
	}

	public String getUrlType() {
		return urlType;
	}

	public boolean isOnlyLocal() {
		return onlyLocal;
	}

	/**
	 * @param httpContentType a Content-Type header such as "text/html; charset=UTF-8", or null
	 * @return whether this MIME accepts it; null is accepted by none but UNKNOWNTYPE
	 */
	public boolean isValid(String httpContentType) {
		String type = httpContentType == null ? "" : httpContentType.split(";")[0].trim().toLowerCase();
		for (String accepted : contentTypes) {
			if (accepted.equals("*") || accepted.equals(type)
					|| (accepted.endsWith("/*") && type.startsWith(accepted.substring(0, accepted.length() - 1))))
				return true;
		}
		return false;
	}
}
