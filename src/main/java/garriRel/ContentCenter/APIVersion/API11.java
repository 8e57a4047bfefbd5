/*
 * Downloads the bytes of a content request and records the cookies sent in a connection's
 * Set-Cookie headers. Both public entry points start an AsyncTask and block on get(), so callers
 * receive the result synchronously. Downloader builds the final URL, attaches cookies, checks the
 * MIME type and reads the stream either into a preallocated array or into a growing array. It
 * reports start, progress and failure through the request's listeners. CookieStorer writes into
 * the store map taken from the shared CookieManager, so parsed cookies become visible to every
 * holder of that map.
 */
package garriRel.ContentCenter.APIVersion;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.CookieManager;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener.FailType;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.APIManager;
import garriRel.Networking.WebkitCookieManagerProxy;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

public class API11 implements APIBase{
	/**
	 * Stays null until setWrongMobileOperators is called. While null or empty, the Content-Length
	 * header is never used and every download takes the unknown-length path.
	 */
	private List<Hashtable<String, String>> wrongMobileOperators = null;
	CookieManager cookieManager =null;
	
	
	/**
	 * Maps host, then cookie name, then a map holding the cookie's name/value pair and its
	 * lowercased attributes. It is the CookieManager's own map, not a copy.
	 */
	Map<String, Map<String, Map<String, String>>> store;
	public API11(){

		cookieManager = ContentCenter.getInstance().getCookieManager();
		store = cookieManager.getCookieStore();
	}
	
