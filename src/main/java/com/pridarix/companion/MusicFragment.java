/*
 * Shows the user's saved music presets as a list of bubble collages, newest first, with rows
 * alternating left and right, and lets the user open, add or delete presets. onCreate converts the
 * per-layout bubble diameters from dp to pixels and resolves a theme color. onCreateView wires the
 * click handlers, which all share the showActionMenu flag that switches delete mode on and off.
 * onResume rebuilds the list from the database through PresetFactory and registers for
 * MusicService events, and onPause unregisters. The inner adapter keys presets by factory id and
 * picks one of five bubble layouts per row; its delete handler removes a preset from the list, the
 * player and the database.
 */
package com.pridarix.companion;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.companion.api.PresetImageLoader;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.presets.LocalPreset;
import com.pridarix.companion.presets.MusicPlayerActivity;
import com.pridarix.companion.presets.MusicService;
import com.pridarix.companion.presets.MusicServicePager;
import com.pridarix.companion.presets.Preset;
import com.pridarix.companion.presets.PresetFactory;
import com.pridarix.companion.presets.PresetPlayer;
import com.pridarix.companion.presets.SpotifyPreset;
import com.pridarix.util.Fonts;

public class MusicFragment extends Fragment implements MusicService.MusicServiceListener {

  private static final String TAG = MusicFragment.class.getSimpleName();
  
  /**
   * Holds the presets shown in lv. Its presets map is filled by loadPresets and read by the click
   * listeners, which look entries up by the adapter's item id.
   */
  protected PresetsAdapter adapter = new PresetsAdapter();
  private RelativeLayout presetsCloudLayout;
  private ListView lv;
  private ImageView ivAddPreset;
  /**
   * When true, every row shows a delete button and ivAddPreset is hidden. A long press switches it
   * on, and taps on the background, the add button or a row switch it off.
   */
  protected boolean showActionMenu;

  /**
   * Each diametersN array matches defaultImagesN and the bubble ImageViews of layoutBubblesN index
   * by index. The pixel values are filled in onCreate, because converting them needs resources and
   * display metrics.
   */
  private int[] diameters0;
  private int[] defaultImages0 = {R.drawable.circle_1_1, R.drawable.circle_1_2,
      R.drawable.circle_1_3, R.drawable.circle_1_4};

  private int[] diameters1;
  private int[] defaultImages1 = {R.drawable.circle_1_5, R.drawable.circle_1_6,
      R.drawable.circle_1_7};

  private int[] diameters2;
  private int[] defaultImages2 = {R.drawable.circle_1_8, R.drawable.circle_1_9,
      R.drawable.circle_1_10, R.drawable.circle_1_11};

  private int[] diameters3;
  private int[] defaultImages3 = {R.drawable.circle_1_12, R.drawable.circle_1_13,
      R.drawable.circle_1_14};

