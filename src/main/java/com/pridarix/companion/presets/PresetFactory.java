/*
 * Maps a preset to a row of the presets table through the annotated fields and the shared builder.
 * The row holds the preset's name, playlist id, service type name and the current user id. save
 * upserts the row, delete removes it, fromDb reads rows back, and load turns a row into a Preset
 * via MusicService. save and delete run inside a transaction and catch argument and SQLite errors
 * rather than throwing. Both then make PresetPlayer rebuild its chain of presets.
 */
package com.pridarix.companion.presets;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.annotations.DatabaseField;
import com.pridarix.annotations.DatabaseTable;
import com.pridarix.annotations.DatabaseTableBuilder;
import com.pridarix.annotations.Table;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.util.JBLog;
import com.pridarix.util.Utils;

@DatabaseTable(name = "presets")
public class PresetFactory extends Table {
	private static final String TAG = PresetFactory.class.getSimpleName();

	//@formatter:off
	public PresetFactory() {}
	
	public PresetFactory(Preset preset) {
		playlist_name = preset.name();
		playlist_id = preset.id();
		// Stores the enum constant's name. load reads it back with valueOf, which throws
		// IllegalArgumentException for a name that no longer exists.
		music_service = preset.type().name();
		user_xid = Utils.getUserXid();
	}
	
	@DatabaseField
	public String playlist_name;

	@DatabaseField
	public String playlist_id;

	@DatabaseField
	public String music_service;

	@DatabaseField
	public String user_xid;

	// @formatter:on

	public static final DatabaseTableBuilder<PresetFactory>	builder	= new DatabaseTableBuilder<PresetFactory>(PresetFactory.class);

	/**
	 * Any version change drops and recreates the table, so stored presets are lost.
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

	public Preset load() {
		final Preset.Type type = Preset.Type.valueOf(music_service);
		// reloadPresets skips any row for which getPlaylist returns null.
		final MusicService service = MusicService.get(type);
		return service.getPlaylist(playlist_id);
	}

	protected void save() {
		SQLiteDatabase db = CompanionProvider.getDatabase();

		db.beginTransaction();
		try {
			// The match key is service, user and playlist id. When the update reports that no row
			// changed, the code falls through to an insert, so saving the same playlist again
			// keeps one row.
			final String sel = "music_service = ? AND user_xid = ? AND playlist_id = ?";
			final String[] args = new String[] {
					music_service,
					Utils.getUserXid(),
					playlist_id
			};
			if (!builder.update(db, this, sel, args)) {
				builder.insert(db, this);
			}
			// Reached only when no exception was thrown; otherwise endTransaction rolls the
			// changes back.
			db.setTransactionSuccessful();
		}
		catch (final IllegalArgumentException iae) {
			iae.printStackTrace();
		}
		catch (SQLiteException ex) {
			JBLog.e(TAG, ex.getMessage());
		}
		finally {
			db.endTransaction();
		}
		// Runs whether or not the write succeeded.
		PresetPlayer.instance().reloadPresets();
	}

	public void delete() {
		SQLiteDatabase db = CompanionProvider.getDatabase();

		db.beginTransaction();
		try {
			// Deletes by the row id inherited from Table.
			builder.delete(db, id);
			db.setTransactionSuccessful();
		}
		catch (final IllegalArgumentException iae) {
			iae.printStackTrace();
		}
		catch (SQLiteException ex) {
			JBLog.e(TAG, ex.getMessage());
		}
		finally {
			db.endTransaction();
		}
		PresetPlayer.instance().reloadPresets();
	}

	public static PresetFactory[] fromDb() {
		// With no signed-in user no query runs, and the result is an empty array.
		if (Utils.getUserXid() == null) return new PresetFactory[] {};

		SQLiteDatabase db = CompanionProvider.getDatabase();
		try {
			// order latest presets first
			String orderBy = "_id DESC";
			final String selection = "user_xid = ?";
			final String[] args = new String[] { Utils.getUserXid() };

			return builder.query(db, null, selection, args, orderBy, null);
		}
		catch (final IllegalArgumentException iae) {
			iae.printStackTrace();
		}
		catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return new PresetFactory[] {};
	}

	/**
	 * Returns null when the query throws.
	 */
	public static PresetFactory fromDb(long id) {
		SQLiteDatabase db = CompanionProvider.getDatabase();
		PresetFactory result = null;
		try {
			result = builder.query(db, id);
		}
		catch (final IllegalArgumentException iae) {
			iae.printStackTrace();
		}
		catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return result;
	}
}
