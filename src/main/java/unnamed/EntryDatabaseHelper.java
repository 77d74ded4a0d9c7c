/*
 * SQLiteOpenHelper that creates the single entry table when the database is first created, and
 * does nothing when the version changes.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class EntryDatabaseHelper extends SQLiteOpenHelper {

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Every column besides _id is INTEGER, and _id INTEGER PRIMARY KEY aliases SQLite's rowid,
		// so it is assigned on insert when omitted.
		db.execSQL("CREATE TABLE entry (_id INTEGER PRIMARY KEY,key INTEGER,isInterval INTEGER,isChord INTEGER,inversion INTEGER,isScale INTEGER,isChordDegree INTEGER,isSpelling INTEGER,isRecognition INTEGER,isSpellingRecognition INTEGER,isAscending INTEGER,isDescending INTEGER,isHarmonic INTEGER,isCorrect INTEGER,drillType INTEGER,drillNumber INTEGER,responseTime INTEGER,dateTime INTEGER)");
	}

	/**
	 * This empty override replaces the default, which throws when a downgrade is requested.
	 */
	@Override
	public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public EntryDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);
	}
}
