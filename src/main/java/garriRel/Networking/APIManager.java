/*
 * Fetches URLs on a background AsyncTask and hands the body text to a listener. A GetterItem
 * carries the URL, options, listener and parser into Getter; doInBackground reads the whole
 * response, or an error JSON on failure, and onPostExecute starts a new thread that calls the
 * parser, which forwards to the listener. getTinyUrl is the one request built here, asking a
 * public shortening service for a short form of a URL.
 */
package garriRel.Networking;

import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;

import garriRel.Helper.UniversalGetter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class APIManager
{

	private static APIManager instance = null;
	/**
	 * $Error$ is replaced with the exception message, so a failure whose message is null reaches
	 * the listener as {"Status":"KO","Message":"null"}.
	 */
	private static String errorJsonString = "{\"Status\":\"KO\",\"Message\":\"$Error$\"}";
	private static String tinyUrl = "http://tinyurl.com/api-create.php?url=$Url";
	private final Handler handler = new Handler();

	private enum ErrorType
	{
		PARSE, NETWORK
	}

	private APIManager()
	{
		super();
	}

	public interface APIManagerResponseListener
	{

		public void responseReceived(String response);

		public void responseReceived(JSONObject responseJson);

	}

	public void getTinyUrl(String url, APIManagerResponseListener listener)
	{
		Getter g = new Getter();
		GetterItem getter = new GetterItem();
		String encodedUrl;
		try
		{
			// The target is URL-encoded before it goes into the query string, so its own ? and &
			// characters stay inside the one parameter; if the encoding throws, the raw URL is
			// used.
			encodedUrl = URLEncoder.encode(url, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			encodedUrl = url;
		}
		getter.url = tinyUrl.replace("$Url", encodedUrl);
		getter.listener = listener;
		getter.needsCookie = false;
		getter.needsCrypt = false;

		getter.setParser(new APIManagerResponseParser()
		{

			@Override
			public void responseReceived(GetterItem getter)
			{
				// Passes the raw body, or the error JSON, to the String overload; the JSONObject
				// overload is not called on this path.
				getter.listener.responseReceived(getter.response);

			}
		});

		g.execute(getter);

	}

	private interface APIManagerResponseParser
	{

		public void responseReceived(GetterItem getter);

	}

	public String getRequest(String urlString)
	{
        return  urlString;

	}

	public String getId()
	{
        return  Settings.System.getString(UniversalGetter.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}


	public String getCookie()
	{
        return null;
	}

	private String parseUrl(String url)
	{

		return url;
	}

	private final class GetterItem
	{
		public String url;
		public String response;
		public APIManagerResponseListener listener;
		private APIManagerResponseParser parser;
		private boolean needsCookie = true;
		private boolean needsCrypt = true;

		public APIManagerResponseParser getParser()
		{
			return parser;
		}

		public void setParser(APIManagerResponseParser parser)
		{
			// A null parser is ignored, leaving the earlier one in place.
			if (parser != null)
				this.parser = parser;
		}

	}

	private class Getter extends AsyncTask<GetterItem, String, GetterItem>
	{

		@Override
		protected GetterItem doInBackground(GetterItem... getterItem)
		{

			String finalUrl = getterItem[0].url;
			if (getterItem[0].needsCrypt)
				finalUrl = getRequest(finalUrl);
			StringBuffer htmlCode = new StringBuffer();
			BufferedReader in = null;
			try
			{
				URL url = new URL(finalUrl);
				URLConnection conn = url.openConnection();
				if (getterItem[0].needsCookie)
				{
					getCookie(conn);
				}
				in = new BufferedReader(
						new InputStreamReader(conn.getInputStream()), 8192);
				String inputLine;

				// Lines are joined without separators, so the newlines in the body are dropped.
				while ((inputLine = in.readLine()) != null)
					htmlCode.append(inputLine);

				in.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				htmlCode = new StringBuffer(errorJsonString.replace("$Error$",
						String.valueOf(e.getMessage())));

			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (IOException e)
				{
				}
			}

			getterItem[0].response = htmlCode.toString();
			return getterItem[0];
		}

		// Walks the response headers until both key and value run out; nothing is kept.
		private void getCookie(URLConnection conn)
		{
			for (int i = 0; ; i++)
			{
				String headerName = conn.getHeaderFieldKey(i);
				String headerValue = conn.getHeaderField(i);
				if (headerName == null && headerValue == null)
					return;
			}
		}

		@Override
		protected void onPostExecute(final GetterItem getterItem)
		{
			// Nothing is delivered unless both listener and parser are set; the callback then runs
			// on a new thread rather than the main thread, so listener code runs off the UI
			// thread.
			if (getterItem.listener != null && getterItem.parser != null)
			{
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						getterItem.parser.responseReceived(getterItem);
					}
				}).start();

			}
		}

	}

	public static APIManager getInstance()
	{
		if (instance == null)
		{
			instance = new APIManager();
		}
		return instance;
	}

}
