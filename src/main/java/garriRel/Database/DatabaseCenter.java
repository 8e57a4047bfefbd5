/*
 * Holds one shared writable SQLite connection and records, in a Files table built from the Files
 * enum, which remote URL and MIME type map to which local path. The first getInstance call runs
 * the constructor, which stores itself in the static instance and opens the database through a
 * DbHelper built by reflection, creating the table and its trigger on first use. Other code then
 * shares this connection through the file methods and the raw query, exec and transaction
 * pass-throughs.
 */
package garriRel.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import garriRel.ContentCenter.ContentRequest;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.RGBColor;

import java.util.Timer;

import org.json.JSONArray;

public class DatabaseCenter
{

	protected static DatabaseCenter instance = null;
	public static final int DB_VERSION = 1;
	private static final String DB_NAME = "VirtualNewspaper.data";
	private final SQLiteDatabase connection;
	private DbHelper databaseHelper;

	/**
	 * Constant names are the column names, init holds each column's definition, and the enum's
	 * simple name, Files, is the table name used in the SQL below.
	 */
	public enum Files implements DbHelperCreator
	{

		FIL_ID("INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL"), FIL_RemoteUrl("CHAR(254) UNIQUE"),
		FIL_LocalPath("CHAR(254) UNIQUE"), FIL_MIME("VARCHAR(50)"), FIL_TMS("DATETIME");

		public String init = "";

		Files(String init)
		{
			this.init = init;
		}

		@Override
		public String getInit()
		{
			return init;
		}

	}

	public static enum ClassesEnum
	{

		STRING(String.class), RGBCOLOR(RGBColor.class), INTEGER(Integer.class), FLOAT(Float.class), DOUBLE
				(Double.class),
		JSONARRAY(JSONArray.class), LONG(Long.class);

		private Class enumClass = null;

		ClassesEnum(Class enumClass)
		{
			this.enumClass = enumClass;
		}

		/**
		 * Takes a fully qualified name: "java.lang.Integer" gives INTEGER, while a name that
		 * cannot be loaded, or a loaded class with no matching constant, gives STRING.
		 */
		public static ClassesEnum getClassEnumFromString(String enumStringClass)
		{
			Class currentSettingClass;
			try
			{
				currentSettingClass = Class.forName(enumStringClass);
			}
            catch (ClassNotFoundException e)
            {
                currentSettingClass = String.class;
            }
            for (ClassesEnum current : ClassesEnum.values())
            {
                if (current.getInnerClass().equals(currentSettingClass))
                {
                    return current;
                }
            }
            return STRING;
		}

		public Class getInnerClass()
		{
			return enumClass;
		}

	}

	public interface DbHelperCreator
	{


		public abstract String getInit();

	}

	public static boolean hasBeenInstanciated()
	{
		return instance != null;
	}

	/**
	 * The result of new is not assigned because the constructor sets instance itself; synchronized
	 * keeps concurrent first calls from building two instances and two connections.
	 */
	public static synchronized DatabaseCenter getInstance()
	{
		if (instance == null)
			new DatabaseCenter();

		return instance;
    }

	protected DatabaseCenter(Class<? extends DbHelper> databaseHelperClass)
	{
		super();
		instance = this;

		try
		{
			// The boxed Integer parameter type matches the signature DbHelper declares;
			// getWritableDatabase below is what runs onCreate when the database file is new.
			this.databaseHelper = databaseHelperClass.getDeclaredConstructor(Context.class, String.class,
                    SQLiteDatabase.CursorFactory.class, Integer.class).newInstance(UniversalGetter.getContext(), DB_NAME, null, DB_VERSION);
		}
		catch (Exception e)
		{
			databaseHelper = null;
			e.printStackTrace();
		}

		connection = databaseHelper.getWritableDatabase();

	}

	protected DatabaseCenter()
	{
		this(DbHelper.class);

	}

	public Cursor retrieveFilesLocations()
	{
		String sql = "SELECT * FROM " + Files.class.getSimpleName();
		return connection.rawQuery(sql, null);
	}


	/**
	 * FIL_ID is left for SQLite to assign; a row clashing on either UNIQUE column is replaced by a
	 * new row with a fresh id, and the insert trigger stamps its FIL_TMS.
	 */
	public void setLocalFilePath(ContentRequest request, String localPath)
	{
		String sql = "INSERT OR REPLACE INTO " + Files.class.getSimpleName() + " (" + Files
				.FIL_LocalPath + "," + Files.FIL_RemoteUrl + "," + Files.FIL_MIME +
				")VALUES(?,?,?)";
		connection.execSQL(sql, new String[]{localPath, request.url, request.mime.toString()});
	}

	/**
	 * Only rows matching both the URL and the MIME string are deleted.
	 */
	public void removeLocalFilePath(ContentRequest request)
	{
		String sql = "DELETE FROM " + Files.class.getSimpleName() + " WHERE " + Files
				.FIL_RemoteUrl + "= ? AND " + Files.FIL_MIME + " = ?";
		connection.execSQL(sql, new String[]{request.url, request.mime.toString()});
	}

	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		return connection.rawQuery(sql, selectionArgs);
	}

    public void execSQL(String sql, Object[] bindArgs){
        connection.execSQL(sql, bindArgs);
    }

	/**
	 * Reads the current AUTOINCREMENT counter of the given table from sqlite_sequence.
	 */
	public long getLastInsertId(String tableName)
	{
		long index = 0;
        Cursor cursor = connection.query("sqlite_sequence", new String[]{"seq"}, "name = ?", new String[]{tableName},
                null, null, null,
                null);
		// sqlite_sequence has no row for a table that has never had an insert, so 0 is returned in
		// that case.
		if (cursor.moveToFirst())
		{
			index = cursor.getLong(cursor.getColumnIndex("seq"));
		}
		cursor.close();
		return index;
	}

	public void beginTransaction()
	{
		connection.beginTransaction();
	}

	/**
	 * Without setTransactionSuccessful, endTransaction rolls back everything done since the
	 * matching beginTransaction.
	 */
	public void endTransaction(boolean successful)
	{
		if (successful)
		{
			connection.setTransactionSuccessful();
		}
		connection.endTransaction();
	}

	private int currentTransactionID = -1;
	private Timer transactionTimeoutTimer = null;

    public long getLastUpdate(Class x, Object id)
    {
        return 0;
    }

    public void saveOrUpdate(Object object)
    {

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

            }
        }).start();
    }


}
