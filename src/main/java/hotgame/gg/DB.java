/*
 * Records each finished game's result with a timestamp and the mail stored in the "User"
 * preferences into an SQLite table, and returns all rows ordered by result, highest first. The
 * constructor opens a writable database at once, which creates the table on first use.
 */
package hotgame.gg;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Local store of game results keyed by the signed-in mail.
 */
public class DB {
    String LOG_TAG = "DB Logs";

    DBHelper dbHelper;
    SQLiteDatabase db;
    SharedPreferences sPref;
    final String USER_MAIL = "user_mail";

    public DB(Context context) {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
        sPref = context.getSharedPreferences("User",Context.MODE_PRIVATE);
    }

    public void closeDB(){
        dbHelper.close();
    }

    public void addLine(long time, int result){
        // Read at each insert, so a result goes under whoever is signed in at that moment, or ""
        // when signed out.
        String userMail = sPref.getString(USER_MAIL,"");
        Log.d(LOG_TAG,"Adding Line. Mail: "+userMail);
        ContentValues cv = new ContentValues();
        cv.put("time",time);
        cv.put("user_mail",userMail);
        cv.put("result",result);
        db.insert("results",null,cv);
    }

    public Cursor getResults(){
        // Rows with equal results come back in no guaranteed order.
        return  db.rawQuery("select * from results order by result desc",new String[]{});
    }

    class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, "myDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table results (id integer primary key autoincrement," +
                    "result integer," +
                    "user_mail text," +
                    "time integer);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