  private int[] diameters4;
  private int[] defaultImages4 = {R.drawable.circle_1_9, R.drawable.circle_1_15,
      R.drawable.circle_1_12, R.drawable.circle_1_16};

  
  private int defaultThemeColor;
  private static final int ADD_PRESET = 3;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Sizes are given in dp and cast down to whole pixels for the screen density; for example, 80
    // dp at density 2.0 gives 160 px. The array lengths (4, 3, 4, 3, 4) must be at least the
    // bubble counts that getView uses for layouts 0 to 4.
    diameters0 = new int[] {
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 104,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74,
            getResources().getDisplayMetrics())
    };

    diameters1 = new int[] {
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105,
            getResources().getDisplayMetrics())
    };

    diameters2 = new int[] {
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 47,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65,
            getResources().getDisplayMetrics())
    };

    diameters3 = new int[] {
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 114,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,
            getResources().getDisplayMetrics())
    };

    diameters4 = new int[] {
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
            getResources().getDisplayMetrics()),
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
            getResources().getDisplayMetrics())
    };
    
    // Resolves the homeBackground theme attribute to a style resource, then reads that style's
    // background color, falling back to black. The color fills the label of the preset now
    // playing.
    int[] attrs = { android.R.attr.background };
    TypedValue outValue = new TypedValue();
    getActivity().getTheme().resolveAttribute(R.attr.homeBackground, outValue, true);
    TypedArray styled = getActivity().obtainStyledAttributes(outValue.resourceId, attrs);
    defaultThemeColor = styled.getColor(0, Color.BLACK);
    styled.recycle();

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.presets, null);
    // A tap on empty space only leaves delete mode and otherwise does nothing.
    view.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (showActionMenu) {
          showActionMenu = false;
          ivAddPreset.setVisibility(View.VISIBLE);
          adapter.notifyDataSetChanged();
        }

      }
    });
    ivAddPreset = (ImageView) view.findViewById(R.id.tvAddPreset);
    // In delete mode this tap only leaves the mode. Otherwise it opens MusicServicePager with the
    // slide-up transition.
    ivAddPreset.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        if (showActionMenu) {
          showActionMenu = false;
          ivAddPreset.setVisibility(View.VISIBLE);
          adapter.notifyDataSetChanged();
        } else {
          Intent i = new Intent(getActivity(), MusicServicePager.class);
          startActivity(i);
          getActivity().overridePendingTransition(R.anim.pull_up, R.anim.dummy);
        }
      }
    });

    lv = (ListView) view.findViewById(R.id.lvPresets);
    lv.setAdapter(adapter);
    lv.setBackgroundColor(getResources().getColor(R.color.light_grey));
    lv.setCacheColorHint(getResources().getColor(R.color.light_grey));

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (showActionMenu) {
          showActionMenu = false;
          ivAddPreset.setVisibility(View.VISIBLE);
          adapter.notifyDataSetChanged();
        } else {
          // Item ids are factory keys, so presets.get(id) finds the tapped preset directly.
          // Opening a preset other than the one loaded in PresetPlayer first resets its shuffle
          // and repeat settings; reopening the same preset keeps them.
          if(PresetPlayer.instance().getPreset() != null && !PresetPlayer.instance().getPreset().id().equals(adapter.presets.get(id).id())) {
            PresetPlayer.instance().resetShuffleRepeatSettings();
          }
          // The player screen receives the service type as its enum name, plus the playlist id and
          // name.
          Intent i = new Intent(getActivity(), MusicPlayerActivity.class);
          i.putExtra("MUSIC_SERVICE", adapter.presets.get(id).type().toString());
          i.putExtra("PLAYLIST_ID", adapter.presets.get(id).id());
          i.putExtra("PLAYLIST_NAME", adapter.presets.get(id).name());
          startActivity(i);
          getActivity().overridePendingTransition(R.anim.pull_up, R.anim.dummy);
        }
      }
    });

    lv.setDividerHeight(0);
    lv.setAdapter(adapter);

    // A long press toggles delete mode for all rows, and notifyDataSetChanged rebinds them so
    // getView shows or hides the delete buttons. Returning true consumes the press, so no item
    // click follows it.
    lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (showActionMenu) {
          ivAddPreset.setVisibility(View.VISIBLE);
          showActionMenu = false;
        } else {
          ivAddPreset.setVisibility(View.GONE);
          showActionMenu = true;
        }
        adapter.notifyDataSetChanged();
        return true;
      }
    });

    // This layout is shown instead of the list when no presets are stored. Tapping it opens the
    // same add screen as ivAddPreset.
    presetsCloudLayout = (RelativeLayout) view.findViewById(R.id.presetsCloudLayout);
    Fonts.setTypeface(presetsCloudLayout.findViewById(R.id.tvNoPresetsText), Fonts.tfGothamLight);

    presetsCloudLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Intent i = new Intent(getActivity(), MusicServicePager.class);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.pull_up, R.anim.dummy);
      }
    });

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.e(TAG, "onResume");
    // The map is emptied and rebuilt on each resume, so changes made on other screens appear.
    // loadPresets then refills it from the database.
    adapter.presets.clear();
    adapter.notifyDataSetChanged();

    PresetFactory[] factories = PresetFactory.fromDb();
    if (factories.length > 0) {
      presetsCloudLayout.setVisibility(View.GONE);
      loadPresets();
      // Scrolls to the top, where the newest preset sits.
      lv.setSelection(0);
    } else {
      presetsCloudLayout.setVisibility(View.VISIBLE);
    }

    // Registering here and removing in onPause means MusicService events reach the fragment only
    // between resume and pause.
    MusicService.addListener(this);
    SystemEvents pageView = SystemEvents.getPageViewEvent(TAG);
    SystemEvents.builder.insert(CompanionProvider.getDatabase(), pageView);
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.e(TAG, "onPause");
    MusicService.removeListener(this);
  }

  /**
   * Brings the adapter map in line with the stored factories. A factory whose load returns null
   * has its entry removed. A loaded preset is stored when it is a different object from the
   * current entry; the test compares references, so a new but equal instance still causes a
   * redraw. Keys are only added or updated from the listed factories, so an entry whose factory is
   * gone from the database stays until the next onResume clears the map.
   */
  private void loadPresets() {
    PresetFactory[] factories = PresetFactory.fromDb();
    for (int i = 0; i < factories.length; i++) {
      PresetFactory f = factories[i];

      Preset preset = f.load();
      if (preset == null) {
        if (adapter.presets.get(f.id) != null) {
          adapter.presets.remove(f.id);
          adapter.notifyDataSetChanged();
        }
      } else if (adapter.presets.get(f.id) != preset) {
        adapter.presets.put(f.id, preset);
        // The refresh is posted through runOnUiThread, so the redraw runs on the UI thread
        // whichever thread called loadPresets.
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            adapter.notifyDataSetChanged();
          }
        });
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void onMusicServiceEvent(MusicService.MusicServiceEvent e) {
    // Added, updated or removed playlists re-sync the map from the database. A playback start only
    // redraws, which moves the highlight to the playing row.
    if (e == MusicService.MusicServiceEvent.PlaylistUpdated || e == MusicService.MusicServiceEvent.PlaylistAdded
        || e == MusicService.MusicServiceEvent.PlaylistRemoved) {
      loadPresets();
    } else if (e == MusicService.MusicServiceEvent.PlaybackStarted) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Keeps presets in a LongSparseArray keyed by factory id, which holds its keys in ascending
   * order. Positions are read from the end of that order, so the highest key is row 0.
   */
  public class PresetsAdapter extends BaseAdapter {
    LongSparseArray<Preset> presets = new LongSparseArray<Preset>();

    @Override
    public int getCount() {
      return presets.size();
    }

    @Override
    public Preset getItem(int position) {
      return presets.get(getItemId(position));
    }

    // Newest preset (highest key) comes first
    @Override
    public long getItemId(int position) {
      // With keys 3, 7 and 9, position 0 gives keyAt(2) = 9 and position 2 gives keyAt(0) = 3.
      return presets.keyAt(getCount() - (position + 1));
    }

    private static final int PRESET_LIST_ITEM0 = 0;
    private static final int PRESET_LIST_ITEM1 = 1;
    private static final int PRESET_LIST_ITEM2 = 2;
    private static final int PRESET_LIST_ITEM3 = 3;
    private static final int PRESET_LIST_ITEM4 = 4;
    private static final int PRESET_LIST_ITEMS_TYPE_COUNT = 5;

    /**
     * Picks one of the bubble layouts for a row. With five or fewer presets the types run in
     * reverse, so the last row gets type 0; with 3 presets, rows 0, 1 and 2 get types 2, 1 and 0.
     * With more than five presets, rows 0 to 5 use their position as the type, and later rows
     * cycle by position % 5. Row 5 therefore returns 5, which getView handles in its default
     * branch as layout 0, and row 7 gets type 2.
     */
    private int getBubblesType(int position) {

      int bubblesType = PRESET_LIST_ITEM0;
      if (getCount() > 5) {
        if (position > 5) {
          int type = position % 5;
          switch (type) {
          case 0:
            bubblesType = PRESET_LIST_ITEM0;
            break;
          case 1:
            bubblesType = PRESET_LIST_ITEM1;
            break;
          case 2:
            bubblesType = PRESET_LIST_ITEM2;
            break;
          case 3:
            bubblesType = PRESET_LIST_ITEM3;
            break;
          case 4:
            bubblesType = PRESET_LIST_ITEM4;
            break;
          }
        } else {
          bubblesType = position;
        }
      } else {
        bubblesType = getCount() - (position + 1);
      }
      return bubblesType;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

      // A recycled row keeps the previous row's layouts, colors and listeners, so all five layouts
      // are hidden and each property below is set again before drawing.
      if (convertView == null) {
        convertView = getActivity().getLayoutInflater().inflate(R.layout.preset_list_item, null, false);
      }

      final LinearLayout rl = (LinearLayout) convertView;
      convertView.findViewById(R.id.layoutBubbles0).setVisibility(View.GONE);
      convertView.findViewById(R.id.layoutBubbles1).setVisibility(View.GONE);
      convertView.findViewById(R.id.layoutBubbles2).setVisibility(View.GONE);
      convertView.findViewById(R.id.layoutBubbles3).setVisibility(View.GONE);
      convertView.findViewById(R.id.layoutBubbles4).setVisibility(View.GONE);

      int numberOfImages = 4;
      int[] imageDiameters = diameters0;
      int [] pridarixDefaultImages = defaultImages0;
      View viewBubbles;

      int bubblesType = getBubblesType(position);

      // Types 1 and 3 use three bubbles and the others use four. The chosen diameter and
      // default-image arrays are indexed up to that count.
      switch (bubblesType) {
      case PRESET_LIST_ITEM0:
        viewBubbles = convertView.findViewById(R.id.layoutBubbles0);
        numberOfImages = 4;
        imageDiameters = diameters0;
        pridarixDefaultImages = defaultImages0;
        break;
      case PRESET_LIST_ITEM1:
        viewBubbles = convertView.findViewById(R.id.layoutBubbles1);
        numberOfImages = 3;
        imageDiameters = diameters1;
        pridarixDefaultImages = defaultImages1;
        break;
      case PRESET_LIST_ITEM2:
        viewBubbles = convertView.findViewById(R.id.layoutBubbles2);
        numberOfImages = 4;
        imageDiameters = diameters2;
        pridarixDefaultImages = defaultImages2;
        break;
      case PRESET_LIST_ITEM3:
        viewBubbles = convertView.findViewById(R.id.layoutBubbles3);
        numberOfImages = 3;
        imageDiameters = diameters3;
        pridarixDefaultImages = defaultImages3;
        break;
      case PRESET_LIST_ITEM4:
        viewBubbles = convertView.findViewById(R.id.layoutBubbles4);
        numberOfImages = 4;
        imageDiameters = diameters4;
        pridarixDefaultImages = defaultImages4;
        break;
      // This branch is reached by the type 5 that getBubblesType returns for row 5.
      default:
        viewBubbles = convertView.findViewById(R.id.layoutBubbles0);
        numberOfImages = 4;
        imageDiameters = diameters0;
        pridarixDefaultImages = defaultImages0;
      }

      viewBubbles.setVisibility(View.VISIBLE);

      final View ivDeleteLeft = rl.findViewById(R.id.ivDeleteLeft);
      final View ivDeleteRight = rl.findViewById(R.id.ivDeleteRight);
      ivDeleteLeft.setVisibility(View.GONE);
      ivDeleteRight.setVisibility(View.GONE);

      // In delete mode, even rows show the delete button on the right and odd rows show it on the
      // left, opposite the side their bubbles align to.
      if (showActionMenu) {
        if (position % 2 == 0)
          ivDeleteRight.setVisibility(View.VISIBLE);
        else
          ivDeleteLeft.setVisibility(View.VISIBLE);
      }

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // Rows alternate sides: bubbles on even positions align to the left and bubbles on odd
      // positions align to the right.
      params.addRule(position % 2 == 0 ? RelativeLayout.ALIGN_PARENT_LEFT
          : RelativeLayout.ALIGN_PARENT_RIGHT);
      viewBubbles.setLayoutParams(params);

      RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params2.addRule(position % 2 == 0 ? RelativeLayout.ALIGN_PARENT_LEFT
          : RelativeLayout.ALIGN_PARENT_RIGHT);

      // The label gets a 70 px margin on the side away from its alignment. This is a raw pixel
      // value, not dp.
      if (position % 2 == 0) {
        params2.setMargins(0, 0, 70, 0);
      } else {
        params2.setMargins(70, 0, 0, 0);
      }
      params2.addRule(position % 2 == 0 ? RelativeLayout.ALIGN_PARENT_LEFT
          : RelativeLayout.ALIGN_PARENT_RIGHT);
      params2.addRule(RelativeLayout.CENTER_VERTICAL);
      rl.findViewById(R.id.playlistLabelView).setLayoutParams(params2);

      TextView tv = (TextView) rl.findViewById(R.id.tvPlaylistName);
      // A preset without a name shows empty text; otherwise the name is shown in upper case.
      tv.setText(getItem(position).name() == null ? null : getItem(position).name().toUpperCase());
      tv.setTypeface(Fonts.tfGothamBold);

      // In order, this logs a delete event, drops the preset from the map, stops and clears the
      // player if it held this preset, deletes the stored factory, and then shows the empty-state
      // layout and leaves delete mode if no presets remain.
      View.OnClickListener onDelete = new View.OnClickListener() {
        public void onClick(View v) {

          long id = getItemId(position);
          // The preset is read before presets.remove, because after the removal getItem no longer
          // finds it.
          Preset preset = adapter.getItem(position);

          SystemEvents presetDeleted = SystemEvents.getPresetDeletedEvent(
              adapter.presets.get(id).type().ordinal(), adapter.presets.get(id).name(),
              adapter.presets.get(id).id());
          SystemEvents.builder.insert(CompanionProvider.getDatabase(), presetDeleted);

          presets.remove(id);

          // The test compares references, so only the same object that the player holds stops
          // playback.
          if (preset == PresetPlayer.instance().getPreset()) {
            PresetPlayer.instance().stop();
            PresetPlayer.instance().clear();
            PresetPlayer.instance().hideNotification(getActivity());
          }

          PresetFactory factory = PresetFactory.fromDb(id);
          factory.delete();
          // The count is re-read from the database after the delete, so it reflects the preset
          // just removed.
          int numberOfPresets = PresetFactory.fromDb().length;
          if (numberOfPresets == 0) {
            presetsCloudLayout.setVisibility(View.VISIBLE);
            ivAddPreset.setVisibility(View.VISIBLE);
            showActionMenu = false;
          } else
            presetsCloudLayout.setVisibility(View.GONE);
          adapter.notifyDataSetChanged();
        }
      };

      ivDeleteLeft.setOnClickListener(onDelete);
      ivDeleteRight.setOnClickListener(onDelete);

      final ImageView ivService = (ImageView) rl.findViewById(R.id.ivPresetRowServiceLogo);
      final ImageView ivDeleteXLeft = (ImageView) rl.findViewById(R.id.ivDeleteLeft);
      final ImageView ivDeleteXRight = (ImageView) rl.findViewById(R.id.ivDeleteRight);
      final TextView playlistName = (TextView) rl.findViewById(R.id.tvPlaylistName);

      final Preset preset = getItem(position);
      if (preset != null) {
        // The fourth bubble view is looked up only for the four-bubble layouts, matching the array
        // length.
        ImageView[] ivBubbles = new ImageView[numberOfImages];
        ivBubbles[0] = (ImageView) viewBubbles.findViewById(R.id.ivBubble1);
        ivBubbles[1] = (ImageView) viewBubbles.findViewById(R.id.ivBubble2);
        ivBubbles[2] = (ImageView) viewBubbles.findViewById(R.id.ivBubble3);
        if(numberOfImages > 3) {
          ivBubbles[3] = (ImageView) viewBubbles.findViewById(R.id.ivBubble4);
        }

        int size = preset.size();
        for (int i = 0, count = ivBubbles.length; i < count; i++) {
          
          final ImageView iv = ivBubbles[i];
          iv.setVisibility(View.VISIBLE);

          boolean greyscale = true;

          // The playing preset is highlighted with the theme color
          if (preset == PresetPlayer.instance().getPreset()) {
            // These row-wide colors and icons are set again on each bubble pass, with the same
            // result each time.
            rl.findViewById(R.id.playlistLabelView).setBackgroundColor(defaultThemeColor);

            if (preset instanceof SpotifyPreset) {
              ivService.setImageResource(R.drawable.spotify_punk_white);
            } else if (preset instanceof LocalPreset) {
              ivService.setImageResource(R.drawable.music_punk_white);
            } else
              ivService.setImageBitmap(null);
            playlistName.setTextColor(Color.WHITE);
            ivDeleteXLeft.setImageResource(R.drawable.delete_x);
            ivDeleteXRight.setImageResource(R.drawable.delete_x);
            greyscale = false;
          } else {
            rl.findViewById(R.id.playlistLabelView).setBackgroundColor(Color.WHITE);
            if (preset instanceof SpotifyPreset) {
              ivService.setImageResource(R.drawable.spotify_punk_black);
            } else if (preset instanceof LocalPreset) {
              ivService.setImageResource(R.drawable.music_punk_black);
            } else
              ivService.setImageBitmap(null);
            playlistName.setTextColor(Color.BLACK);
            ivDeleteXLeft.setImageResource(R.drawable.delete_x_black);
            ivDeleteXRight.setImageResource(R.drawable.delete_x_black);
          }

          // Bubble i shows track i modulo the track count, so a preset with 2 tracks fills four
          // bubbles with tracks 0, 1, 0 and 1. Each bubble also uses default image i and diameter
          // i. The playing preset's images stay in color while the others are greyscale. With no
          // tracks, the bubbles are cleared.
          if (size > 0)
            PresetImageLoader.loadImage(preset.getTrack(i % size), iv, pridarixDefaultImages[i], false, imageDiameters[i], greyscale);
          else
            iv.setImageDrawable(null);
        }
      }
      return rl;

    }

  }

  /**
   * Lets a host set delete mode from outside, hiding or showing the add button to match. It does
   * not redraw the list, so rows change only on the next notifyDataSetChanged.
   */
  public void setShowActionMenu(boolean value) {
    if (!value)
      ivAddPreset.setVisibility(View.VISIBLE);
    else
      ivAddPreset.setVisibility(View.GONE);
    showActionMenu = value;
  }
}
