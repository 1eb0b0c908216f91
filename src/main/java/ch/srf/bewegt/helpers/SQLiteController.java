/*
 * Each instance opens favoriten.db through SQLiteOpenHelper, which holds two tables of the same
 * shape. The public person and group methods are thin wrappers over the private insert and
 * contains helpers. Each call fetches the database again through getReadableDatabase or
 * getWritableDatabase. Entries stay across restarts until they are deleted one by one or cleared
 * by destroyTables. The changed flag is static and held in memory only, so all instances share it
 * and it is not written to the database.
 */
package ch.srf.bewegt.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ch.srf.bewegt.entities.RankCountryStats;
import ch.srf.bewegt.entities.RankGruppeStats;

import java.util.ArrayList;

/**
 * On-device store of the favourite persons and groups. Only the id and the name of each entry are
 * kept; the lists come back in the order the entries were saved.
 */
public class SQLiteController extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "favoriten.db";
    /**
     * onUpgrade does nothing, so raising this number leaves the existing tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_PERSON = "person";
    private static final String TABLE_GROUP = "gruppe";

    // Set after a group was joined, created or left, so the screens that show it reload.
    private static boolean changed = false;

    public SQLiteController(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * GruppeFragment.onResume reads this flag and then clears it.
     */
    public static boolean isChanged() {
        return changed;
    }

    public static void setChanged(boolean changed) {
        SQLiteController.changed = changed;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement key keeps the order in which the entries were saved.
        db.execSQL("CREATE TABLE " + TABLE_PERSON
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_GROUP
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Only the user id and the name are stored, so the ranks and scores of a saved person are not
     * kept.
     */
    public void insertPerson(RankCountryStats person) {
        insert(TABLE_PERSON, person.getUserId(), person.getName());
    }

    public void insertGroup(RankGruppeStats group) {
        // insert does not check for an existing row, so saving the same group twice gives two
        // rows; callers can check with isGroup first.
        insert(TABLE_GROUP, group.getGroupId(), group.getName());
    }

    public boolean isPerson(long userId) {
        return contains(TABLE_PERSON, userId);
    }

    public boolean isGroup(long groupId) {
        return contains(TABLE_GROUP, groupId);
    }

    public void deletePerson(long userId) {
        // Removes every row with this id, duplicates included, and does nothing if no row matches.
        getWritableDatabase().delete(TABLE_PERSON, "id = ?", new String[]{String.valueOf(userId)});
    }

    public void deleteGroup(long groupId) {
        getWritableDatabase().delete(TABLE_GROUP, "id = ?", new String[]{String.valueOf(groupId)});
    }

    public ArrayList<RankCountryStats> getAllPerson() {
        ArrayList<RankCountryStats> list = new ArrayList<>();
        // Sorting by _id returns the entries in the order they were saved.
        Cursor cursor = getReadableDatabase().query(TABLE_PERSON, new String[]{"id", "name"},
                null, null, null, null, "_id");
        try {
            // An empty table gives an empty list, never null.
            while (cursor.moveToNext()) {
                RankCountryStats person = new RankCountryStats();
                person.setUserId(cursor.getLong(0));
                person.setName(cursor.getString(1));
                list.add(person);
            }
        } finally {
            // The finally block closes the cursor even when building an entry throws.
            cursor.close();
        }
        return list;
    }

    public ArrayList<RankGruppeStats> getAllGroups() {
        ArrayList<RankGruppeStats> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_GROUP, new String[]{"id", "name"},
                null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                RankGruppeStats group = new RankGruppeStats();
                group.setGroupId(cursor.getLong(0));
                group.setName(cursor.getString(1));
                list.add(group);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Removes every saved person and group, as when the profile is deleted.
     */
    public void destroyTables() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause removes all rows but keeps the tables. AUTOINCREMENT does not reuse
        // old _id values, so saving order is still kept afterwards.
        db.delete(TABLE_PERSON, null, null);
        db.delete(TABLE_GROUP, null, null);
    }

    private void insert(String table, long id, String name) {
        ContentValues values = new ContentValues();
        // A null name is stored as NULL and comes back as null from getString.
        values.put("id", id);
        values.put("name", name);
        // The row id that insert returns is not used.
        getWritableDatabase().insert(table, null, values);
    }

    private boolean contains(String table, long id) {
        // The id goes in as a bound string argument, and SQLite matches it against the INTEGER
        // column.
        Cursor cursor = getReadableDatabase().query(table, new String[]{"id"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            // moveToFirst is true when at least one row matches, duplicates included.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
