package garriRel.ContentCenter;

import java.util.LinkedList;

/**
 * A list of requests that ContentCenter's list worker works through in the order they were added.
 * Lists are told apart by their tag alone.
 */
public class ContentRequestList {
	private final Object tag;
	private final LinkedList<ContentRequest> requests = new LinkedList<ContentRequest>();

	public ContentRequestList(Object tag) {
		this.tag = tag;
	}

	public synchronized void add(ContentRequest request) {
		requests.add(request);
	}

	/**
	 * @return the next request, taken off the list, or null when the list is done
	 */
	public synchronized ContentRequest getNext() {
		return requests.poll();
	}

	@Override
	public int hashCode() {
		return tag == null ? 0 : tag.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ContentRequestList))
			return false;
		Object otherTag = ((ContentRequestList) obj).tag;
		return tag == null ? otherTag == null : tag.equals(otherTag);
	}
}
