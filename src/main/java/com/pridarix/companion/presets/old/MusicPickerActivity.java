/*
 * Shows a portrait, title-less list of music tracks from external media storage, sorted by title,
 * with a checkbox on each row. onCreate queries the media store once and hands the cursor to
 * MediaCursorAdapter, which builds or refills one SongView row per track. Rows share checkedIds
 * with the activity. A click adds or removes the row's current track id, and each rebind restores
 * the checkbox from that set, so ticks survive row recycling. The cursor is released in onDestroy.
 */
package com.pridarix.companion.presets.old;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.companion.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class MusicPickerActivity extends Activity {
	private static final String TAG = MusicPickerActivity.class.getSimpleName();

	private LinearLayout 				layout;
	private ListView	 				listView;
	private MediaCursorAdapter adapter;
	/**
	 * Ids of ticked tracks (media store _ID values). This set is the only record of checkbox
	 * state, because list rows are reused for different tracks while scrolling.
	 */
	private final Set<Long> checkedIds = new HashSet<Long>();
    /**
     * One drawable instance serves as the background of every SongView row, so a change to it
     * shows on all rows at once.
     */
    private GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {-1,-2039584});



    public MusicPickerActivity(){
        backgroundGradient.setCornerRadius(0f);
    }

	@Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which is called at the end of onCreate, because window
        // features cannot be requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		layout	= new LinearLayout(this);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.TOP);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		layout.setId(400);

		// Keeps only rows whose IS_MUSIC flag is non-zero.
		String select = android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0";

		// SongView.create looks up each of these columns by name, so dropping one here makes
		// getColumnIndex return -1 for it.
		String[] projection = {	MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE
		};

		// Sorted ascending by title using localized collation. The query runs on the calling
		// thread while the activity is being created.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, select, null, MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");

    	adapter = new MediaCursorAdapter(this, cursor);

		listView = new ListView(this);

		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		listView.setAdapter(adapter);
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(4);
		listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {-1, Color.GRAY}));
		listView.setId(402);

		layout.addView(listView);

		setContentView(layout);

    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// changeCursor(null) detaches the query cursor from the adapter and closes it, which
			// releases what the onCreate query opened.
			adapter.changeCursor(null);
		}
	}

	/**
	 * Adapts the track cursor to SongView rows. newView builds a row and bindView refills a
	 * recycled one; both delegate to SongView.create, which reads the cursor's current position.
	 */
	public class MediaCursorAdapter extends CursorAdapter {

		public MediaCursorAdapter(Context context, Cursor c) {
			// Flags 0 turn off auto-requery and content observation, so the list stays as it was
			// first queried.
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			SongView v = new SongView(context);
            v.create(cursor);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The cast holds because newView only ever creates SongView rows for this adapter.
			SongView v = (SongView) view;
            v.create(cursor);
		}

	}

    /**
     * One list row: album art on the left, the title with the artist beneath it, and a checkbox on
     * the right. trackId is rewritten on every bind, and that is what ties the checkbox listener
     * to the track currently shown.
     */
    private class SongView extends RelativeLayout {

        Context context;
        ImageView	ivArtwork;
        TextView	tvTitle;
        TextView	tvArtist;
        CheckBox	cb;
        long		trackId;
        float		pad;

        public SongView(Context context)
        {
            super(context);
            this.context = context;

            // Every row shares id 1000; the child ids set below are the ones the relative-layout
            // rules refer to.
            setId(1000);
            setBackgroundDrawable(backgroundGradient);

            // Used only as the checkbox's bottom padding.
            pad = 10;

            RelativeLayout.LayoutParams artworkLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            artworkLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            artworkLayout.addRule(RelativeLayout.CENTER_VERTICAL);

            ivArtwork = new ImageView(context);
            ivArtwork.setLayoutParams(artworkLayout);
            ivArtwork.setBackgroundColor(Color.TRANSPARENT);
            ivArtwork.setId(1001);
            ivArtwork.setImageResource(R.drawable.noalbumcover);

            RelativeLayout.LayoutParams songNameLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // RIGHT_OF needs the artwork's id, which is why setId(1001) is called before this rule
            // is built.
            songNameLayout.addRule(RelativeLayout.RIGHT_OF, ivArtwork.getId());

            tvTitle = new TextView(context);
            tvTitle.setLayoutParams(songNameLayout);
            tvTitle.setTextAppearance(context, android.R.style.TextAppearance_Medium_Inverse);
            tvTitle.setBackgroundColor(Color.TRANSPARENT);
            Typeface tf = tvTitle.getTypeface();
            tvTitle.setTypeface(tf, Typeface.BOLD);
            tvTitle.setPadding(10,0,0,0);
            tvTitle.setSingleLine();
            tvTitle.setId(1002);

            RelativeLayout.LayoutParams albumNameLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            albumNameLayout.addRule(RelativeLayout.RIGHT_OF, ivArtwork.getId());
            // Puts the artist line under the title, using the id 1002 already set on tvTitle.
            albumNameLayout.addRule(RelativeLayout.BELOW, tvTitle.getId());

            tvArtist = new TextView(context);
            tvArtist.setLayoutParams(albumNameLayout);
            tvArtist.setTextAppearance(context, android.R.style.TextAppearance_Small_Inverse);
            tvArtist.setBackgroundColor(Color.TRANSPARENT);
            tvArtist.setTextColor(Color.GRAY);
            tvArtist.setPadding(10,0,0,0);
            tvArtist.setSingleLine();
            tvArtist.setId(1003);

            RelativeLayout.LayoutParams checkBoxLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            checkBoxLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            checkBoxLayout.addRule(RelativeLayout.CENTER_VERTICAL);

            cb = new CheckBox(context);
            // Reads trackId when the click happens, not when the listener is made, so a recycled
            // row updates the set for the track it shows now.
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        checkedIds.add(trackId);
                    } else {
                        checkedIds.remove(trackId);
                    }
                }
            });
            cb.setLayoutParams(checkBoxLayout);
            cb.setBackgroundColor(Color.TRANSPARENT);
            cb.setId(1004);
            cb.setPadding(0,0,0,(int) pad);

            addView(ivArtwork);
            addView(tvTitle);
            addView(tvArtist);
            addView(cb);

        }

        /**
         * Fills the row from the cursor's current position and restores its tick state. Example: a
         * track with _ID 42 that was ticked earlier shows checked again when scrolled back into
         * view, because checkedIds still holds 42.
         */
        void create(Cursor cursor)
        {
            int dataIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int titleIdx = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

            cursor.getString(dataIdx);
            String title = cursor.getString(titleIdx);
            String artist = cursor.getString(artistIdx);
            long id = cursor.getLong(albumIdx);
            trackId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            // Must follow the trackId assignment. setChecked does not fire the click listener, so
            // restoring state here never changes checkedIds.
            cb.setChecked(checkedIds.contains(trackId));

            tvTitle.setText(title);
            tvArtist.setText(artist);

            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, id);

            Bitmap bitmap = null;
            try{
                bitmap = MediaStore.Images.Media.getBitmap(MusicPickerActivity.this.getContentResolver(), albumArtUri);
            }catch(FileNotFoundException exception){
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noalbumcover);
            } catch (IOException e) {
                    // Any other I/O error leaves bitmap null, and that null is what the next line
                    // sets on the image view.
                    e.printStackTrace();
            }
   								ivArtwork.setImageBitmap(bitmap);

        }

    }

}