	@Override
	public byte[] download(ContentRequest r){
		try {
			return new Downloader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, r).get().result;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public void storeCookies(URLConnection com){
		if(com != null){
			try {
				new CookieStorer().execute(com).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * Wraps the downloaded array so that a null result can come back through AsyncTask.get() and
	 * still be told apart from a filled one.
	 */
	public class ByteArr{
		public byte[] result = null;
	}
	
	class CookieStorer extends AsyncTask<URLConnection, Void, Boolean>{

		@Override
		protected Boolean doInBackground(URLConnection... params) {
			try{
				URLConnection conn = params[0];
				Map<String, Map< String, String >> domainStore; // this is where cookies for a domain are stored
				String domain = conn.getURL().getHost();
				
				if( store.containsKey(domain) ){
					domainStore = store.get(domain);
				}else{
					domainStore = new HashMap<String, Map<String, String>>();
					store.put(domain, domainStore);
				}
				
				
				StringTokenizer st;
				String headerName=null;
				
				// The loop starts at index 1 and stops at the first null key. For
				// HttpURLConnection, index 0 is the status line, whose key is null and would end
				// the loop at once.
				for (int i=1; (headerName = conn.getHeaderFieldKey(i)) != null; i++) 
				{
					if (headerName.equalsIgnoreCase("Set-Cookie")) 
					{
						Map<String, String> cookie = new HashMap<String, String>();
						st = new StringTokenizer( conn.getHeaderField(i), ";" );
		
						// the specification dictates that the first name/value pair
						// in the string is the cookie name and value, so let's handle
						// them as a special case: 
		
						if( st.hasMoreTokens() ){
							String token  = st.nextToken();
							// A first token without '=' makes indexOf return -1, and substring
							// throws. The outer catch then abandons the remaining headers.
							String name = token.substring( 0, token.indexOf('=') );
							String value = token.substring( token.indexOf('=')+1, token.length() );
							
							
							// The empty map is registered before it is filled. This works because
							// the same map object is filled afterwards. A repeated cookie name for
							// the same host replaces the earlier entry.
							domainStore.put( name, cookie );
							cookie.put( name, value );
						}
		
						while( st.hasMoreTokens() ){
							String token  = st.nextToken();
							
							// Only attribute names are lowercased and nothing is trimmed. "id=7;
							// Path=/" stores "id"->"7" and " path"->"/"; a flag such as " HttpOnly"
							// stores " httponly"->"".
							int equals = token.indexOf('=');
							cookie.put( (equals < 0 ? token : token.substring( 0, equals )).toLowerCase(), equals < 0 ? "" : token.substring( equals+1, token.length() ) );
						}
					}
				}
				return true;
			}catch(Exception e){
				e.printStackTrace();
			}
			return true;
		}
		
	}
	
	public class Downloader extends AsyncTask<ContentRequest, Void, ByteArr> {

		@Override
		protected ByteArr doInBackground(ContentRequest... params) {
			ContentRequest r = params[0];
			InputStream input = null;
			URL url;
			BufferedInputStream bis = null;
			byte[] data = null;
			try {
				Develop.log(this.getClass(), "DWN CR: 1");
				String urlString = r.url;
				
				if(r.needsCrypt){
					// The crypt rewrite runs before the preparse handler, so the handler sees the
					// already rewritten URL.
					urlString = APIManager.getInstance().getRequest(urlString);
				}
				
				if(r.preparseHandler != null){
					urlString = r.preparseHandler.preparseUrl(urlString);
				}
				
				Develop.log(this.getClass(), "URL-->"+urlString);
			url = new URL(urlString);
				URLConnection connection = url.openConnection();
				Develop.log(this.getClass(), "DWN OPENED CONNECTION");
				connection.setConnectTimeout(ContentCenter.CONNECTION_TIMEOUT);
				connection.setReadTimeout(ContentCenter.READ_TIMEOUT);


				if(r.downloadStartedListener != null){
					r.downloadStartedListener.onContentRequestStarted(r);
				}
				
				
				
				Develop.log(this.getClass(), "DWN CR: 1/2");
				
				if (r.needsCookie){
					Develop.log(this.getClass(), "DWN CR: c5");
				// Assumes the default CookieHandler is a WebkitCookieManagerProxy. Any other
				// handler throws here and ends up in the generic catch.
				WebkitCookieManagerProxy w = ((WebkitCookieManagerProxy)CookieHandler.getDefault());
	
					if(w.getCookies().size() > 0){
						Develop.log(this.getClass(), "DWN CR: ADD "+w.getCookies().size()+" Cookies to Connection");
						connection.setRequestProperty("Cookie",
						        TextUtils.join("; ", w.getCookies()));
					}
				}
				
				
				
				Develop.log(this.getClass(), "DWN CR: 2");
				
				try{
					connection.connect();
				}catch(Exception e){
					Develop.log(this.getClass(), "DWN EXCEPTION CONNECTED");
					if(r.downloadFailedListener != null){
						r.downloadFailedListener.onContentRequestFailed(r,FailType.IO_EXCEPTION);
					}
					// Returns with a null result without reaching the read code.
					return new ByteArr();
				}
				Develop.log(this.getClass(), "DWN CONNECTED");
	
				String type = null;
				try{
				type = connection.getContentType();
				}catch(Exception e){}
				
				// A missing or unreadable content type passes, because type stays null. Only a
				// non-null type rejected by r.mime fails.
				if (!r.mime.isValid(type) && type != null) {
					if(r.downloadFailedListener != null){
						r.downloadFailedListener.onContentRequestFailed(r,FailType.INVALID_MIME);
					}
					return new ByteArr();
				}
	
				
				
				// download the file
				input = connection.getInputStream();
				int fileLenght = -1;
				
				int total = 0;
				
				
				
				// some mobile operators report an unreliable content length
				boolean withoutLength = false;
				
				if(wrongMobileOperators != null){
					TelephonyManager manager = (TelephonyManager)UniversalGetter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
					String operator = manager.getNetworkOperator();
					
					for(Hashtable<String, String> mccMncValue : wrongMobileOperators){
						// Builds the same MCC+MNC string that getNetworkOperator returns. For
						// example, mcc "262" and mnc "01" give "26201". An entry missing a key
						// contributes the text "null".
						String mccMnc = mccMncValue.get("mcc")+mccMncValue.get("mnc");
						
						if(mccMnc.equals(operator)){
							withoutLength = true;
							break;
						}
					}
				}
				
				// The header length is used only when a non-empty operator list is set and the
				// current operator is not in it. getContentLength returns -1 when the length is
				// unknown, and that value, like 0, leads to the unknown-length branch.
				if(!withoutLength && wrongMobileOperators != null && wrongMobileOperators.size() > 0)
					fileLenght = connection.getContentLength();
				
				// downloading file with known length
				
				bis = new BufferedInputStream(input, ContentCenter.BUFFER_SIZE);
				
				if(r.downloadUpdateProgressListener != null){
					// This first progress call passes count 0 and a length that may be -1.
					r.downloadUpdateProgressListener.onContentRequestUpdateProgress(r, total, 0, fileLenght);
				}
		          
				
				if(fileLenght > 0){
					data = new byte[fileLenght];
					
					int count=0;
					// With a length of 1000 and a stream that ends after 600 bytes, the read stops
					// on -1, total stays 600, and DATA_LENGHT is reported.
					while(total < fileLenght)
		              {
		        	  
		        	  if(r.canceled){
		        		  if(r.downloadFailedListener != null)
		        			  r.downloadFailedListener.onContentRequestFailed(r, FailType.CANCELED);
		        		  // A cancel only leaves the loop. Unless total already equals the length,
		        		  // the check below then also reports DATA_LENGHT after CANCELED.
		        		  break;
		        	  }
		        	  
		        	  count=bis.read(data, total, data.length - total);
		        	  if(count == -1){
		        		  break;
		        	  }
		        	  
		        	total+=count;
	  
		        	if(r.downloadUpdateProgressListener != null){
						r.downloadUpdateProgressListener.onContentRequestUpdateProgress(r, total, count, fileLenght);
					}
					  
		          }
		          bis.close();
		          if (total != fileLenght) {
						if(r.downloadFailedListener != null){
							r.downloadFailedListener.onContentRequestFailed(r,FailType.DATA_LENGHT);
						}
						return new ByteArr();
					}
				}else{
					// downloading file with unknown length
					
					
		             byte[] temp;
		             byte[] tempData = new byte[ContentCenter.BUFFER_SIZE];
		             // Starts as an empty array, so a body of zero bytes returns an empty,
		             // non-null result. Reads of 4 and then 3 bytes grow data from length 0 to 4
		             // and then to 7.
		             data = new byte[0];
		             int count;
		             
		             
		             // total is counted before the cancel check. On cancel the result is null.
		             // Each chunk regrows data by a full copy.
		             while ((count = bis.read(tempData)) >= 0) {
			        	  total+=count;
			        	  if(r.canceled){
			        		  if(r.downloadFailedListener != null)
			        			  r.downloadFailedListener.onContentRequestFailed(r, FailType.CANCELED);
			        		  return new ByteArr();
			        	  }
			        	  
		        		if(r.downloadUpdateProgressListener != null){
							r.downloadUpdateProgressListener.onContentRequestUpdateProgress(r, total, count, fileLenght);
						}
		        		
		        		temp = new byte[data.length + count];
		        		System.arraycopy(data, 0, temp, 0, data.length);
		        		System.arraycopy(tempData, 0, temp, data.length, count);
		        		data = temp;
		        		  tempData = new byte[ContentCenter.BUFFER_SIZE];

		             }
		             
		             
		             bis.close();
				}
				
				
				
			} catch (MalformedURLException e) {
				// Does not return. data is still null at this point, so the code below also
				// produces a null result.
				if(r.downloadFailedListener != null){
					r.downloadFailedListener.onContentRequestFailed(r,FailType.MALFORMED_URL);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Develop.log(this.getClass(), "CR: Error 2 --> "+e.getMessage());
				if(r.downloadFailedListener != null){
					r.downloadFailedListener.onContentRequestFailed(r,FailType.IO_EXCEPTION);
				}
				return new ByteArr();
			} catch(Exception e){
				e.printStackTrace();
				if(r.downloadFailedListener != null){
					r.downloadFailedListener.onContentRequestFailed(r,FailType.INVALID_MIME);
				}
				return new ByteArr();
			} finally {
				try {
					if (input != null)
						input.close();
					if (bis != null)
						bis.close();
				} catch (IOException e) {
				}
			}
			// A caught exception returns a null result above.
			ByteArr r2 = new ByteArr();
			r2.result = data;
			return r2;
		}
	
	}
	
	
	@Override
	public void setWrongMobileOperators(List<Hashtable<String, String>> wrongMobileOperators){
		// Keeps the caller's list by reference. Each entry is read by its "mcc" and "mnc" keys
		// during later downloads.
		this.wrongMobileOperators = wrongMobileOperators;
	}
}
