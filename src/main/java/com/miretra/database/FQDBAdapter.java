package com.miretra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

/**
 * Wrapper around the helper's writable database. Every data method reopens the database first if
 * it has been closed.
 */
public class FQDBAdapter
{
    private Context 				context = null;
    private SQLiteDatabase 			database;
    private FQDBHelper 				dbHelper;

	/*
	 *
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 *
	 * @param ctx the Context within which to work
	 */
	public FQDBAdapter(Context ctx)
	{
		this.context = ctx;
	}

    /*
     * open the db
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public FQDBAdapter open() throws SQLException
    {
        if (dbHelper == null){
        	dbHelper = new FQDBHelper(context);
        }
        // The first open runs the helper's onCreate or onUpgrade, so this call can copy assets and
        // build tables.
        database = dbHelper.getWritableDatabase();
        
        if (database != null){
            // Sets the locale used for LOCALIZED collation on this connection.
            database.setLocale(Locale.CANADA_FRENCH);
            database.setLockingEnabled(true);
        }
        return this;
    }

    /*
     * close db
     */
    public void close()
    {
        // Requires open() to have run first, since dbHelper is only created there.
        dbHelper.close();
    }

    public SQLiteDatabase getDB() {return database;}
	
    public boolean isOpen() {
    	// Dereferences database, so open() must have been called once before any method that
    	// checks isOpen.
    	return database.isOpen();
    }

    public Cursor getByRawQuery(String strSQLStmt, String[] rawValues){
        if (!isOpen()) {
            open();
        }
		return database.rawQuery(strSQLStmt, rawValues);
	}

    public void execRawSQL(String strSQLStmt){
        if (!isOpen()) {
            open();
        }
		database.execSQL(strSQLStmt);
	}

	// ---begins a transaction---
	public void beginTransaction() {
        if (!isOpen()) {
            open();
        }
        database.beginTransaction();
    }

	// ---mark the transaction successful---
	public void setTransactionSuccessful() {
        if (!isOpen()) {
            open();
        }
        database.setTransactionSuccessful();
	}

	// ---end a transaction---
	public void endTransaction() {
        if (!isOpen()) {
            open();
        }
        database.endTransaction();
	}

	/*
	 * insert a new row into table strTabType with values contained in colValues
	 *
	 * @param strTabType
	 *
	 * @param colValues
	 *
	 * @return the row ID of the new row, or -1 on error
	 */
	public long insertRow(String strTabType,
			ContentValues colValues) {

        if (!isOpen()) {
            open();
        }
        return database.insert(strTabType, null, colValues);
	}

	/*
	 * delete row matching strWhere clause
	 *
	 * @param strTabType
	 *
	 * @param strWhere
	 *
	 * @return true if delete succeeded, false otherwise
	 */
	public boolean removeRow(String strTabType, String strWhere) {

        if (!isOpen()) {
            open();
        }
        // No bind arguments are passed, so strWhere must be complete SQL. A null strWhere deletes
        // every row. Returns true only if at least one row went.
        return database.delete(strTabType, strWhere, null) > 0;
	}

	/*
	 * Update the rows matching whereKeys/whereVals with the column values in colsVal
	 *
	 * @param strTabType
	 *
	 * @param colsVal
	 *
	 * @param whereKeys
	 *
	 * @param whereVals
	 *
	 * @return true if update succeeded, false otherwise
	 */
	public boolean updateRow(String strTabType,
			ContentValues colsVal, String whereKeys, String[] whereVals) {

        if (!isOpen()) {
            open();
        }
        // Returns true only when at least one row matched whereKeys and whereVals.
        return database.update(strTabType, colsVal, whereKeys, whereVals) > 0;
	}
}
