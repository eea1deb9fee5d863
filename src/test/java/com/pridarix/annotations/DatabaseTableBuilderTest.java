/*
 * Checks DatabaseTableBuilder against an in-memory SQLite database under Robolectric. One test
 * writes a Note row, reads it back by its id and deletes it. The other shows that deleting from an
 * empty table, and an update keyed on a column the object leaves unset, change nothing.
 */
package com.pridarix.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseTableBuilderTest {

    @DatabaseTable(name = "notes")
    public static class Note extends Table {
        @DatabaseField public String title;
        @DatabaseField public int count;
        @DatabaseField public boolean done;

        /**
         * Left empty because each test has the builder create the table.
         */
        @Override public void createTable(SQLiteDatabase db) { }
        @Override public void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) { }
    }

    @Test
    public void rowGoesInAndComesBack() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DatabaseTableBuilder<Note> builder = new DatabaseTableBuilder<Note>(Note.class);
        builder.createTable(db);

        Note n = new Note();
        n.title = "standup";
        n.count = 3;
        n.done = true;
        assertTrue(builder.insert(db, n));

        // The test uses n.id after insert, so it relies on insert setting it to the new row's key.
        Note back = builder.query(db, n.id);
        assertEquals("standup", back.title);
        assertEquals(3, back.count);
        assertTrue(back.done);
        assertEquals(1, builder.delete(db, n.id));
        assertNull(builder.query(db, n.id));
    }

    @Test
    public void deletingFromAnEmptyTableAndUpdatingByAnUnsetKeyChangeNothing() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DatabaseTableBuilder<Note> builder = new DatabaseTableBuilder<Note>(Note.class);
        builder.createTable(db);
        // Null selection and null arguments on an empty table delete 0 rows.
        assertEquals(0, builder.delete(db, null, null));

        Note n = new Note();
        n.title = "standup";
        n.count = 3;
        assertTrue(builder.insert(db, n));
        Note untitled = new Note();
        untitled.count = 7;
        // untitled has no title, so naming count and title must give false and leave the saved
        // row's count at 3.
        assertFalse(builder.updateValue(db, untitled, "count", "title"));
        assertEquals(3, builder.query(db, n.id).count);
        db.close();
    }
}
