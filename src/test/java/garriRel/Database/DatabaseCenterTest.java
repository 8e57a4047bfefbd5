/*
 * Runs statements and queries through the generic database singleton and through the app's
 * subclass. It checks plain executes and commit or rollback through endTransaction's flag. It also
 * covers last-insert lookups and the mapping from class names to ClassesEnum. Finally it reads
 * settings and headings from the app's own data.
 */
package garriRel.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import VNPObjects.Testata;
import VirtualNewsPaper.VNPDatabaseCenter;
import garriRel.Database.DatabaseCenter.ClassesEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseCenterTest {

    @Test
    public void statementsQueriesAndTransactionsReachTheDatabase() {
        DatabaseCenter database = DatabaseCenter.getInstance();
        database.execSQL("CREATE TABLE Notes (NOT_ID INTEGER PRIMARY KEY AUTOINCREMENT, NOT_Text TEXT)", new Object[0]);
        database.execSQL("INSERT INTO Notes (NOT_Text) VALUES (?)", new Object[]{"a"});
        database.beginTransaction();
        database.execSQL("INSERT INTO Notes (NOT_Text) VALUES (?)", new Object[]{"b"});
        // true commits the insert of b; the false at the second endTransaction rolls back the
        // third insert.
        database.endTransaction(true);
        database.beginTransaction();
        database.execSQL("INSERT INTO Notes (NOT_Text) VALUES (?)", new Object[]{"rolled back"});
        database.endTransaction(false);

        Cursor cursor = database.rawQuery("SELECT group_concat(NOT_Text) FROM Notes WHERE NOT_ID > ?", new String[]{"0"});
        cursor.moveToFirst();
        // group_concat joins with commas, and only a and b remain.
        assertEquals("a,b", cursor.getString(0));
        cursor.close();
        // With ids 1 and 2 kept, the last id is 2; a table that does not exist gives 0.
        assertEquals(2, database.getLastInsertId("Notes"));
        assertEquals(0, database.getLastInsertId("NoSuchTable"));
    }

    @Test
    public void classNamesMapToTheirEnumAndOthersToString() {
        assertEquals(ClassesEnum.LONG, ClassesEnum.getClassEnumFromString("java.lang.Long"));
        assertEquals(ClassesEnum.RGBCOLOR, ClassesEnum.getClassEnumFromString("garriRel.Utils.RGBColor"));
        // Any other class name, real or not, maps to STRING.
        assertEquals(ClassesEnum.STRING, ClassesEnum.getClassEnumFromString("java.util.Date"));
        assertEquals(ClassesEnum.STRING, ClassesEnum.getClassEnumFromString("no.such.Class"));
    }

    @Test
    public void theAppsDataKeepsItsClassesAndHeadings() {
        VNPDatabaseCenter database = VNPDatabaseCenter.getInstance();
        // pdfBlockSize comes back as the number 4, not as text.
        assertEquals(4, database.getSetting("pdfBlockSize"));
        assertEquals("LEGGI", database.getSetting("layoutButtonTextForStatus_PURCHASED_DOWLOADED"));
        // The two-argument form falls back to its default, while the one-argument form gives null.
        assertEquals("default", database.getSetting("noSuchSetting", "default"));
        assertNull(database.getSetting("noSuchSetting"));
        assertEquals("nqnews", database.getMainHeading().getDirectory());
        assertEquals("nqnews", database.getTestata(Testata.getWrappedTestata("nqnews")).getDirectory());
        // A heading absent from the app's data is not found.
        assertNull(database.getTestata(Testata.getWrappedTestata("other")));
    }
}
