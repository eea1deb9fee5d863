/*
 * Shows one music service's playlists as a list, or a sign-in prompt in its place while the
 * service is not authorized. While resumed, the fragment is registered as a service listener.
 * Playlist events reload the adapter's array from service.getPlaylists(), and sign-in events
 * switch which of the two views is visible. Tapping a playlist that has tracks saves it and
 * finishes the host activity, while tapping an empty one shows a toast. For every service other
 * than LocalMusicService, the list gets one extra last row that signs out.
 */
package com.pridarix.companion.presets;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.R;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.util.Fonts;

/**
 * @see MusicService
 */
public class MusicServiceFragment extends Fragment implements MusicService.MusicServiceListener {
	private static final String TAG = MusicServiceFragment.class.getSimpleName();
	private final MusicService service;
	private PlayListAdapter adapter;
	private ListView listView;
	private TextView tvSignin;
	
	/**
	 * Constructor
	 */
	MusicServiceFragment( MusicService service ) throws NullPointerException {
		// Every lifecycle method uses the service, so a null one is rejected here rather than on
		// first use.
		if (service == null)
			throw new NullPointerException("MusicService is null");
		this.service = service;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_service_layout, null, false);
        adapter = new PlayListAdapter();

        listView = (ListView) view.findViewById( R.id.lvPlaylists );
        listView.setAdapter( adapter );
        listView.setBackgroundColor( Color.WHITE);
        listView.setCacheColorHint( Color.WHITE);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener( playlistClick );
        listView.setPadding(20, 0, 20, 0);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        
        tvSignin = (TextView)view.findViewById( R.id.tvSignin );
        tvSignin.setText(getResources().getString(R.string.tap_to_add_playlist, service.type().toString().toUpperCase()));

