/*
 * Stores a Bluetooth speaker's record in a local SQLite table and also serves as a JSON model for
 * server replies. Fields marked DatabaseField become columns through the shared
 * DatabaseTableBuilder, while the JsonIgnore flags hold runtime link state that JSON never
 * carries. save() writes the current object through the provider's database inside one
 * transaction, matching on the unique Bluetooth address, and query() reads a row back by that same
 * address. The nested string classes give named values for the color, type and texture columns.
 */
package com.pridarix.companion.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.annotations.Builder;
import com.pridarix.annotations.DatabaseField;
import com.pridarix.annotations.DatabaseTableBuilder;
import com.pridarix.annotations.Table;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.util.JBLog;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Device extends Table {
	private static final String TAG = Device.class.getSimpleName();
	
	/**
	 * One shared table helper built from this class's annotations; createTable, upgradeTable, save
	 * and query all go through it.
	 */
	public static final DatabaseTableBuilder<Device> builder = new DatabaseTableBuilder<Device>(Device.class);
	
	/**
	 * Marked unique, and it is the column that both save() and query() match rows on.
	 */
	@DatabaseField(unique=true)
	public String  bt_address;
	@DatabaseField
	public String  long_name;
	@DatabaseField
	public int     uid;
	@DatabaseField
	public boolean is_connected = false;
	/**
	 * JsonIgnore keeps these link flags out of JSON, and they carry no DatabaseField mark.
	 */
	@JsonIgnore public boolean acl_connected;
	@JsonIgnore public boolean a2dp_connected;
	
	/**
	 * Shape of a server reply with an error slot and a device slot; its Builder parses that JSON.
	 */
	public static class Response {
		public static final Builder<Response> builder = new Builder<Response>(Response.class);
		
		public MyJbError error;
		public Device    device;
	}
	
	public static class Texture {
		public static final String None         = "none";
		public static final String Ridge        = "ridge";
		public static final String Prism        = "prism";
		public static final String Snowflake    = "snowflake";
		public static final String Dot          = "dot";
		public static final String Silverlining = "silverlining";
		public static final String Scales       = "scales";
		public static final String Smokescreen  = "smokescreen";
		public static final String Thinker      = "thinker";
		public static final String Escher       = "escher";
		public static final String Hero         = "hero";
		public static final String Shadow       = "shadowbox";
		public static final String Denim        = "denim";
		public static final String Diamond      = "diamond";
		public static final String Facet        = "facet";
		public static final String Midnight     = "midnight";
		public static final String Streak       = "streak";
		public static final String Cross        = "cross";
		public static final String Plain        = "plain";
	}
	
	public static class Color {
		public static final String BightBlue = "bright_blue";
		public static final String Purple    = "purple";
		public static final String Blue      = "blue";
		public static final String Green     = "green";
		public static final String Orange    = "orange";
		public static final String Yellow    = "yellow";
		public static final String Brown     = "brown";
		public static final String Red       = "red";
		public static final String White     = "white";
		public static final String Black     = "black";
		public static final String Aqua      = "aqua";
		public static final String Silver    = "silver";
		public static final String Graphite  = "graphite";
		public static final String Grey      = "grey";
	}
	
	public static class Type {
		public static final String Jambox      = "jambox";
		public static final String Mberry      = "mberry";
		public static final String BigJambox   = "big_jambox";
		public static final String Era         = "era";
		public static final String IconHd      = "icon_hd";
		public static final String Icon        = "icon";
		public static final String Edison      = "edison";
		public static final String Watson      = "watson";
	}
	
	@DatabaseField
	public String  color;
	@DatabaseField
	public String  type;
	@DatabaseField
	public String  texture;
	@DatabaseField
	public String  firmware_version;
	@DatabaseField
	public String  serial_number;
	@DatabaseField
	public String  device_status_change_time;
	@DatabaseField
	public String  latitude;
	@DatabaseField
	public String  longitude;
	@DatabaseField
	public String  name;
	@DatabaseField
	public boolean spp;
	@DatabaseField
	public String  audio_app_id;
	@DatabaseField
	public String  dial_app_id;
	@DatabaseField
	public String  dial_app_audio_file;
	@DatabaseField
	public String  voice_app_audio_file;
	@DatabaseField
	public boolean update_available;
	@DatabaseField
	public boolean updater_sync_required;
	
	/**
	 * Any version change drops the table and creates it again, so stored devices are discarded
	 * rather than migrated.
	 */
	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		builder.dropTable(db);
		builder.createTable(db);
	}
	
	@Override
	public void createTable(SQLiteDatabase db) {
		builder.createTable(db);
	}
	
	/**
	 * Works as an upsert keyed by address: it first tries to update the row whose bt_address
	 * equals this object's, and inserts only when that update reports no match.
	 */
	public void save() {
		final SQLiteDatabase db = CompanionProvider.getDatabase();
		
		// The transaction makes the update and the insert one unit, so an exception between them
		// leaves no partial write.
		db.beginTransaction();
		try {
			// update the existing row for this address, insert if there is none
			if (!builder.updateWhereEquals(db, this, "bt_address"))
				builder.insert(db, this);
			
			// This line is reached only when neither call threw; without it, endTransaction rolls
			// the work back.
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			JBLog.e(TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Looks a device up by its Bluetooth address alone, using the provider's shared database.
	 */
	public static Device query(String bt_address) {
		return builder.query(CompanionProvider.getDatabase(), "bt_address", bt_address);
	}
}
