package com.miretra.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * On first open, copies a prebuilt database from assets if one exists, or else builds tables from
 * the DB config. It then unpacks the cache zips in the background.
 */
public class FQDBHelper extends SQLiteOpenHelper
{
	private Context mContext;
	private Cursor mUserFavCursor;
	
	public FQDBHelper(Context context) {
		// required constructor for SQLiteOpenHelper
		// name = users's local db file
		// factory = for enhancing sql queries
		// version = new db version for upgrade/downgrade
		super(	context, 										// constructor context
				Globals.getGlobalString("DB_GLOBALS", "DATABASE_NAME"), 	// db name
				null, 											// pointer to sql cursor factory
				Globals.getGlobalInt("DB_GLOBALS", "DATABASE_VERSION"));  	// updated version of database 
		
		mContext = context;
		mUserFavCursor = null;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
        FQUtils.logEvent(Log.DEBUG, "FQDBHelper", "onCreate", "Enter");

        String dbFName = Globals.getGlobalString("DB_GLOBALS", "DATABASE_NAME");
        // The asset is opened and closed only to test that it exists. An IOException falls back to
        // building the schema from config.
        try {
            InputStream in = Constants.APP_CONTEXT.getAssets().open(dbFName);
            in.close();
            copyDatabase(dbFName);
        } catch (IOException e) {
            createDatabase(database);
        }

        // Can have up to 9 cache files - APP_GLOBALS: CACHE_FILE_1 ... CACHE_FILE_9
        for (int i=1; i<10; i++){
            String fileName = Globals.getGlobalString("APP_GLOBALS", "CACHE_FILE_" + i);
            if (fileName == null) break;
            // Extraction is asynchronous, so onCreate returns before the cache files are on disk.
            extractFromZip(fileName, Globals.getAppImageCacheDir().getPath());
        }
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			FQUtils.logEvent(Log.DEBUG, "FQDBHelper", "onUpgrade", "Enter: upgrade from " + oldVersion + " to " + newVersion);

			// save user favourites if any
			String[] userFavCols = {"ID", "CALENDAR_EVENT_ID"};
			// Favourites are read before the tables are dropped. The cursor is passed to Globals
			// only when it has rows, and closed otherwise.
			Cursor tmpCursor = db.query("EVENTS_FAVOURITES", userFavCols, null, null, null, null, null);
			if (tmpCursor.getCount() > 0){
				Globals.setUpgradeCursor(tmpCursor);
			} else {
				tmpCursor.close();
			}

			// remove old tables and create new ones
			for (String tableName : Globals.getDBConfig().keySet()) {
				FQUtils.logEvent(Log.DEBUG, "DBHelper", "onUpgrade", "drop table: " + tableName);
				db.execSQL("DROP TABLE IF EXISTS " + tableName);
			}
			
			// Rebuilding goes through onCreate, so an upgrade also recopies the asset database and
			// re-extracts the cache files.
			this.onCreate(db);
	}
	
	@Override
	public void onOpen(SQLiteDatabase database) {
        FQUtils.logEvent(Log.DEBUG, "FQDBHelper", "onOpen", "Enter");
	}
	
	/*
	 * private methods
	 */
	private void createDatabase(SQLiteDatabase db){
		FQUtils.logEvent(Log.VERBOSE, "FQDBHelper", "createDatabase", "");
		ArrayList<String> dbSchema = new ArrayList<String>();

		Globals.getDBAdapter();
        Iterator<Map.Entry<String, LinkedHashMap<String, String>>> itr = Globals.getDBConfig().entrySet().iterator();

        while (itr.hasNext()){
            String colDefStr = "";
            Map.Entry<String, LinkedHashMap<String, String>> tabEntry = itr.next();
            String tableName = tabEntry.getKey();
            HashMap<String, String> colHash = tabEntry.getValue();
            Iterator<Map.Entry<String, String>> iCol = colHash.entrySet().iterator();
            while (iCol.hasNext()){
                Map.Entry<String, String> colEntry = iCol.next();
                String colName = colEntry.getKey();
                String colType = colEntry.getValue();
                // This is a substring test, so any type containing ARRAY or OBJECT gets no column.
                if (!colType.contains("ARRAY")
                        && !colType.contains("OBJECT")){
                    /*
                     * map db config db data types to equivalent sqlite types
                     */
                    if (colType.equals("DATE")){
                        colType = "INTEGER";
                    } else if (colType.equals("HTML") ||
                            colType.equals("HTTP") ||
                            colType.equals("JSON")){
                        colType = "TEXT";
                    } else if (colType.equals("ENUM")){
                        colType = "INTEGER";
                    }

					FQUtils.logEvent(Log.DEBUG, "FQDBAdapter", "loadDBConfig", "colName: " + colName);
					FQUtils.logEvent(Log.DEBUG, "FQDBAdapter", "loadDBConfig", "colType: " + colType);
	                // append each column definition to the column definitions str
	                colDefStr += ", " + colName + " " + colType;
                }
            }

            // table schema creation statement
            dbSchema.add("create table " + tableName + " (_id integer primary key autoincrement" + colDefStr + ");");

            // if primary key defined, append an index
            HashMap<String, String> globalHash = Globals.getGlobalsConfig().get(tableName);
            // Every table in the DB config needs an entry in the globals config. PRIMARY_KEY is
            // uppercased and indexed as <table>_idx.
            if (globalHash.containsKey("PRIMARY_KEY")) {
                String pk = globalHash.get("PRIMARY_KEY").toUpperCase();
                dbSchema.add("create index " + tableName + "_idx ON " + tableName + "(" + pk + ")");
            }
        }

        // Statements run in list order, so each table exists before its index is created.
        for (int i=0; i<dbSchema.size(); i++){
            FQUtils.logEvent(Log.DEBUG, "FQDBHelper", "onCreate", "dbSchema.get("+i+"): " + dbSchema.get(i));
			db.execSQL(dbSchema.get(i));
		}	
	}
	
