/*
 * Owns the one SQLiteDatabase the app shares. init opens or reopens it through a helper. On first
 * creation the helper asks each class listed in DBTables to create its table, and on a version
 * change it asks each to upgrade from the old version to the new one. Every listed class must
 * implement Table and have an accessible no-argument constructor. A class that cannot be
 * instantiated is logged and skipped.
 */
package com.pridarix.companion;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pridarix.annotations.Table;
import com.pridarix.companion.datamodel.Device;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.presets.MusicServiceFactory;
import com.pridarix.companion.presets.PresetFactory;
import com.pridarix.util.JBLog;

public class CompanionProvider {
    public static final String AUTHORITY = "";    
	/**
	 * Raising this number makes the next open run onUpgrade for every table class.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String TAG = CompanionProvider.class.getSimpleName();
	
	private static SQLiteDatabase db;

    /**
     * List of all the Data tables managed by the provider
     */
    private static Class<?> DBTables[] = {
    	    SystemEvents.class,
    	    Device.class,
    	    PresetFactory.class,
    	    MusicServiceFactory.class
    };    

	private static class DatabaseHelper extends SQLiteOpenHelper {

	    public static final String DATABASE_NAME = "companion.db";	    	    
	    
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
	        // Tables are created in the order of the DBTables array.
	        for (int i=0; i<DBTables.length; i++) {
	            try {
					Table o = (Table) DBTables[i].newInstance();
		            o.createTable(db);
				} catch (InstantiationException e) {
					JBLog.e(TAG, Log.getStackTraceString(e));
				} catch (IllegalAccessException e) {
					JBLog.e(TAG, Log.getStackTraceString(e));					
				}
	        }
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			JBLog.d(TAG, "onUpgrade : oldVersion:%d, newVersion:%d", oldVersion, newVersion);
	        for (int i=0; i<DBTables.length; i++) {
	            try {
					Table o = (Table) DBTables[i].newInstance();
					o.upgradeTable(db, oldVersion, newVersion);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
	        }
		}
	}
	
	public static void init(Application app)
	{
		DatabaseHelper dbHelper = new DatabaseHelper(app);
		
		// Reopening closes the earlier handle before a new one replaces it.
		if (db!=null)
		{
			db.close();
			db = null;
		}
		
		SQLiteDatabase.releaseMemory();
		
		// getWritableDatabase runs onCreate or onUpgrade as needed before it returns, and throws
		// if the database cannot be opened.
		db = dbHelper.getWritableDatabase();
	}

	public static SQLiteDatabase getDatabase(){
		return db;
	}
}
