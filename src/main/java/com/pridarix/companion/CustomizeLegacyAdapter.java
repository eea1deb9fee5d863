/*
 * Backs a five-row list for choosing what a single press shows: battery only, time only, or time
 * and battery. The choice is an integer kept as a string under "button_option" in the default
 * shared preferences. It is read in the constructor and written on each click. Row 0 is a title,
 * row 1 a separator and rows 2 to 4 the options, each mapping to option value position minus one.
 */
package com.pridarix.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.audiowidgets.PridarixService;
import com.pridarix.util.Fonts;

public class CustomizeLegacyAdapter extends BaseAdapter {

  // item view types
  static final int TITLE = 0;
  static final int SEPARATOR = 1;
  static final int ITEM = 2;

  private final Context context;
  private final Resources resources;
  private final HomeFragmentActivity activity;

  /**
   * Holds 1, 2 or 3 after a click, or the stored or default value at start; the row at position
   * value plus one shows the check icon.
   */
  private int pressToOption;

  private OnClickListener onItemSelection = new OnClickListener() {

    @Override
    public void onClick(View v) {

      // The tag is the row position, so tapping row 3 (time only) stores 2.
      pressToOption = ((Integer) v.getTag() - 1);

      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      // apply() saves the choice in the background, and the refresh moves the check icon to the
      // tapped row.
      sharedPref.edit().putString("button_option", Integer.toString(pressToOption)).apply();

      postNotifyDataSetChanged();
    }
  };

  CustomizeLegacyAdapter(HomeFragmentActivity activity) {

    this.context = activity;
    this.resources = context.getResources();
    this.activity = activity;

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    // The value is stored as a string, so it is parsed here; the service default is used when the
    // key is absent.
    pressToOption = Integer.parseInt(sharedPref.getString("button_option", String.valueOf(PridarixService.BUTTON_OPTION_DEFAULT)));
  }

  @Override
  public int getViewTypeCount() {
    return 3;
  }

  @Override
  public int getItemViewType(int position) {

    int result = ITEM;

    // Position 0 is the title, 1 the separator, and 2 to 4 are items.
    switch (position) {
    case 0:
      result = TITLE;
      break;
    case 1:
      result = SEPARATOR;
      break;
    default:
      result = ITEM;
      break;
    }

    return result;
  }

  @Override
  public int getCount() {
    return 5;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    if (getItemViewType(position) == TITLE) {

      if (convertView == null) {
        convertView = new TextView(context);
        ((TextView) convertView).setTypeface(Fonts.tfGothamBook);
        ((TextView) convertView).setTextColor(Color.BLACK);
        convertView.setPadding(0, 10, 0, 10);
      }

      if (position == 0) {
        ((TextView) convertView).setText(resources.getString(R.string.single_press));
      }

    } else if (getItemViewType(position) == SEPARATOR) {

      if (convertView == null) {
        convertView = new View(context);
      }
      convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
      convertView.setBackgroundColor(Color.BLACK);

    } else if (getItemViewType(position) == ITEM) {

      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.home_customize_item, null);
        convertView.setPadding(0, 10, 0, 10);
      }
      setItemView(convertView, position);
    }

    return convertView;
  }

  /**
   * Set item view with proper content and tags
   * 
   * @param view
   *          {@link View}
   * @param position
   *          item position in the list
   */
  private void setItemView(View view, int position) {

    ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
    TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
    tvTitle.setTypeface(Fonts.tfGothamBold);
    TextView tvDesc = (TextView) view.findViewById(R.id.tvDesc);
    tvDesc.setTypeface(Fonts.tfGothamLight);

    view.setOnClickListener(onItemSelection);
    // Boxes the position as an Integer, which onItemSelection reads back to derive the option
    // value.
    view.setTag(position);

    // The description is not used in these rows; INVISIBLE keeps its space, so all rows share one
    // height.
    tvDesc.setVisibility(View.INVISIBLE);

    // item content
    if (pressToOption == (position - 1)) {
      // visible the mark
      ivIcon.setVisibility(View.VISIBLE);
    } else {
      // invisible
      ivIcon.setVisibility(View.INVISIBLE);
    }

    if (position == 2) {
      tvTitle.setText(resources.getString(R.string.battery_only));
    } else if (position == 3) {
      tvTitle.setText(resources.getString(R.string.time_only));
    } else if (position == 4) {
      tvTitle.setText(resources.getString(R.string.time_and_battery));
    }
  }

  private void postNotifyDataSetChanged() {

    // Clicks already run on the UI thread, where runOnUiThread runs the refresh at once.
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        notifyDataSetChanged();
      }
    });
  }

}
