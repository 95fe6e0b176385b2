package ru.zalrator.tayga.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple database for game data storage and history
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 5;

    private static final String DB_NAME = "game.sqlite";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the history table is created here. DATA and SHEETS come from the copied asset file.
        db.execSQL("CREATE TABLE " + History.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, choose INTEGER DEFAULT -1, start_time INTEGER, data_id INTEGER, readed INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops history, so player progress is lost on upgrade. Tables from the
        // asset are not touched.
        db.execSQL("DROP TABLE IF EXISTS history");
        onCreate(db);
    }

    public static void initLocalDB(Context ctx) {
        try {
            createDataBase(ctx);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The asset is copied only when no file exists at the database path, so a newer asset never
     * replaces an installed copy.
     */
    private static void createDataBase(Context ctx) throws IOException {
        boolean dbExist = checkDataBase(ctx);
        if (dbExist) {
            Log.d("DBHelper", "DB already exist.");
        } else {
            DBHelper dbHelper = new DBHelper(ctx);
            // Opening once lets SQLiteOpenHelper create the file before the copy overwrites it.
            dbHelper.getReadableDatabase();
            dbHelper.close();
            try {
                copyDataBase(ctx);
            } catch (IOException e) {
                e.printStackTrace();
                // Wrapped in an Error so it is not caught by the IOException handler in
                // initLocalDB, and startup fails.
                throw new Error("Error copying database");
            }
        }
    }

    private static boolean checkDataBase(Context ctx) {
        return ctx.getDatabasePath(DB_NAME).exists();
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     */
    private static void copyDataBase(Context ctx) throws IOException {
        InputStream myInput = ctx.getAssets().open(DB_NAME);
        File outFile = ctx.getDatabasePath(DB_NAME);
        //Open the empty db as the output stream
        outFile.mkdirs();
        OutputStream myOutput = new FileOutputStream(outFile);
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Stops at -1 (end of stream) and also on a 0-byte read.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
        Log.d("DBHelper", "DB success copied.");
    }
}
