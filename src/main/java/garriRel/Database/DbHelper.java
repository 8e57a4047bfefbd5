/*
 * Creates the app's SQLite schema by reflecting over enums that implement DbHelperCreator.
 * createFromEnum turns an enum's constants into a CREATE TABLE statement, and createTrigger adds
 * an insert trigger that stamps the time on new rows. onCreate runs both for the Files enum, table
 * first, because the trigger names that table.
 */
package garriRel.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

    protected DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, Integer version) {
        super(context, name, factory, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
    }

    /**
     * Builds a CREATE TABLE statement from the constants of the given enum, using each constant's
     * name as column name and its init string as column definition.
     */
    protected String createFromEnum(Class<? extends DatabaseCenter.DbHelperCreator> enumClass) {
        StringBuffer sql = new StringBuffer("CREATE TABLE ");
        sql.append(enumClass.getSimpleName() + " ( ");
        try {
            // values() is static, so it is invoked with a null target; constants come back in
            // declaration order and are joined with commas.
            Method m = enumClass.getDeclaredMethod("values");
            if (m != null) {
                Object[] objects = (Object[]) m.invoke(null);
                boolean doneFirst = false;
                for (Object obj : objects) {
                    if (doneFirst) {
                        sql.append(",");
                    }
                    // A constant named _EXTRA adds only its init text, with no column name in
                    // front of it.
                    if (!obj.toString().equals("_EXTRA")) {
                        sql.append(obj.toString());
                        sql.append(" ");
                    }
                    Method mObj = enumClass.getDeclaredMethod("getInit");
                    if (mObj != null) {
                        String initString = (String) mObj.invoke(obj);
                        sql.append(initString);
                    }
                    doneFirst = true;
                }
            }

        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Reflection errors are only printed, so whatever was built so far is still closed and
        // returned; for Files the full result is "CREATE TABLE Files ( FIL_ID INTEGER PRIMARY KEY
        // AUTOINCREMENT DEFAULT NULL,FIL_RemoteUrl CHAR(254) UNIQUE,...,FIL_TMS DATETIME)".
        sql.append(")");
        return sql.toString();
    }

    /**
     * Builds a trigger that sets the *TMS column to the current time after an insert, matched on
     * the *ID column. Returns an empty string if either column is missing.
     */
    protected String createTrigger(final Class<? extends DatabaseCenter.DbHelperCreator> enumClass) {
        final String name = enumClass.getSimpleName();
        // getFields returns public fields, which include the enum constants and the public init
        // field; the first name ending in TMS and the first ending in ID are the ones used.
        final Field[] fields = enumClass.getFields();
        String tmsField = "";
        String ID = "";
        for (Field field : fields) {
            if (field.getName().endsWith("TMS")) {
                tmsField = field.getName();
                break;
            }
        }
        if (!tmsField.equals("")) {
            for (Field field : fields) {
                if (field.getName().endsWith("ID")) {
                    ID = field.getName();
                    break;
                }
            }
            if (!ID.equals("")) {
                // For Files this gives "CREATE TRIGGER TMS_Files AFTER INSERT ON Files BEGIN
                // UPDATE Files SET FIL_TMS = datetime('now') WHERE FIL_ID = new.FIL_ID; END;", and
                // SQLite's datetime('now') is in UTC.
                return "CREATE TRIGGER TMS_" + name + " AFTER INSERT ON " + name + " BEGIN UPDATE " + name + " SET " + tmsField
                        + " = datetime('now') WHERE " + ID + " = new." + ID + "; END;";
            }
        }
        return "";

    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Statements run in list order; an exception skips the remaining ones and is not rethrown,
        // so onCreate still returns normally.
        try {
            final List<String> queryes = new ArrayList<String>();
            queryes.add(createFromEnum(DatabaseCenter.Files.class));
            queryes.add(createTrigger(DatabaseCenter.Files.class));

            for (final String query : queryes) {
                db.execSQL(query);
            }
        } catch (final Exception e) {
        }
    }
}
