/*
 * Backs a six-row list where the user chooses what a press-and-hold on the headset does: voice
 * dial, or speed dial to a number stored on the device. Rows 0 to 3 are fixed headers, a picture
 * and a separator. Rows 4 and 5 are selectable, and their check icons follow the shared
 * dialOptions field. Selecting voice dial switches the device on a background thread. Selecting
 * speed dial opens the contact picker, and showNumberPickerDialog then stores the chosen number
 * and switches to speed dial. Background threads write the shared fields and refresh the list only
 * through postNotifyDataSetChanged.
 */
package com.pridarix.companion;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.jci.BC07;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;

public class CustomizeAdapter extends BaseAdapter {

  public static final String TAG = CustomizeAdapter.class.getSimpleName();

  // item view types
  static final int TITLE = 0;
  /**
   * Values 0 to 3 must stay below getViewTypeCount(), because the list uses them as indexes into
   * its pools of recycled views.
   */
  static final int SEPARATOR = 1;
  static final int IMAGE = 2;
  static final int ITEM = 3;

  // contact picker result code
  static final int PICK_NUMBER = 1365;

  protected final Context context;
  protected final Resources resources;
  protected final HomeFragmentActivity activity;

  /**
   * Read from the device in the constructor and overwritten by background threads only after
   * setDialOptions succeeds; it decides which row shows its check icon.
   */
  BC07.DialOptions dialOptions;
  String selectedContact;
  String selectedPhoneNumber;
  /**
   * Null means reading the number from the device failed or has not finished yet, and row 5 then
   * shows the failure message.
   */
  String storedPhoneNumber;

  /**
   * Keyed by a Phone type constant, with the number as value; only the entry at index 0 is shown
   * or used, and this class only ever clears it, so it must be filled before
   * showNumberPickerDialog is called.
   */
  SparseArray<String> phoneNumbers = null;

