/*
 * Stores the app's settings, newspaper headings and owned editions in SQLite through the
 * DatabaseCenter base class. Each table is an enum whose constants name the columns and carry
 * their SQL definitions. VNPDbHelper creates the three tables and their triggers, then fills
 * Settings and Testate from the JSON asset. getSetting turns a stored text back into its recorded
 * class, and the heading and edition lookups build fresh Testata and Edizione objects from
 * matching rows. Every query binds its values as ? arguments and uses the enum's simple name as
 * the table name.
 */
package VirtualNewsPaper;

import VNPObjects.Edizione;
import VNPObjects.Testata;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import garriRel.Database.DatabaseCenter;
import garriRel.Database.DbHelper;
import garriRel.Helper.UniversalGetter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's database: the library's Files, the settings, the newspaper headings and the owned
 * editions. On the first launch the settings and headings come from the data file in the assets.
 */
public class VNPDatabaseCenter extends DatabaseCenter
{

	private static final String DATA_FILE = "database.json";

	/**
	 * Column definitions of the Settings table; SET_Class holds the Java class name that
	 * getSetting uses to rebuild the value kept as text in SET_Value.
	 */
	public enum Settings implements DbHelperCreator
	{
		SET_ID("INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL"), SET_Name("CHAR(254) UNIQUE"), SET_Value("TEXT"),
		SET_Class("VARCHAR(100)"), SET_TMS("DATETIME");

		public String init = "";

		Settings(String init)
		{
			this.init = init;
		}

		@Override
		public String getInit()
		{
			return init;
		}
	}

	public enum Testate implements DbHelperCreator
	{
		TES_ID("INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL"), TES_Directory("CHAR(254) UNIQUE"),
		TES_Main("INTEGER DEFAULT 0"), TES_TMS("DATETIME");

		public String init = "";

		Testate(String init)
		{
			this.init = init;
		}

		@Override
		public String getInit()
		{
			return init;
		}
	}

	/**
	 * _EXTRA's text is a table constraint on the date and heading pair rather than a column
	 * definition.
	 */
	public enum Edizioni implements DbHelperCreator
	{
		EDI_ID("INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL"), EDI_Date("CHAR(8)"), EDI_Testata("CHAR(254)"),
		EDI_TMS("DATETIME"), _EXTRA("UNIQUE (EDI_Date, EDI_Testata)");

		public String init = "";

		Edizioni(String init)
		{
			this.init = init;
		}

		@Override
		public String getInit()
		{
			return init;
		}
	}