        // Notify the user when there are no native playlists
        if ( service instanceof LocalMusicService && service.getPlaylists().length == 0 ) {
            Toast toast = Toast.makeText(getActivity(), R.string.no_native_music_player_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    
        return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs after onCreateView, so both views exist; the choice made here matches what
		// the SignedIn and SignedOff events set later.
		if ( !service.authorized() ){
	        tvSignin.setVisibility( View.VISIBLE);
	        listView.setVisibility( View.INVISIBLE);
		} else {
	        tvSignin.setVisibility( View.INVISIBLE);
	        listView.setVisibility( View.VISIBLE);
	        
		}
	}

    protected void authorize(){
    	// Only an unauthorized service is asked to sign in, so tapping again while signed in does
    	// nothing.
    	if ( !service.authorized())
    		service.signin(getActivity());
    }

	protected boolean isAuthorized(){
		return service.authorized();
	}

    protected int getImageResource(){
    	 return service.getImageResource();
    }

	@Override
	public void onResume() {
		super.onResume();
        // Reloads the list once before registering, because events sent while paused were not
        // received.
        onMusicServiceEvent( MusicService.MusicServiceEvent.PlaylistUpdated );
		MusicService.addListener(this);

		 // Page View Tracking
	    SystemEvents pageEvent = SystemEvents.getPageViewEvent( TAG + ":" + service.type().toString().toUpperCase());
	    SystemEvents.builder.insert(CompanionProvider.getDatabase(), pageEvent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the static listener set only holds this
		// fragment while it is in the foreground.
		MusicService.removeListener(this);
	}

	@Override
	public void onMusicServiceEvent(MusicService.MusicServiceEvent what) {
		switch( what ){
		case PlaylistUpdated:
		case PlaylistAdded:
		case PlaylistRemoved:
            adapter.playlists = service.getPlaylists();
            adapter.notifyDataSetChanged();
            listView.smoothScrollToPosition(0);
            break;
		case SignedIn:
            tvSignin.setVisibility( View.INVISIBLE);
            listView.setVisibility( View.VISIBLE);
			break;
		case SigninFailed:
		case SignedOff:
		case SigninCancelled:		
			// A failed or cancelled sign-in is ignored while an earlier authorization still holds;
			// otherwise the list is emptied so no stale playlists stay behind the prompt.
			if ( !service.authorized() ){		
	            tvSignin.setVisibility( View.VISIBLE);
	            listView.setVisibility( View.INVISIBLE);
	            adapter.playlists = new Preset[0];
	            adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Listener that handles playlist item touches
	 * 
	 * @see AdapterView.OnItemClickListener
	 */
	private AdapterView.OnItemClickListener playlistClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Type 1 is only the sign-out row after the last playlist, as set by getItemViewType.
			if ( adapter.getItemViewType( position) == 1) { // signout
				service.signout();
			} else {
				Preset preset = adapter.playlists[position];
				// Only a playlist whose size() is above zero is saved and closes the activity;
				// otherwise the screen stays open and shows a toast.
				if ( preset.size() > 0 ) {
					// Select this playlist
					preset.save();
					getActivity().finish();
				} else {
					// Notify that the playlist has no tracks
					int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
					// pad is 10 dp in pixels, for example 20 px at a display density of 2.0; it
					// spaces the icon placed on the toast's own message view from the text.
					Toast toast = Toast.makeText(getActivity(), R.string.error_no_tracks, Toast.LENGTH_SHORT);
					TextView tv = (TextView)(toast.getView().findViewById(android.R.id.message));
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.preset_remove, 0, 0, 0);
					tv.setCompoundDrawablePadding(pad);
					toast.show();
	
				}
			}
		}

	};

	/**
	 * Playlist Adapter Class
	 * 
	 * @see android.widget.ListAdapter
	 * @see android.widget.BaseAdapter
	 */
    public class PlayListAdapter extends BaseAdapter {

        /**
         * Replaced as a whole by onMusicServiceEvent; positions at or past its length are the
         * sign-out row.
         */
        Preset[] playlists;
        
        PlayListAdapter() {
            playlists = service.getPlaylists();
        }
	
        @Override
        public int getViewTypeCount() {
        	// Two types let ListView recycle playlist rows and the sign-out row separately, so a
        	// view of one kind is never passed back as convertView for the other.
        	return 2;
        }
        
        @Override 
        public int getItemViewType( int position ) {
        	// With 3 playlists, positions 0 to 2 give 0 and position 3 gives 1.
        	return position < playlists.length ? 0 : 1;
        }
        
        @Override
        public int getCount() {
        	// LocalMusicService has no sign-out row: with 3 playlists its count is 3, while any
        	// other service has count 4, with sign-out at position 3.
        	return service instanceof LocalMusicService ? playlists.length : playlists.length + 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from playlists by position, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            if ( convertView == null ){
                if ( getItemViewType(position) == 0 ){                 
                    convertView = new SongView( getActivity() );
                } else {              // signout
                	convertView = getActivity().getLayoutInflater().inflate( R.layout.music_service_signout, null, false);
                	TextView tvSignout = (TextView)convertView.findViewById(R.id.tvSignout);
                	tvSignout.setTypeface( Fonts.tfGothamBook);
                	tvSignout.setText( getResources().getString(R.string.signout_of, service.type().toString().toUpperCase()));
                }
    
            }
            
            // Only playlist rows are bound again on each call; the sign-out row's text is set
            // once, when it is inflated.
            if ( convertView instanceof SongView )
                ((SongView)convertView).create( playlists[position] );
            
            return convertView;

        }
        
    }
    
	 /** 
     *  Custom View derivative - list view item
     */
    private class SongView extends RelativeLayout {
        
        TextView tvTitle;

        public SongView( Context context ) {
            super( context );
            
            setBackgroundColor( Color.TRANSPARENT );
            
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            lp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
            lp.addRule( RelativeLayout.CENTER_VERTICAL );

            tvTitle = new TextView( context );
            tvTitle.setLayoutParams( lp );
            tvTitle.setTextAppearance( context, android.R.style.TextAppearance_Medium_Inverse );
            tvTitle.setBackgroundColor( Color.TRANSPARENT );
            tvTitle.setPadding(10, 20, 10, 20);
            tvTitle.setSingleLine();
            tvTitle.setEllipsize( TextUtils.TruncateAt.END );
            tvTitle.setTypeface( Fonts.tfGothamBold );
            addView( tvTitle );
        }

        void create( Preset pl){
        	String title = pl.name();
            // A null name stays null instead of failing in toUpperCase.
            tvTitle.setText( title == null ? null : title.toUpperCase());
        }

    }

}
