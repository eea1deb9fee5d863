/*
 * Stores one row of saved credentials per music service and user in the music_services table, and
 * turns a stored row back into the matching MusicService singleton. fromDb finds the current
 * user's row for a service type and load maps its music_service name to a service. save writes the
 * row back inside one transaction: it updates the current user's row for that service, or inserts
 * one when nothing matched.
 */
package com.pridarix.companion.presets;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.annotations.DatabaseField;
import com.pridarix.annotations.DatabaseTable;
import com.pridarix.annotations.DatabaseTableBuilder;
import com.pridarix.annotations.Table;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.util.Utils;

/**
 * Utility class storing MusicService credential information.
 * 
 */
@DatabaseTable(name = "music_services")
public class MusicServiceFactory extends Table {

	/**
	 * Built from this class's annotated fields; every table operation here goes through it.
	 */
	public static final DatabaseTableBuilder<MusicServiceFactory> builder = new DatabaseTableBuilder<MusicServiceFactory>(
			MusicServiceFactory.class);

	@DatabaseField
	public String music_service;

	@DatabaseField
	public String user_xid;

	@DatabaseField
	public String credentials;

	/** Constructor */
	public MusicServiceFactory() {
	}

	/** Constructor */
	public MusicServiceFactory( Preset.Type service, String credentials ) {
		// The enum name is stored so that load can turn it back with Preset.Type.valueOf.
		this.music_service = service.name();
		this.user_xid = Utils.getUserXid();
		this.credentials = credentials;
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) {
		// Any version change drops the table and recreates it empty, so every stored credential is
		// lost.
		builder.dropTable(db);
		builder.createTable(db);
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		builder.createTable(db);
	}

	/**
	 * Load a Music Service 
	 * 
	 * @return MusicService
	 */
	public MusicService load() {
		MusicService service = null;
		try {

			// valueOf throws on a null or unknown name, and the catch then returns null;
			// MusicService.get also returns null for types other than Spotify and Local.
			Preset.Type type = Preset.Type.valueOf(music_service);
			service = MusicService.get(type);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return service;
	}

	/**
	 * Save music service credentials to db
	 */
	protected void save() {
		SQLiteDatabase db = CompanionProvider.getDatabase();
		db.beginTransaction();
		try {
            
            // Matches on the current user's xid, not on this object's user_xid field.
            String where = "music_service = ? AND user_xid = ?";
            String[] paramValues = { 
            		music_service, 
            		Utils.getUserXid()
                    };
            
			if ( !builder.update(db, this, where, paramValues) )
				builder.insert(db, this );

			db.setTransactionSuccessful();

		} catch (IllegalArgumentException e) {

			e.printStackTrace();

		} catch (SQLiteException e) {

			e.printStackTrace();

		} finally {

			// If setTransactionSuccessful was not reached, ending the transaction rolls it back,
			// so a caught exception leaves the table unchanged and the caller is not told.
			db.endTransaction();
		}
	}

	/**
	 * Static utility for fetching the stored entry of a music service
	 * 
	 * @param service - music service type
	 * @return MusicServiceFactory entry of the current user, or null
	 */
	public static MusicServiceFactory fromDb(Preset.Type service) {

		MusicServiceFactory msf = null;

		String user_xid = Utils.getUserXid();
		// With no current user there is nothing to match, so the database is not touched.
		if (user_xid == null)
			return null;

		SQLiteDatabase db = CompanionProvider.getDatabase();

		try {

            String where = "music_service = ? AND user_xid = ?";
            String[] paramValues = { 
            		service.name(), 
            		user_xid
                    };
					
			MusicServiceFactory[] msfArr = builder.query(db, null,
					where,
					paramValues, null, "1");
			if ( msfArr != null && msfArr.length > 0)
				msf = msfArr[0];
		} catch (IllegalArgumentException e) {

			e.printStackTrace();

		} catch (SQLiteException e) {

			e.printStackTrace();

		}

		return msf;
	}

}