	public static class VNPDbHelper extends DbHelper
	{
		public VNPDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, Integer version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			super.onCreate(db);
			// Each enum's simple name is its table name, the same name that the inserts below and
			// the queries use.
			for (Class<? extends DbHelperCreator> table : new Class[]{Settings.class, Testate.class, Edizioni.class})
			{
				db.execSQL(createFromEnum(table));
				db.execSQL(createTrigger(table));
			}
			try
			{
				InputStream in = UniversalGetter.getContext().getAssets().open(DATA_FILE);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads until read returns -1; the bytes are joined before decoding, so a UTF-8
				// character split across two reads stays whole.
				for (int read; (read = in.read(buffer)) > 0; )
					text.write(buffer, 0, read);
				in.close();
				JSONObject data = new JSONObject(text.toString("UTF-8"));
				JSONObject settings = data.getJSONObject("settings");
				for (Iterator<String> names = settings.keys(); names.hasNext(); )
				{
					String name = names.next();
					// A setting keeps the class of its JSON value: java.lang.String, java.lang.Integer...
					Object value = settings.get(name);
					// Example: a JSON value 64 is stored as the text "64" with class
					// java.lang.Integer, and a JSON string keeps java.lang.String.
					db.execSQL("INSERT INTO " + Settings.class.getSimpleName() + " (" + Settings.SET_Name + "," + Settings
							.SET_Value + "," + Settings.SET_Class + ")VALUES(?,?,?)", new Object[]{name, value.toString(),
							value.getClass().getName()});
				}
				JSONObject headings = data.getJSONObject("headings");
				for (Iterator<String> directories = headings.keys(); directories.hasNext(); )
				{
					String directory = directories.next();
					// A true value stores 1 in TES_Main, which is what getMainHeading searches
					// for.
					db.execSQL("INSERT INTO " + Testate.class.getSimpleName() + " (" + Testate.TES_Directory + "," +
							Testate.TES_Main + ")VALUES(?,?)", new Object[]{directory, headings.getBoolean(directory) ? 1 : 0});
				}
			}
			catch (IOException e)
			{
				// A missing or malformed asset, or a heading value that is not a boolean, stops
				// database creation with an unchecked exception.
				throw new IllegalStateException(e);
			}
			catch (JSONException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	protected VNPDatabaseCenter()
	{
		super(VNPDbHelper.class);
	}

	public static synchronized VNPDatabaseCenter getInstance()
	{
		// A new object is made when instance is unset or of another DatabaseCenter type; its
		// reference is not kept here, so the cast reads whatever instance holds afterwards.
		if (!(instance instanceof VNPDatabaseCenter))
			new VNPDatabaseCenter();

		return (VNPDatabaseCenter) instance;
	}

	public Object getSetting(String name)
	{
		return getSetting(name, null);
	}

	/**
	 * @return the setting as its own class, or defaultValue when there is no such setting
	 */
	public Object getSetting(String name, Object defaultValue)
	{
		Cursor cursor = rawQuery("SELECT " + Settings.SET_Value + "," + Settings.SET_Class + " FROM " + Settings.class
				.getSimpleName() + " WHERE " + Settings.SET_Name + " = ?", new String[]{name});
		try
		{
			if (!cursor.moveToFirst())
				return defaultValue;
			// ClassesEnum maps the stored class name to a class whose String constructor rebuilds
			// the value, so "64" with java.lang.Integer comes back as Integer 64.
			return ClassesEnum.getClassEnumFromString(cursor.getString(1)).getInnerClass().getConstructor(String.class)
					.newInstance(cursor.getString(0));
		}
		catch (Exception e)
		{
			// Any failure to rebuild, such as an unmapped class name or text the constructor
			// rejects, gives the raw stored text instead.
			return cursor.getString(0);
		}
		finally
		{
			cursor.close();
		}
	}

	public Testata getMainHeading()
	{
		// With several main headings the first row SQLite returns wins; with none the result is
		// null.
		return findTestata(Testate.TES_Main + " = ?", "1");
	}

	/**
	 * @return the stored heading with the directory of the given one, or null
	 */
	public Testata getTestata(Testata testata)
	{
		return findTestata(Testate.TES_Directory + " = ?", testata.getDirectory());
	}

	private Testata findTestata(String where, String value)
	{
		Cursor cursor = rawQuery("SELECT " + Testate.TES_Directory + " FROM " + Testate.class.getSimpleName() + " WHERE " +
				where, new String[]{value});
		// Only the directory is read, so each call builds a new Testata.
		Testata testata = cursor.moveToFirst() ? new Testata(cursor.getString(0)) : null;
		cursor.close();
		return testata;
	}

	/**
	 * @return the stored, owned edition of the heading with the date of the given one, or null
	 */
	public Edizione getEdition(Testata testata, Edizione edizione)
	{
		Cursor cursor = rawQuery("SELECT " + Edizioni.EDI_ID + " FROM " + Edizioni.class.getSimpleName() + " WHERE " +
				Edizioni.EDI_Testata + " = ? AND " + Edizioni.EDI_Date + " = ?", new String[]{testata.getDirectory(),
				edizione.getData()});
		Edizione stored = null;
		if (cursor.moveToFirst())
		{
			// Title, description and thumbnail are not stored, so they come back empty; the
			// heading is the stored one, null when it is missing from Testate.
			stored = new Edizione(edizione.getData(), "", null, getTestata(testata), "");
			// Rows in this table are written by addToOwnedEditions, so a match counts as owned.
			stored.setOwned(true);
		}
		cursor.close();
		return stored;
	}

	public void addToOwnedEditions(Edizione edizione)
	{
		// INSERT OR REPLACE lets the same edition be added again without a constraint error.
		execSQL("INSERT OR REPLACE INTO " + Edizioni.class.getSimpleName() + " (" + Edizioni.EDI_Date + "," + Edizioni
				.EDI_Testata + ")VALUES(?,?)", new Object[]{edizione.getData(), edizione.getTestata().getDirectory()});
	}
}
