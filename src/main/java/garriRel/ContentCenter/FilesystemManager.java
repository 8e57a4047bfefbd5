package garriRel.ContentCenter;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.Database.DatabaseCenter;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.MD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Save file to system.
 * All references to files are managed and saved.
 * Keeps a little cache of paths to speed up searches.
 */
public class FilesystemManager
{
	private static final String FILES_DIRECTORY = "CCF";
	private static final String TMP_DIRECTORY = "tmp";

	private static FilesystemManager instance = null;

	private static String absoluteFileDirectory = null;
	private final Map<ContentRequest, String> fileLocationCache = Collections.synchronizedMap(new HashMap<ContentRequest, String>());
	private final DatabaseCenter databaseInstance;
	private Class drawableClass = null;

	protected FilesystemManager()
	{
		super();
		databaseInstance = DatabaseCenter.getInstance();
		// Assigned before init runs, so getInstance already returns this object during
		// construction.
		FilesystemManager.instance = this;
		absoluteFileDirectory = fixPath(UniversalGetter.getContext().getFilesDir().getAbsolutePath());
		// At process exit this hook deletes the tmp directory. SAVE_IN_TMP files go with it, but
		// their cache and database records stay.
		Runtime.getRuntime().addShutdownHook(new Thread(finalizer, "FilesystemManager.Finalizer"));
		init(); 
	}

	/**
	 * Lazy-evaluate singleton implementation.
	 * @return FilesystemManager instance
	 */
	public static FilesystemManager getInstance()
	{
		if (FilesystemManager.instance == null)
		{
			ContentCenter.getInstance(); // Creating the content center sets up this instance
		}
		return FilesystemManager.instance;
	}

	/**
	 * @param drawableClass class whose public fields hold the local drawable resource ids
	 */
	public void setLocalDrawableClass(Class drawableClass) 
	{
		this.drawableClass = drawableClass;
	}

	/**
	 * Load all the saved file locations from the database into the cache
	 */
	private void init() 
	{
		Cursor cursor = databaseInstance.retrieveFilesLocations();
		int remoteUrlColumnIndex = cursor.getColumnIndex(DatabaseCenter.Files.FIL_RemoteUrl + ""); 
		int localPathColumnIndex = cursor.getColumnIndex(DatabaseCenter.Files.FIL_LocalPath + "");
		int mimeColumnIndex = cursor.getColumnIndex(DatabaseCenter.Files.FIL_MIME + "");
		while (cursor.moveToNext())
		{
			String remoteUrl = cursor.getString(remoteUrlColumnIndex);
			String localPath = cursor.getString(localPathColumnIndex);
			// The stored MIME text must be the exact name of a MIME constant; any other value
			// makes valueOf throw and stops loading the cache.
			MIME mime = MIME.valueOf(cursor.getString(mimeColumnIndex));
			ContentRequest request = new ContentRequest();
			request.url = remoteUrl;
			request.mime = mime;
			// Keys carry only url and mime; the other request fields stay at their defaults.
			fileLocationCache.put(request, localPath);
		}
		cursor.close();
	}

	/**
	 * @param newRequest request whose saved file is removed from disk and from the records
	 */
	public void deleteFromDisk(ContentRequest newRequest) 
	{
		if (fileLocationCache.containsKey(newRequest))
		{
			String fileUrl = fileLocationCache.remove(newRequest);
			File newFile = new File(fileUrl);
			if (newFile.exists())
			{
				newFile.delete();
			}
			databaseInstance.removeLocalFilePath(newRequest);
		}
	}

	/**
	 * This is a simple method that retrieves a file from the system.
	 * No download of content is managed here.
	 * @param request
	 * @return the loaded content, or null if it is not available
	 */
	protected Object load(ContentRequest request)
	{
		Object result = null;
		// Local requests come from assets or the drawable class. Any other local mime returns null
		// at once. DRAWABLE failures fall through to the saved-file lookup.
		if (request.isLocal())
		{
			switch (request.mime)
			{
			case TYPEFACE:
				return Typeface.createFromAsset(UniversalGetter.getContext().getAssets(), request.filteredUrl());
			case DRAWABLE:	
				try
				{
					// The field named by filteredUrl must be public and hold an Integer id. With
					// no drawable class set, the exception is caught and the saved files are
					// tried.
					Field field = drawableClass.getField(request.filteredUrl());
					int resourceId = (Integer)field.get(null);
					return BitmapFactory.decodeResource(UniversalGetter.getContext().getResources(), resourceId);
				}
				catch (Exception e)
				{// Fall back to the saved files.
				}
				break;
			default:
				return null;
			}
		}
		if (fileLocationCache.containsKey(request))
		{
			String localPath = fileLocationCache.get(request);
			File fileRequested = new File(localPath);
			// An unreadable path returns null but keeps its record. A directory or missing path
			// has its record dropped from cache and database.
			if (fileRequested.exists() && !fileRequested.canRead()) return null;
			if (fileRequested.isDirectory() || !fileRequested.exists())
			{
				fileLocationCache.remove(request);
				databaseInstance.removeLocalFilePath(request);
				return null;
			}
			switch (request.mime)
			{
			case JPEG:
			case PNG:
			case BITMAP:
			case IMAGE:
				result = BitmapFactory.decodeFile(localPath);
				break;
			case TEXT:
			case HTML:
			case XML:
				String stream = new String();
				try
				{
					BufferedReader reader = new BufferedReader(new FileReader(localPath) , ContentCenter.BUFFER_SIZE);
					char[] buffer = new char[ContentCenter.BUFFER_SIZE];
					int read;
					// Read in blocks rather than lines, so the text keeps its line breaks. The
					// JSON text below is read the same way.
					while ((read = reader.read(buffer)) != -1)
					{
						stream += new String(buffer, 0, read);
					}
					reader.close();
					result = stream;
				} catch (IOException e)
				{
				}
				break;
			case JSON:
				String jsonString = new String();
				try
				{
					BufferedReader bufferedReader = new BufferedReader(new FileReader(localPath) , ContentCenter.BUFFER_SIZE);
					char[] buffer = new char[ContentCenter.BUFFER_SIZE];
					int read;
					while ((read = bufferedReader.read(buffer)) != -1)
					{
						jsonString += new String(buffer, 0, read);
					}
					bufferedReader.close();
					result = new ContentRequestJSONCallback.JSONWrapper(jsonString);
				} catch (IOException e)
				{
				}
				break;
			case PDF:
				result = new File(localPath);
				break;
			default:
				File file = new File(localPath);
				try
				{
					FileInputStream is = new FileInputStream(file);
					byte[] bytes = new byte[(int) file.length()];
					is.read(bytes);
					is.close();
					result = bytes;
				}
				catch (FileNotFoundException e)
				{
				}
				catch (IOException e)
				{
				}
				break;
			}
		}
		return result;
	}