	/*
    * Replace the app's database file with the prebuilt database of the same name from assets
    *
    * @param fName database file name
    */
    private void copyDatabase(String fName) throws IOException {
        FQUtils.logEvent(Log.VERBOSE, "FQDBHelper", "copyDatabase", "file: " + fName);

        // The asset is looked up by the bare file name and written over the app's database path.
        File dbFile = Constants.APP_CONTEXT.getDatabasePath(fName);
        String dbFName = dbFile.getName();
        String dbFPath = dbFile.getPath();
        FQUtils.logEvent(Log.VERBOSE, "FQDBHelper", "copyDatabase", "file: " + dbFName + " to " + dbFPath);
        try {
            InputStream in = Constants.APP_CONTEXT.getAssets().open(dbFName);
            in.close();
            // The old file is removed before the copy. Copy errors are logged and returned as
            // false by extractFromAssets, not thrown.
            dbFile.delete();
            extractFromAssets(dbFName, dbFPath);
        } catch (IOException e) {
            // no database file found in assets
            throw e;
        }
    }

    /*
     * Copy the asset file zInFName to the path zOutFPath
     *
     * @return true if the copy succeeded, false otherwise
     */
    private boolean extractFromAssets(String zInFName, String zOutFPath) throws IOException {
        // if this is an asset, extract the file
        boolean success = true;
        try {
            InputStream myInput = Constants.APP_CONTEXT.getAssets().open(zInFName);

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(zOutFPath);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // A read of 0 bytes also ends the copy.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e){
            FQUtils.logEvent(Log.DEBUG, null, "extractFromAssets", "Unable to open file in assets: "+zInFName );
            // Any read or write failure after opening the asset is also reported as false.
            success = false;
        }

        return success;
    }

    /*
     * Extract the given zip file from assets into the given directory, in the background
     *
     * @param zInFName zip file in assets
     * @param zOutFPath output directory
     */
    public void extractFromZip(String zInFName, String zOutFPath) {
        // A new task is needed per call, because an AsyncTask instance can execute only once.
        ZipExtractThread newZipThread = new ZipExtractThread();
        newZipThread.execute(zInFName, zOutFPath);
    }

    /*
     * ZipExtractThread - handle ZipExtraction for a given input file (zInFName) to a given location
     * (zOutFPath)
     */
    private class ZipExtractThread extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params){

            int BUFFER = 2048;
            String zInFName = "";
            String zOutFPath = "";
            try {
                // With fewer than two parameters nothing is extracted.
                if (params.length >= 2) {
                    zInFName = params[0];
                    zOutFPath = params[1];
                    InputStream is = Constants.APP_CONTEXT.getAssets().open(zInFName);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    ZipInputStream zis = new ZipInputStream(bis);
                    ZipEntry entry;
                    FQUtils.logEvent(Log.VERBOSE, "FQDBHelper", "extractFromZip", "zInFName: " + zInFName);
                    FQUtils.logEvent(Log.VERBOSE, "FQDBHelper", "extractFromZip", "zOutFPath: " + zOutFPath);
                    while ((entry = zis.getNextEntry()) != null) {
                        final File zFile = new File(zOutFPath, entry.getName());
                        int size;
                        final byte [] buffer = new byte [BUFFER];

                        // Entries whose names end in "zip" are skipped rather than written.
                        if (!entry.getName().endsWith("zip")){
                            FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "extractFromZip", "unzip: " + entry.getName() + " to " + zFile.getPath());
                            FileOutputStream fos = new FileOutputStream(zFile.getPath());
                            BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
                            // Reads only the current entry and returns -1 at its end, before the
                            // next getNextEntry.
                            while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                                bos.write(buffer, 0, size);
                            }
                            bos.flush();
                            bos.close();
                        }
                    }
                    zis.close();
                    is.close();
                }
            } catch (IOException e) {
                // Errors are only printed. Extraction stops at the failing entry, and files
                // already written remain.
                e.printStackTrace();
            }

            return null;
        }
    }
}
