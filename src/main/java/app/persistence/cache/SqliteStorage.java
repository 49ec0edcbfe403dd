/*
 * Implements Transaction on an Android SQLite database: open builds a VersionedOpenHelper, which
 * opens the writable database and hands schema creation and upgrades to the subclass's
 * createSchema and upgradeSchema. begin, commit and end map onto the database's own transaction
 * calls. begin, end, commit and tableExists throw IllegalStateException until a database has been
 * opened.
 */
package app.persistence.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public abstract class SqliteStorage extends Transaction {

	public class VersionedOpenHelper extends SQLiteOpenHelper {
        public String databaseName = null;
        public VersionedOpenHelper(String databaseName, int databaseVersion) {
            super(context, databaseName, null, databaseVersion);
            this.databaseName = databaseName;

            // Up to two attempts: a corrupt database file is deleted and opening is retried once,
            // which lets SQLiteOpenHelper create it afresh through onCreate. If both attempts
            // fail, database is not assigned here.
            for (int i = 0; i < 2; i++) {
                try {
                    database = getWritableDatabase();
                    break;
                } catch (SQLiteDatabaseCorruptException e) {
                    try {
                        File file = context.getDatabasePath(databaseName);
                        if (file != null && file.exists())
                            file.delete();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

		@Override
		public void onCreate(SQLiteDatabase database) {
			self.createSchema(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			self.upgradeSchema(database, databaseName, oldVersion, newVersion);
		}
	}

    /**
     * Refers to this instance; the inner helper calls the schema methods through it.
     */
    public SqliteStorage self = this;
    public Context context;
    public VersionedOpenHelper helper;
    public SQLiteDatabase database;

    public SqliteStorage(Context context) {
        this.context = context;
    }

	public abstract void createSchema(SQLiteDatabase database);

	public abstract void upgradeSchema(SQLiteDatabase database, String databaseName, int oldVersion, int newVersion);

	public void begin() {
        if (database == null) throw new IllegalStateException("Database not opened");
		database.beginTransaction();
	}

	public void end() {
        if (database == null) throw new IllegalStateException("Database not opened");
        database.endTransaction();
	}

	public void commit() {
        if (database == null) throw new IllegalStateException("Database not opened");
        // Only marks the transaction successful; the work is committed when end() runs, and an
        // end() without this call rolls it back.
        database.setTransactionSuccessful();
	}

    /**
     * Does nothing when not open; afterwards database is null, so begin, end, commit and
     * tableExists throw until open is called again.
     */
    public void close() {
        if (database != null) {
            database.close();
            helper.close();
            helper = null;
            database = null;
        }
    }

    /**
     * Looks for a table row with that name in sqlite_master, passing the name as a bound argument;
     * a null name throws NullPointerException.
     */
    public boolean tableExists(String tableName) {
        if (database == null) throw new IllegalStateException("Database not opened");
        Objects.requireNonNull(tableName, "Tablename null");

        String condition = "type='table' AND name=?";
        String[] selectionArgs = {tableName};
        Cursor cursor = null;

        try {
            String tableNameColum = "name";
            cursor  = database.query("sqlite_master", new String[]{tableNameColum}, condition, selectionArgs, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the stored CREATE text when exactly one sqlite_master row has that name, else null.
     * A null name is looked up as the string "null" through String.valueOf.
     */
    public String getTableSql(String tableName) {
        String condition = "name = ?";
        String[] selectionArgs = {String.valueOf(tableName)};
        Cursor cursor = null;
        try {
            String field = "sql";
            List<String> result = new LinkedList();
            cursor = self.database.query("sqlite_master", new String[]{field}, condition, selectionArgs,
                    null, null, null);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                return cursor.getString(0);
            } else  {
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Replaces helper with one whose constructor opens the database at once.
     */
    public void open(String databaseName, int databaseVersion) {
		helper = new VersionedOpenHelper(databaseName, databaseVersion);
	}

}