  /**
   * When user makes a selection: speed dial opens the contact picker; voice
   * dial records the shortcut change, changes the configuration, then posts a
   * local update request to update UI
   */
  private OnClickListener onLongPressSelection = new OnClickListener() {

    @Override
    public void onClick(View v) {
      // The tag is the enum constant set in setItemView, so comparing by reference tells the two
      // rows apart.
      if (v.getTag() == BC07.DialOptions.SpeedDial) {
        final Intent contactPickerIntent = new Intent(
            "android.intent.action.PICK",
            Contacts.CONTENT_URI);

        contactPickerIntent.setType(Phone.CONTENT_TYPE);
        // Only the picker opens here; the device setting changes later, when
        // showNumberPickerDialog confirms a number.
        activity.startActivityForResult(contactPickerIntent, PICK_NUMBER);
      }
      else if (v.getTag() == BC07.DialOptions.VoiceDial) {
        // Skips all work when voice dial is already active, so the headset is not reset for no
        // change.
        if(dialOptions != BC07.DialOptions.VoiceDial) {
          activity.progress.show(activity);
          final SystemEvents select_shortcut = SystemEvents.getShortcutsChangeEvent("voice_dial");
          // The shortcut event is recorded before the device call, so it is logged even if the
          // switch then fails.
          SystemEvents.builder.insert(CompanionProvider.getDatabase(), select_shortcut);
          new Thread(new Runnable() {


            public void run()
            {
              try {
                if (PridarixDevice.instance().setDialOptions(BC07.DialOptions.VoiceDial))
                {
                  dialOptions = BC07.DialOptions.VoiceDial;
                  // The reboot prompt slides in only when the reset reports success, but the list
                  // is refreshed whenever setDialOptions succeeded.
                  if (PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareResetQuiet, true)) {
                    activity.runOnUiThread(new Runnable() {
                      public void run() {
                        activity.slideInRebootDevice();
                      }
                    });
                  }
                  postNotifyDataSetChanged();
                }
              } finally {
                // The finally block hides the progress indicator even if a device call throws.
                activity.progress.hide();
              }
            }
          }).start();
        }
      }
    }
  };

  /**
   * Constructor
   * 
   * @param activity
   *            activity context
   */
  CustomizeAdapter(HomeFragmentActivity activity) {
    this.context = activity;
    this.resources = context.getResources();
    this.activity = activity;
    dialOptions = PridarixDevice.instance().getDialOptions();
    getStoredPhoneNumber();
  }

  /**
   * Reads the number off the UI thread. When the result is null there is no refresh, so row 5
   * shows the failure message on its next redraw.
   */
  private void getStoredPhoneNumber() {
    new Thread(new Runnable() {
      
      public void run() {
        storedPhoneNumber = PridarixDevice.instance().getStoredPhoneNumber();
        if (storedPhoneNumber != null)
        {
            selectedContact = getContactDisplayNameByNumber(storedPhoneNumber);
            postNotifyDataSetChanged();
        }
      }
    }).start();
  }
  
  /**
   * Returns the display name of the first contact that PhoneLookup matches, or null for a null or
   * empty number, a null cursor or no match. It runs a content query, so this class calls it only
   * from background threads.
   */
  String getContactDisplayNameByNumber(String number) {

    String name = null;

    if (number != null && number.length() != 0)
    {
      Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    
      ContentResolver contentResolver = context.getContentResolver();
      Cursor contactLookup = contentResolver.query(uri, new String[] { BaseColumns._ID,
        PhoneLookup.DISPLAY_NAME }, null, null, null);
    
      try {
        // moveToFirst returns false on an empty cursor, so name stays null.
        if (contactLookup != null && contactLookup.moveToFirst()) {
          name = contactLookup.getString(contactLookup.getColumnIndex(PhoneLookup.DISPLAY_NAME));
        }
      } finally {
        if (contactLookup != null) {
          contactLookup.close();
        }
      }
    }
    return name;
  }  
  

  @Override
  public int getViewTypeCount() {
    return 4;
  }

  @Override
  public int getItemViewType(int position) {
    // Fixed layout: 0 and 2 are titles, 1 is the image, 3 is the separator, and 4 and 5 are items.
    int result = ITEM;
    switch (position) {
    case 0:
      result = TITLE;
      break;
    case 1:
      result = IMAGE;
      break;
    case 2:
      result = TITLE;
      break;
    case 3:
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
    return 6;
  }

  @Override
  public Object getItem(int position) {
    // Rows carry no data object; all content is built in getView.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    if (getItemViewType(position) == TITLE) {

      // The list hands back only views of the same type, so a non-null convertView here is already
      // a styled TextView.
      if (convertView == null) {
        convertView = new TextView(context);
        ((TextView) convertView).setTypeface(Fonts.tfGothamBook);
        ((TextView) convertView).setTextColor(Color.BLACK);
        convertView.setPadding(0, 10, 0, 10);
      }

      // Text is set on every call because a recycled title view may have been showing the other
      // title.
      if (position == 0) {
        ((TextView) convertView).setText(resources.getString(R.string.press));
      } else if (position == 2) {
        ((TextView) convertView).setText(resources
            .getString(R.string.press_and_hold));
      }

    } else if (getItemViewType(position) == IMAGE) {

      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.press_to,
            null);
      }

    } else if (getItemViewType(position) == SEPARATOR) {

      if (convertView == null) {
        convertView = new View(context);
      }

      // Gives a full-width black line one pixel high.
      convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
      convertView.setBackgroundColor(Color.BLACK);

    } else if (getItemViewType(position) == ITEM) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(
            R.layout.home_customize_item, null);
        convertView.setPadding(0, 10, 0, 10);
      }
      // Content is reset on every call because a recycled item view may still carry the other
      // row's text, tag and icon.
      setItemView(convertView, position);
    }

    return convertView;
  }

  /**
   * Set item view with proper content and tags
   * 
   * @param view
   *            {@link View}
   * @param position
   *            item position in the list
   */
  private void setItemView(View view, int position) {

    ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);

    TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
    tvTitle.setTypeface(Fonts.tfGothamBold);

    TextView tvDesc = (TextView) view.findViewById(R.id.tvDesc);
    tvDesc.setTypeface(Fonts.tfGothamLight);

    // Both rows share one listener; the tag set below is what the listener branches on.
    view.setOnClickListener(onLongPressSelection);

    if (position == 4) {

      if (dialOptions == BC07.DialOptions.VoiceDial) {
        ivIcon.setVisibility(View.VISIBLE);
      } else {
        ivIcon.setVisibility(View.INVISIBLE);
      }

      tvDesc.setVisibility(View.GONE);
      tvTitle.setText(resources.getString(R.string.voice_search));

      view.setTag(BC07.DialOptions.VoiceDial);

    } else if (position == 5) {

      if(dialOptions == BC07.DialOptions.SpeedDial) {
        ivIcon.setVisibility(View.VISIBLE);
      } else {
        ivIcon.setVisibility(View.INVISIBLE);
      }

      tvDesc.setVisibility(View.VISIBLE);
      // Builds "name: number", for example contact Office with number 5551234 gives "Office:
      // 5551234", or just "5551234" when no name was found. A null stored number replaces the
      // whole text with the failure message.
      String desc = new String();
      if (selectedContact != null && selectedContact.length() > 0)
      {
        desc = desc + selectedContact + ": ";
      }
      if (storedPhoneNumber != null) {
        desc = desc + storedPhoneNumber;
      } else {
        desc = resources.getString(R.string.failed_to_read_stored_phone_number);
      }
      tvDesc.setText(desc);
      tvTitle.setText(resources.getString(R.string.dial_a_contact));

      view.setTag(BC07.DialOptions.SpeedDial);
    }
  }

  /**
   * Background threads must not touch the list, so the refresh is posted to the UI thread.
   */
  private void postNotifyDataSetChanged() {

    activity.runOnUiThread(new Runnable() {

      public void run() {
        notifyDataSetChanged();
      }
    });
  }

  /**
   * Called after a contact is picked. OK validates and stores the number, Contacts reopens the
   * picker and Cancel restores the device's stored number. The dismiss listener reopens this
   * dialog while selectedPhoneNumber holds an invalid number.
   */
  void showNumberPickerDialog() {

    View layout = LayoutInflater.from(context).inflate(R.layout.phone_number_item, null);
    Fonts.setTypeface(layout, Fonts.tfGothamBook);

    // With null or empty phoneNumbers the dialog has no OK button, only Contacts and Cancel.
    if (phoneNumbers != null && phoneNumbers.size() > 0) {
      TextView tvPhoneNumber = (TextView) layout.findViewById(R.id.tvNumber);
      tvPhoneNumber.setText(phoneNumbers.valueAt(0));

      TextView tvType = (TextView) layout.findViewById(R.id.tvType);
      tvType.setText(Phone.getTypeLabelResource(phoneNumbers.keyAt(0)));
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(selectedContact).setView(
        layout);

    if (phoneNumbers != null && phoneNumbers.size() > 0) {
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          selectedPhoneNumber = phoneNumbers.valueAt(0);
   
          // An empty number shows a toast and stores nothing; the dismiss listener ignores empty
          // numbers, so the dialog is not reopened.
          if (selectedPhoneNumber == null || selectedPhoneNumber.length() == 0) {
            Toast.makeText(context,
              resources.getString(R.string.phone_number_is_empty), Toast.LENGTH_LONG).show();
            return;
          }
          // An invalid number is left in selectedPhoneNumber and phoneNumbers is kept, so the
          // dismiss listener shows the reason and reopens the dialog with the same entry.
          if (!PridarixDevice.isValidPhoneNumber(selectedPhoneNumber)) {
            dialog.dismiss();
            return;
          }
          // Cleared only on this valid path; the dismiss listener then finds a valid number and
          // does not reopen.
          phoneNumbers = null;
          dialog.dismiss();
          activity.progress.show(activity);
          final SystemEvents select_shortcut = SystemEvents.getShortcutsChangeEvent("dial_a_contact");
          SystemEvents.builder.insert(CompanionProvider.getDatabase(), select_shortcut);
          new Thread(new Runnable() { 
             
            public void run()
            {
              // The stored number and contact name change only if the device accepts the number;
              // the switch to speed dial below is tried either way.
              if (PridarixDevice.instance().setStoredPhoneNumber(selectedPhoneNumber))
              {
                storedPhoneNumber = selectedPhoneNumber;
                selectedContact = getContactDisplayNameByNumber(storedPhoneNumber);
                JBLog.d(TAG, "storedPhoneNumber " + storedPhoneNumber);
                postNotifyDataSetChanged();
              }
              try {
                // Checks the device's current setting rather than the field, so an already active
                // speed dial is not set again.
                if (PridarixDevice.instance().getDialOptions() != BC07.DialOptions.SpeedDial)
                {
                  if (PridarixDevice.instance().setDialOptions(BC07.DialOptions.SpeedDial))
                  {
                    dialOptions = BC07.DialOptions.SpeedDial;
                    if (PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareResetQuiet, true)) {
                        activity.runOnUiThread(new Runnable() {
                        public void run() {
                          activity.slideInRebootDevice();
                          postNotifyDataSetChanged();
                          JBLog.d(TAG, "reboot after setDialOptions " + dialOptions);
                        }
                      });
                    }        
                    postNotifyDataSetChanged();
                  } else {
                    JBLog.d(TAG, "cannot setDialOptions");
                  }
                }
              } catch (Throwable t) {
                // Any throwable from the device calls is logged and swallowed, and the finally
                // block still hides the progress indicator.
                JBLog.d(TAG, "choose speed dial throwable " + t.getMessage());
              }
              finally {
                activity.progress.hide();
              }
            }
          }).start();
        }
      });
    }

    // Clearing selectedPhoneNumber stops the dismiss listener from reopening this dialog before
    // the picker starts.
    AlertDialog dialog = builder.setNeutralButton(resources.getString(R.string.contacts),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

          // Go to contacts
          selectedPhoneNumber = null;
          dialog.dismiss();
          final Intent contactPickerIntent = new Intent("android.intent.action.PICK",
              Contacts.CONTENT_URI);

          contactPickerIntent.setType(Phone.CONTENT_TYPE);
          activity.startActivityForResult(contactPickerIntent, PICK_NUMBER);
        }
      }).setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // Resets selectedPhoneNumber to the device's number, so the dismiss listener reopens the
          // dialog only if that number fails validation.
          selectedPhoneNumber = PridarixDevice.instance().getStoredPhoneNumber();
          selectedContact = null;
          phoneNumbers = null;
          dialog.dismiss();
        }
      }).setCancelable(false).create();

    dialog.show();
    // The typeface is applied after show(), once the dialog's button views have been built.
    Fonts.setTypeface(dialog.getWindow().getDecorView(), Fonts.tfGothamBook);
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    
    // Fires on every dismissal, whether from OK, Contacts or Cancel, and uses selectedPhoneNumber
    // to decide whether to reopen.
    dialog.setOnDismissListener(new OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        // Over 20 characters shows the too-many message; otherwise the invalid-characters message.
        // The dialog then reopens, repeating until the number is valid or the user cancels or
        // goes to contacts.
        if (selectedPhoneNumber != null && selectedPhoneNumber.length() != 0 && !PridarixDevice.isValidPhoneNumber(selectedPhoneNumber)) {
          if (selectedPhoneNumber.length() > 20) {
            Toast.makeText(context,
              resources.getString(R.string.too_many_characters), Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(context,
              resources.getString(R.string.invalid_characters), Toast.LENGTH_LONG).show();
          }
          showNumberPickerDialog();
        }
      }

    });
    
  }
}
