package com.pridarix.annotations;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.pridarix.util.JSONDef;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 *
 * @implNote - This class declares the table level methods for a table within
 * 				the Database. It is based on the BaseColumns interface from Android.
 * 			 - Also provides request id and sync state column names.
 */
public abstract class Table implements BaseColumns, JSONDef {

	public final static String REQUEST_ID = "request_id";
	public final static String SYNC_STATE = "sync_state";
	
	/**
	 * Stored in column _ID from BaseColumns and used as the table's primary key.
	 * DatabaseTableBuilder.insert writes the new row id back here. It is left out of JSON.
	 */
	@DatabaseField(key = true, name=_ID) @JsonIgnore
	public long id;

	/**
	 * Provides a way to create a table within the Database
	 */
	public abstract void createTable(SQLiteDatabase db);
	/**
	 * Provides a way to upgrade a table within the Database.
	 */
	public abstract void upgradeTable(SQLiteDatabase db, int oldVer, int newVer);
}
