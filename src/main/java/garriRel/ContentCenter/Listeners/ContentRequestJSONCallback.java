package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

import org.json.JSONException;
import org.json.JSONTokener;

public interface ContentRequestJSONCallback extends ContentRequestCallback {

	public void onDownloadFinished(JSONWrapper json, ContentRequest request);

	public void onDownloadFinishedButFailedParsing(String text, ContentRequest request);

	/**
	 * A JSON text parsed as an object or an array. allOk is false when the text is neither.
	 */
	public static class JSONWrapper {
		private final String text;
		private Object json = null;

		public JSONWrapper(String text) {
			this.text = text;
			try {
				Object value = new JSONTokener(text).nextValue();
				if (value instanceof org.json.JSONObject || value instanceof org.json.JSONArray)
					json = value;
			} catch (JSONException e) {
			}
		}

		public boolean allOk() {
			return json != null;
		}

		/**
		 * @return the parsed JSONObject or JSONArray, or null when the text did not parse
		 */
		public Object getJSON() {
			return json;
		}

		public String getText() {
			return text;
		}
	}

}
