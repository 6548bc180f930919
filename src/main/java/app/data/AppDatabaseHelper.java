/*
 * Opens the SQLite database file appdata.db at schema version 22 and defines one image table,
 * whose rows hold a path, a date, a name, a type and another integer; creating and upgrading both
 * end with the same table layout.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any upgrade, from any old version, drops the table with all its rows and rebuilds it
        // empty, so this column list must stay in step with the one in onCreate.
        db.execSQL("DROP TABLE IF EXISTS "+ "img_table");
        db.execSQL("CREATE TABLE IF NOT EXISTS "+"img_table"+
                " ( "+"_id"+" INTEGER NOT NULL PRIMARY KEY , "+
                "img_path"+" TEXT NOT NULL, "+
                "img_date"+" INTEGER NOT NULL ,"+
                "img_name"+" TEXT NOT NULL, "+
                "img_type"+" INTEGER NOT NULL,"+
                "img_id_json"+" INTEGER NOT NULL" +
                ")"
        );
    }

    public AppDatabaseHelper(Context context){
        super(context, "appdata.db", null, 22);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "+ "img_table"+
                " ( "+"_id"+" INTEGER NOT NULL PRIMARY KEY , "+
                "img_path"+" TEXT NOT NULL, "+
                "img_date"+" INTEGER NOT NULL ,"+
                "img_name"+" TEXT NOT NULL, "+
                "img_type"+" INTEGER NOT NULL,"+
                "img_id_json"+" INTEGER NOT NULL" +
                ")");
    }
}
