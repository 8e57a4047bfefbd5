package garriRel.ContentCenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import garriRel.ContentCenter.APIVersion.API10;
import garriRel.ContentCenter.APIVersion.API11;
import garriRel.ContentCenter.APIVersion.APIBase;
import garriRel.ContentCenter.APIVersion.AndroidVersion;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.Listeners.ContentRequestPDFCallback;
import garriRel.ContentCenter.Listeners.ContentRequestTextCallback;
import garriRel.ContentCenter.Listeners.ContentRequestXMLCallback;
import garriRel.Helper.Develop;
import garriRel.Networking.APIManager;
import garriRel.Networking.NetworkChecker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ContentCenter extends CacheManager {
	
	/**
     * Buffer size of 8 KB.
     */
    public static final int BUFFER_SIZE = 8192;

    /**
     * Timeout in ms for connections.
     */
    public static final int CONNECTION_TIMEOUT = 10*1000;

    /**
     * Timeout in ms for reading data.
     */
    public static final int READ_TIMEOUT = 30*1000;
	
	private static ContentCenter instance = null;
	
	private static final int MAXIMUM_SIMULTANEUS_DOWNLOADS = 2;
	
	// Stuff to track down if app is called to shut down and all threads need to close, not just the active one.
	private boolean shuttingDown = false;
	
	// Queue of pending requests, synchronized so it is safe to use from multiple threads.
	private final List<ContentRequest> queue = Collections.synchronizedList(new ArrayList<ContentRequest>());
	
	/* A cookie manager, for internal and external use */
	private CookieManager cookieManager = new CookieManager();
	
	public CookieManager getCookieManager() {
		return this.cookieManager;
	}
	
	// Threads at work.
	private static Thread[] workers = new Thread[MAXIMUM_SIMULTANEUS_DOWNLOADS];
	
	private ContentCenter(){
		for(int i = 0; i < MAXIMUM_SIMULTANEUS_DOWNLOADS; i++){
			workers[i] = new Thread(new QueueRunner(i));
			workers[i].start();
		}
		
		listWorker.setPriority(Thread.NORM_PRIORITY);
		listWorker.start();
	}
	
	/**
	 * Returns the single instance. On first use it is created and then
	 * the download functions for the running Android version are chosen.
	 */
	public static ContentCenter getInstance(){
		if(instance == null){
			instance = new ContentCenter();
			instance.postInit();
		}
		return instance;
	}
	
	/**
	 * Passes a list of Operator Maps used to process wrong responses from 
	 * some mobile operators.
	 */
	public void setWrongMobileOperators(List<Hashtable<String, String>> wrongMobileOperators){
		this.downloadFunctions.setWrongMobileOperators(wrongMobileOperators);
	}
	
	private void postInit(){
		this.downloadFunctions = AndroidVersion.lessThan3x ? new API10() : new API11();
	}

	private Stack<ContentRequestList> requestListList = new Stack<ContentRequestList>();
	private RequestListRunner listRunner = new RequestListRunner(1);
	private Thread listWorker = new Thread(listRunner);

	public APIBase downloadFunctions = null;
	
	public boolean hasListWithTag(Object tag){
		return this.requestListList.contains(new ContentRequestList(tag));
	}
	
	public ContentRequestList getRequestList(ContentRequestList requestList){
		int index = this.requestListList.indexOf(requestList);
		return index  < 0 ? null : this.requestListList.get(index);
	}
	
	public void removeRequestList(ContentRequestList requestList){
		int index = this.requestListList.indexOf(requestList);
		if(index >= 0){
			this.requestListList.remove(index);
		}
	}

	/**
	 * Creates a new Content Request.
	 * @param newRequest ContentRequest: Content Request Description object.
	 * @return Internal or Remote: Object requested.
	 */
	public Object newRequest(ContentRequest newRequest){
		if(newRequest == null) return null;
		
		Object cached = null; 
		
		/* Before doing anything else, check the RAM cache, if enabled.*/
		if(newRequest.cache != ContentRequest.CacheStates.NOCACHE){
			cached = this.get(newRequest);
			if(cached != null) return cached;
		}
		
		/* If needed, check the local storage */
		if(!newRequest.redownloadIfConnected || !NetworkChecker.getInstance().isConnected()){
			if(!newRequest.justDownload){
				cached = this.load(newRequest);
				if(cached != null){
					this.push(newRequest, cached, newRequest.cache);
					return cached;
				}
			}
		}
		
		/* Nothing stored. Either download immediately, or add it to the queue 
		 * to be processed by the worker threads */
		if(newRequest.syncRequest){
			return this.processRequest(newRequest);
		}else{
			this.queue.add(newRequest);
			this.wakeThreads();
		}
		
		return null;
	}
	
	private synchronized void wakeThreads(){
		this.notify();
	}
	
	private synchronized void waitForNotify(){
		try {
			// Checked under the lock that wakeThreads takes, so a request queued since the
			// worker's check is not missed.
			if(queue.isEmpty()) this.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	private void shutDown(){
		this.shuttingDown = true;
	}
	
	/**
	 * Adds a list of requests to be processed by the list worker.
	 */
	public void processRequestList(ContentRequestList newList){
		this.requestListList.add(newList);
		this.listRunner.wakeThread();
	}
	
	private class QueueRunner implements Runnable{
		
		private int threadID = -1;
		public QueueRunner(int identifier) {
			this.threadID = identifier;
		}
		
		@Override
		public void run() {
		
			Looper.prepare();
			
			while(!shuttingDown){
				/* Idle Threads are just sleeping or waiting, but not using resources */
				if(queue.size() > 0){
					//We have work. Let's make sure the request was not removed meanwhile...
					ContentRequest request = null;
					try{
						request = queue.remove(0);
					}catch(Exception e){
						/* If we know the request was in and an exception happened, it means it was being 
						    worked upon by other thread */
						continue;
					}
					
					/* Let's Download and get the resulting bitmap or the string */
					byte[] downloadedContent = download(request);
					if(downloadedContent != null){
						
						/* Store the downloaded content and get the resulting file specs */
						FilesystemManager.FileSpecs savedSpecs = manageRWOperation(downloadedContent, request);
						
						if(!savedSpecs.succeeded){
							if(request.downloadFailedListener != null){
								request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.ON_SAVE);
							}
							continue;
						}

						/* If request has a download success listener, call it now */
						if(request.downloadSuccessListener != null){
							request.downloadSuccessListener.onContentRequestSuccessListener(request, savedSpecs);
						}
						
							/* Based on the mime type of the result, parse the results accordingly. */
							switch(request.mime){
								case PNG:
								case JPEG:
								case BITMAP:
								case IMAGE:
									BitmapFactory.Options bfOptions=new BitmapFactory.Options();
									bfOptions.inDither=false;                     //Disable Dithering mode
								    bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
								    bfOptions.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
								    bfOptions.inTempStorage=new byte[BUFFER_SIZE * 4];
									
								    Bitmap downloadedBitmap = BitmapFactory.decodeByteArray(downloadedContent, 0, downloadedContent.length, bfOptions);
									push(request, downloadedBitmap, request.cache); // directly cache bitmap
									
									if(request.downloadCallback != null){
										((ContentRequestImageCallback) request.downloadCallback).onDownloadFinished(downloadedBitmap, request);
									}
									
									break;
								case PDF:
									if( request.downloadCallback != null ){
				    					((ContentRequestPDFCallback) request.downloadCallback).onDownloadFinished(new File(savedSpecs.fileUrl), request);
				    				}
									break;
								case JSON:
									// Charset: decode as UTF-8, falling back to the platform default
									String jsonString = null;
									try{
										jsonString = new String(downloadedContent, "UTF-8");
									}catch(UnsupportedEncodingException e){
										jsonString = new String(downloadedContent);
									}
									
									ContentRequestJSONCallback.JSONWrapper wrapped = new ContentRequestJSONCallback.JSONWrapper(jsonString);
									
									if(wrapped.allOk()){
										// Cache it if allowed to
										push(request, wrapped, request.cache);
										
										if(request.downloadCallback != null){
											((ContentRequestJSONCallback) request.downloadCallback).onDownloadFinished(wrapped, request);	
										}
									}else{

										if(request.downloadCallback != null){
											((ContentRequestJSONCallback) request.downloadCallback).onDownloadFinishedButFailedParsing(jsonString, request);						
										}
									}									
									
									break;
								case HTML:
								case TEXT:
									String downloadedText = new String(downloadedContent);
									push(request, downloadedText, request.cache); // directly cache text
									if( request.downloadCallback != null ){
				    					((ContentRequestTextCallback) request.downloadCallback).onDownloadFinished(downloadedText);
				    				}
									break;
								case XML:
									DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
									try{
										DocumentBuilder db = dbf.newDocumentBuilder();
										if(downloadedContent != null && downloadedContent.length > 0){
											Log.d("CONTENT-->", new String(downloadedContent));
											Document doc = db.parse(new ByteArrayInputStream(downloadedContent));
											push(request, doc, request.cache); // directly cache document
											
											if( request.downloadCallback != null ){
						    					((ContentRequestXMLCallback) request.downloadCallback).onDownloadFinished(doc);
						    				}
										}
									} catch (ParserConfigurationException e) {
									    e.printStackTrace();
									    if( request.downloadCallback != null ){
					    					((ContentRequestXMLCallback) request.downloadCallback).onDownloadFinishedButFailedParsing(new String(downloadedContent));
					    				}
					    				continue;								
									} catch (SAXException e) {
									    e.printStackTrace();
									    if( request.downloadCallback != null ){
					    					((ContentRequestXMLCallback) request.downloadCallback).onDownloadFinishedButFailedParsing(new String(downloadedContent));
					    				}
										continue;								
									} catch (IOException e) {
									    e.printStackTrace();
									    if( request.downloadCallback != null ){
					    					((ContentRequestXMLCallback) request.downloadCallback).onDownloadFinishedButFailedParsing(new String(downloadedContent));
					    				}
										continue;								
									}	
									break;
								default:
									//Cache it as a byte array, whatever the contents might be
									push(request, downloadedContent, request.cache);
									break;
							}
						downloadedContent = null;
					}
				}else{
					/* Sleep if no work to do */
					waitForNotify();
				}
			}
		}

	}

	private Object processRequest(ContentRequest request) {
		
		/* Let's Download and get the resulting bitmap or the string */
		byte[] downloadedContent = download(request);
		if(downloadedContent == null) return null;
			
		/* Store the downloaded content and get the resulting file specs */
		FilesystemManager.FileSpecs savedSpecs = manageRWOperation(downloadedContent, request);
		
		if(!savedSpecs.succeeded){
			if(request.downloadFailedListener != null){
				request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.ON_SAVE);
			}
			return null;
		}
		
		/* If request has a download success listener, call it now */
		if(request.downloadSuccessListener != null){
			request.downloadSuccessListener.onContentRequestSuccessListener(request, savedSpecs);
		}
		
		if(request.justDownload){
			downloadedContent = null;
			return null;
		}
		/* Based on the mime type of the result, parse the results accordingly. */
		switch(request.mime){
		case PNG:
		case JPEG:
		case BITMAP:
		case IMAGE:
			BitmapFactory.Options bfOptions=new BitmapFactory.Options();
			bfOptions.inDither=false;                     //Disable Dithering mode
		    bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
		    bfOptions.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
		    bfOptions.inTempStorage=new byte[BUFFER_SIZE * 4];
			
		    Bitmap downloadedBitmap = BitmapFactory.decodeByteArray(downloadedContent, 0, downloadedContent.length, bfOptions);
			return downloadedBitmap;
		case PDF:
			return new File(savedSpecs.fileUrl);
			
		case JSON:
			// Charset: decode as UTF-8, falling back to the platform default
			String jsonString = null;
			try{
				jsonString = new String(downloadedContent, "UTF-8");
			}catch(UnsupportedEncodingException e){
				jsonString = new String(downloadedContent);
			}
			
			return new ContentRequestJSONCallback.JSONWrapper(jsonString);
			 						
		case TEXT:
		case HTML:
		    return new String(downloadedContent);
		case XML:
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			try{
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new ByteArrayInputStream(downloadedContent));
				return doc;
			}
			catch (ParserConfigurationException e){
				e.printStackTrace();
				return new String(downloadedContent);
			}
			catch (SAXException e){
				e.printStackTrace();
				return new String(downloadedContent);
			}
			catch (IOException e){
				e.printStackTrace();
				return new String(downloadedContent);
			}											
		default:
			//Cache it as a byte array, whatever the contents might be
			return downloadedContent;
		}
	}
	
	public class ByteArr {
		public byte[] result = null;
	}
	
	public class Downloader extends AsyncTask<ContentRequest, Void, ByteArr> {

	     @Override
	     protected ByteArr doInBackground(ContentRequest... requests) {
	    	 
 			InputStream urlStream = null;
 			BufferedInputStream bis = null;
 			
 			ContentRequest myRequest = requests[0];
 			String myURL = myRequest.url;
 			
 			if(myRequest.needsCrypt){
 				myURL = APIManager.getInstance().getRequest(myURL);
 			}
 			
 			// If needed, prepare URL
 			if( myRequest.preparseHandler != null){
 				myURL = myRequest.preparseHandler.preparseUrl(myURL);
 			}
 			
 			byte[] returnedBytes = null;
 			
 			try {
 				URL url = new URL(myURL);

 	            URLConnection urlConnection = url.openConnection();
 	            
 	            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
 	            urlConnection.setReadTimeout(READ_TIMEOUT);
 	            
 	            // Notify started.
 	        	if (myRequest.downloadStartedListener != null) {
 					myRequest.downloadStartedListener.onContentRequestStarted(myRequest);
 				}
 	        	
 	        	
 	            // Apply cookies, if enabled
 	            if(myRequest.needsCookie){
 	            	// Check if there are stored cookies, and if they are expired
 	            	if(cookieManager.checkValidity(urlConnection)){
 	            		cookieManager.setCookies(urlConnection);
 	            	}
 	            	// Store the connection's cookies
 	            	cookieManager.storeCookies(urlConnection);
 	            }
 	            
 	            try{
 	            	urlConnection.connect();
 	            }catch(Exception e){
 	            	// Not essential for flow
 	            }
 	            
 	            String contentType = null;
 	            try{
 	            	contentType = urlConnection.getContentType();
 	            }catch(Exception e){
 	            	// Not essential for flow, content type stays null
 	            }
 	            // Start checking mime type
 	            
				if ( !myRequest.mime.isValid( contentType ) && contentType != null ){
					if(myRequest.downloadFailedListener != null) myRequest.downloadFailedListener.onContentRequestFailed(myRequest, ContentRequestFailedListener.FailType.INVALID_MIME);
					return new ByteArr();
				}
 	            
 	            urlStream = urlConnection.getInputStream();
 				// Use a BufferedInputStream for better read performance
 				int current = 0;
 				int dataRead = 0;
 				
 				int fileLength = urlConnection.getContentLength();
 				
 	            bis = new BufferedInputStream(urlStream, BUFFER_SIZE);
 	            
 	           if (myRequest.downloadUpdateProgressListener != null) {
					myRequest.downloadUpdateProgressListener.onContentRequestUpdateProgress(myRequest, dataRead, current, fileLength);
				}
				
				if(fileLength > 0){
					byte[] buffer = new byte[fileLength];
					
	 				while (dataRead < fileLength){
	 					
	 					current = bis.read(buffer, dataRead, buffer.length - dataRead);
						if (current == -1) {
						    break;
						}
				    	
					    dataRead += current;
					    if (myRequest.downloadUpdateProgressListener != null) {
							myRequest.downloadUpdateProgressListener.onContentRequestUpdateProgress(myRequest, dataRead, current, fileLength);
						}
				     }	 					
	 				bis.close();						
					
					// Check if a dropped connection does not limit the bytes downloaded to the Content Length
					if(dataRead != fileLength){
	 					if(myRequest.downloadFailedListener != null) myRequest.downloadFailedListener.onContentRequestFailed(myRequest, ContentRequestFailedListener.FailType.DATA_LENGHT);
	 					return new ByteArr();
					}else{
						returnedBytes = buffer;
					}
 				}else{
 					/* 
 					 * If the request didn't contain content length, or it was malformed,
 					 * let's load it dynamically (slower)
 					 */
 					
 					// Zeroing the buffer
 					byte[] buffer = new byte[0];
 					
	 			    // Defining a buffer to read the data every time, to append it to the main buffer.
	 			    byte[] baf = new byte[BUFFER_SIZE];
 					
 				    while ((current = bis.read(baf)) >= 0) {
 				        dataRead += current;
 				        
 				        if (myRequest.downloadUpdateProgressListener != null) {
							myRequest.downloadUpdateProgressListener.onContentRequestUpdateProgress(myRequest, dataRead, current, fileLength);
						}
 				        
 				        // Expand the main buffer and append the bytes just read
 				        byte[] temp = new byte[buffer.length + current];
 				        System.arraycopy(buffer, 0, temp, 0, buffer.length);
 				        System.arraycopy(baf, 0, temp, buffer.length, current);
 				        buffer = temp;
 				        baf = new byte[BUFFER_SIZE];
 				    }
 				    
 				    // Reading finished, close the stream. No more data is available.
 				    bis.close();
 				    
 				    returnedBytes = buffer;
				}
 				
 			} catch (MalformedURLException e) {
 				// If URL is malformed, unrecoverable error, drop.
 				if(myRequest.downloadFailedListener != null){
	    			myRequest.downloadFailedListener.onContentRequestFailed(myRequest, ContentRequestFailedListener.FailType.MALFORMED_URL);
				}
 			} catch (IOException e) {
 				// Maybe recoverable internet error.
 				e.printStackTrace();
 				Develop.log(getClass(), "CR: Error 21 -> " + e.getMessage() );
 				if(myRequest.downloadFailedListener != null){
	    			myRequest.downloadFailedListener.onContentRequestFailed(myRequest, ContentRequestFailedListener.FailType.IO_EXCEPTION);
				}
 			} finally{
 				try {
 					if(urlStream != null){
 						urlStream.close();
 					}
 					if(bis != null){
 						bis.close();
 					}
				} catch (IOException e) {
					// Not important for flow control
				}
 			}
 			
 			ByteArr arr = new ByteArr();
 			arr.result = returnedBytes; 
 			
	         return arr;
	     }
	 }

	
	private byte[] download(ContentRequest request) {
		return this.downloadFunctions.download(request);
	}
	
	private class RequestListRunner implements Runnable{
		
		private int threadID = -1;
		public RequestListRunner(int identifier) {
			this.threadID = identifier;
		}
		
		public String toString() {
			return this.getClass() + " ID[" + this.threadID + "]";
		}
		
		private synchronized void wakeThread(){
			this.notifyAll();
		}
		
		private synchronized void waitForNotify(){
			try {
				if(requestListList.isEmpty()) this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			
			while(!shuttingDown){
				// Check there are request lists to process
				if(requestListList.size() > 0){
					
					ContentRequestList thisList = requestListList.peek();
					
					ContentRequest request = thisList.getNext();
					
					// The list is empty
					if(request == null){
						// Remove from active loop and continue
						requestListList.remove(thisList);
						continue;
					}
					
					/* Check the local storage first */
					Object cached = load(request);
					
					// in case request have some stored object
					if(cached != null){
						
						/* Based on the mime type of the result, parse the results accordingly. */
						switch(request.mime){
							case PDF:
								if( request.downloadCallback != null ){
				    				((ContentRequestPDFCallback) request.downloadCallback).onDownloadFinished((File) cached, request);
				    			}
								break;
							case JSON:
								ContentRequestJSONCallback.JSONWrapper wrapped = (ContentRequestJSONCallback.JSONWrapper) cached;
								if(wrapped.allOk()){
									if(request.downloadCallback != null){
										((ContentRequestJSONCallback) request.downloadCallback).onDownloadFinished(wrapped, request);	
									}
								}else{
									if(request.downloadCallback != null){
										((ContentRequestJSONCallback) request.downloadCallback).onDownloadFinishedButFailedParsing(wrapped.getText(), request);						
									}
								}			
								break;
							case PNG:
							case JPEG:
							case BITMAP:
							case IMAGE:
								if( request.downloadCallback != null ){
				    				((ContentRequestImageCallback) request.downloadCallback).onDownloadFinished((Bitmap) cached, request);
				    			}
								break;
							case HTML:
							case TEXT:
								if( request.downloadCallback != null ){
				    				((ContentRequestTextCallback) request.downloadCallback).onDownloadFinished((String) cached);
				    			}
								break;
							case XML:
								// Saved XML loads as text, and is parsed as a download is.
								Document document = null;
								try{
									document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(((String) cached).getBytes()));
								} catch (Exception e) {
									e.printStackTrace();
								}
								if( request.downloadCallback != null ){
									if(document != null) ((ContentRequestXMLCallback) request.downloadCallback).onDownloadFinished(document);
									else ((ContentRequestXMLCallback) request.downloadCallback).onDownloadFinishedButFailedParsing((String) cached);
				    			}
								break;
						}
						continue;
					}
					
					// If not, start downloading. Let's Download and get the resulting bitmap or the string 
					byte[] downloadedContent = download(request);
					if(downloadedContent != null){
						
						/* Store the downloaded content and get the resulting file specs */
						FilesystemManager.FileSpecs savedSpecs = manageRWOperation(downloadedContent, request);
						
						if(!savedSpecs.succeeded){
							if(request.downloadFailedListener != null){
								request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.ON_SAVE);
							}
							continue;
						}

						/* If request has a download success listener, call it now */
						if(request.downloadSuccessListener != null){
							request.downloadSuccessListener.onContentRequestSuccessListener(request, savedSpecs);
						}
						
						/* Based on the mime type of the result, parse the results accordingly. */
						switch(request.mime){
							case PNG:
							case JPEG:
							case BITMAP:
							case IMAGE:
								BitmapFactory.Options bfOptions=new BitmapFactory.Options();
							    bfOptions.inDither=false;                     //Disable Dithering mode
							    bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
							    bfOptions.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
							    bfOptions.inTempStorage=new byte[BUFFER_SIZE * 4];
							    
							    Bitmap downloadedBitmap = BitmapFactory.decodeByteArray(downloadedContent, 0, downloadedContent.length, bfOptions);
								push(request, downloadedBitmap, request.cache); // directly cache bitmap
								
								if(request.downloadCallback != null){
									((ContentRequestImageCallback) request.downloadCallback).onDownloadFinished(downloadedBitmap, request);
								}
								
								break;
							case PDF:
								if( request.downloadCallback != null ){
				    				((ContentRequestPDFCallback) request.downloadCallback).onDownloadFinished(new File(savedSpecs.fileUrl), request);
				    			}
								break;
							case JSON:
								// Charset: decode as UTF-8, falling back to the platform default
								String jsonString = null;
								try{
									jsonString = new String(downloadedContent, "UTF-8");
								}catch(UnsupportedEncodingException e){
									jsonString = new String(downloadedContent);
								}
								
								ContentRequestJSONCallback.JSONWrapper wrapped = new ContentRequestJSONCallback.JSONWrapper(jsonString);
								
								if(wrapped.allOk()){
									// Cache it if allowed to
									push(request, wrapped, request.cache);
									
									if(request.downloadCallback != null){
										((ContentRequestJSONCallback) request.downloadCallback).onDownloadFinished(wrapped, request);	
									}
							
								}else{
							
									if(request.downloadCallback != null){
										((ContentRequestJSONCallback) request.downloadCallback).onDownloadFinishedButFailedParsing(jsonString, request);						
									}
								}									
								break;
							case HTML:
							case TEXT:
								String downloadedText = new String(downloadedContent);
								push(request, downloadedText, request.cache); // directly cache text
								if( request.downloadCallback != null ){
			    					((ContentRequestTextCallback) request.downloadCallback).onDownloadFinished(downloadedText);
			    				}
								break;
							case XML:
								DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	
								try{
									DocumentBuilder db = factory.newDocumentBuilder();
									Document doc = db.parse(new ByteArrayInputStream(downloadedContent));
									push(request, doc, request.cache); // directly cache document
								
									if( request.downloadCallback != null ){
				    					((ContentRequestXMLCallback) request.downloadCallback).onDownloadFinished(doc);
				    				}
								} catch (ParserConfigurationException e) {
								    e.printStackTrace();
								    if(request.downloadCallback != null){
				    					String xmlString = new String(downloadedContent);
				    					((ContentRequestXMLCallback) request.downloadCallback).onDownloadFinishedButFailedParsing(xmlString);
				    				}
								} catch (SAXException e) {
								    e.printStackTrace();
								    if(request.downloadCallback != null){
				    					String xmlString = new String(downloadedContent);
				    					((ContentRequestXMLCallback) request.downloadCallback).onDownloadFinishedButFailedParsing(xmlString);
				    				}
								} catch (IOException e) {
								    e.printStackTrace();
								    if(request.downloadCallback != null){
				    					String xmlString = new String(downloadedContent);
				    					((ContentRequestXMLCallback) request.downloadCallback).onDownloadFinishedButFailedParsing(xmlString);
				    				}
								}						
								break;
							default:
								//Cache it as a byte array, whatever the contents might be
								push(request, downloadedContent, request.cache);
								break;
						}
					}
					downloadedContent = null;
				}else{
					/* Sleep if no work to do */
					waitForNotify();
				}
			}
		}

	}
}
