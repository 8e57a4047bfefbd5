package garriRel.ContentCenter.Listeners;

public interface ContentRequestPreparseUrl {

	/**
	 * @return the URL to download in place of the request's own
	 */
	public String preparseUrl(String url);

}