	private boolean deleteDir(File dir)
	{
		// Depth-first; returns false at the first entry that cannot be deleted, leaving the rest
		// in place.
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Remove any previous references to a different file for this specific request on the filesystem.
	 * @param request
	 * @param specs
	 */
	private void saveNewRecord(ContentRequest request, FileSpecs specs)
	{
		// A failed write leaves the previous record and file untouched. On success the old file is
		// deleted before the new path is recorded.
		if (specs.succeeded)
		{
			String oldFile = fileLocationCache.get(request);
			if (oldFile != null)
			{
				File file = new File(oldFile);
				file.delete();
			}
			fileLocationCache.put(request, specs.fileUrl);
			databaseInstance.setLocalFilePath(request, specs.fileUrl);
		}
	}
	
	/**
	 * The saving is done on private folders, because the content should not be disposed on public storage areas.
	 * @param data
	 * @param request
	 * @return FileSpecs
	 */
	public FileSpecs manageRWOperation(byte[] data, ContentRequest request)
	{
		FileSpecs specs;
		// Nothing is written, and the specs report success with a null fileUrl.
		if (request.save == ContentRequest.FileSystemStates.DONT_SAVE)
		{
			specs = new FileSpecs(true);
		}
		else
		{
			String absoluteFileName = absoluteFileDirectory;
			if (request.save == ContentRequest.FileSystemStates.SAVE_IN_TMP)
			{
				absoluteFileName += TMP_DIRECTORY;
				absoluteFileName =  fixPath(absoluteFileName);
				new File(absoluteFileName).mkdirs();
			}
			else
			{
				absoluteFileName += FILES_DIRECTORY;
				absoluteFileName =  fixPath(absoluteFileName);
				new File(absoluteFileName).mkdirs();
			}
			// Each save gets a fresh random name, so rewriting a request always makes a new file.
			// saveNewRecord removes the previous one.
			String filenameHash = MD5.MD5(Math.random()+"saltSUPERPASSWORD"+System.currentTimeMillis());
			if (request.mime == MIME.PDF)
			{
				absoluteFileName += filenameHash+".pdf";
			}
			else
			{
				absoluteFileName += filenameHash+".CCF";
			}
			specs = saveToPrivateFolder(data, absoluteFileName);
			saveNewRecord(request, specs);
		}
		return specs;
	}

	/**
	 * Appends a separator in the style the path already uses: "/data/files" becomes
	 * "/data/files/", "C:\x" becomes "C:\x\". A path with neither uses File.separator.
	 */
	private String fixPath(String path)
	{
		if (!path.endsWith("/") && !path.endsWith("\\"))
		{
			if (path.contains("\\"))
			{
				path += "\\";
			}
			else if (path.contains("/"))
			{
				path += "/";
			}
			else
			{
				path += File.separator;
			}
		}
		return path;
	}

	/**
	 * Save file on private folder
	 * @param data
	 * @param absoluteFileName
	 * @return FileSpecs describing the written file
	 */
	private FileSpecs saveToPrivateFolder(byte[] data, String absoluteFileName)
	{
		FileSpecs specs = new FileSpecs();
		// fileUrl is filled even when the write fails.
		specs.fileUrl = absoluteFileName;
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(absoluteFileName);
			fos.write(data);
			fos.flush();
			// succeeded is set before close, so a close that throws still reports success and the
			// record is still written.
			specs.succeeded = true;
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (fos != null) fos.close();
			}
			catch (IOException e)
			{
			}
		}
		return specs;
	}

	private final Runnable finalizer = new Runnable()
	{
		public void run() 
		{
			// Only tmp is cleared; the CCF directory persists across runs.
			String absoluteFileName = absoluteFileDirectory;
			absoluteFileName += TMP_DIRECTORY;
			absoluteFileName =  fixPath(absoluteFileName);
			deleteDir(new File(absoluteFileName));
		}
	};

	/**
	 * This class wraps some information about a file.
	 */
	public class FileSpecs
	{
		public String fileUrl;
		public boolean succeeded;
		public FileSpecs()
		{
			fileUrl = null;
			succeeded = false;
		}
		
		public FileSpecs(boolean succeeded)
		{
			fileUrl = null;
			this.succeeded = succeeded;
		}
	}
}
