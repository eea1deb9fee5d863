/*
 * Home screen for a connected device: it shows the device's name and image, a set of option rows
 * whose visibility depends on what the device supports, and checkboxes that save notification
 * settings to the default shared preferences. onCreate lays out the rows once through setupView.
 * Each onResume logs a page-view event, offers any pending software update in a dialog and
 * refreshes the device name, which runs setupView again. The checkbox handlers write preferences,
 * start or stop the calendar service, or switch live audio on the device, and they put the box
 * back when the change is not allowed or fails. Request codes link the options menu and the device
 * image to the activities they open, and a sign-out result from About is passed up to this
 * activity's own caller.
 */
package com.pridarix.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.audiowidgets.PridarixService;
import com.pridarix.companion.calendar.CalendarActivity;
import com.pridarix.companion.calendar.PridarixCalendarService;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.util.JBLog;
import com.pridarix.util.ProgressView;

public class HomeActivity extends Activity {

    /**
     * Request code for the About screen; onActivityResult reacts to this request code only.
     */
    public static final int COMPANION_ACTIVITY_REQUEST = 1;
    public static final int COMPANION_CONFIGURATION_REQUEST = 2;
    /**
     * This is a result code, not a request code, so sharing the value 1 with
     * COMPANION_ACTIVITY_REQUEST causes no clash: onActivityResult compares it against resultCode
     * only.
     */
    public static final int COMPANION_SIGNOUT = 1;
    private static final int PICK_NUMBER = 89478485;
    private static final String TAG = HomeActivity.class.getSimpleName();
    private ProgressView progressView;
    /**
     * Held so that onPause and the dialog's buttons can dismiss the current update prompt; it is
     * null whenever no prompt is showing.
     */
    private AlertDialog updateDialog;

    private Handler handler = new Handler(Looper.getMainLooper());
    private String selectedContact;
    private String selectedPhoneNumber;
    private SparseArray<String> phoneNumbers = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setupView();
        // Read from the device singleton once at creation and not refreshed on resume.
        selectedPhoneNumber = PridarixDevice.instance().getStoredPhoneNumber();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page view is recorded under the simple class name before the update check, so every
        // return to this screen is logged even when a dialog follows.
        com.pridarix.companion.datamodel.SystemEvents pageView = SystemEvents.getPageViewEvent(
                TAG);
        SystemEvents.builder.insert(CompanionProvider.getDatabase(), pageView);
        checkForSoftwareUpdate();
        // Device info is read again on every resume rather than cached, so the name shown reflects
        // the device's current info.
        PridarixDeviceInfo di = PridarixDevice.instance().getDeviceInfo();
        updateBatteryMeter(di.friendlyName, di.batteryMinsOrPercent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps at most one update dialog alive, because onResume calls
        // checkForSoftwareUpdate again and would otherwise open a second dialog over one that is
        // still attached.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    private void setupView() {
        // Checkbox states mirror the stored preferences and default to true when a key was never
        // written, so both notifications start out enabled.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        ((CheckBox)findViewById(R.id.battery_meter_toggle)).setChecked(
                sp.getBoolean("battery_notifications", true));
        ((CheckBox)findViewById(R.id.calendar_notification_toggle)).setChecked(
                sp.getBoolean("calendar_alerts", true));

        // Visibility is reset before the capability checks because updateBatteryMeter calls this
        // method again on every resume, and the rows must end in the same state whatever was shown
        // before.
        findViewById(R.id.layoutMiniberry).setVisibility(View.GONE);
        findViewById(R.id.ButtonControlOption).setVisibility(View.VISIBLE);
        // Live audio rows apply only to speakers: with the feature, the toggle is shown and
        // mirrors the device's current setting; without it, a firmware-update row takes its place.
        // Devices that are not speakers get neither row.
        if (PridarixDevice.instance().isSpeaker()) {
            if (PridarixDevice.instance().hasLiveAudioFeature()) {
                findViewById(R.id.LiveAudioOption).setVisibility(View.VISIBLE);
                findViewById(R.id.LiveAudioFirmwareupdateOption).setVisibility(View.GONE);
                ((CheckBox)findViewById(R.id.live_audio_toggle)).setChecked(
                        PridarixDevice.instance().isLiveAudioEnabled());
            } else {
                findViewById(R.id.LiveAudioFirmwareupdateOption).setVisibility(View.VISIBLE);
                findViewById(R.id.LiveAudioOption).setVisibility(View.GONE);
                
            }

            if (PridarixDevice.instance().isMiniberry()) {
                // The top of this method shows ButtonControlOption again on the next run.
                findViewById(R.id.ButtonControlOption).setVisibility(View.GONE);
                findViewById(R.id.layoutMiniberry).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.LiveAudioFirmwareupdateOption).setVisibility(View.GONE);
            findViewById(R.id.LiveAudioOption).setVisibility(View.GONE);
        }
    }

    /**
     * Starts SetupActivity at the top of a new task, clearing the activities above it, and
     * finishes this one so Back does not return here. The intent carries the class name as its
     * action, so it resolves through an intent filter declaring that action.
     */
    private void switchToSetupActivity(PridarixDeviceInfo di) {
        Intent i = new Intent(SetupActivity.class.getName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    private void checkForSoftwareUpdate() {
        // The dialog is built only when CompanionUpdateInfo reports an update; the message text
        // goes into a padded TextView that serves as the dialog's custom view.
        if (CompanionUpdateInfo.checkUpdateStatus(this)) {
            String message = CompanionUpdateInfo.getUpdateMessage(this);
            final TextView view = new TextView(this);
            view.setText(message);
            view.setPadding(20, 20, 20, 20);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.update_available));
            builder.setView(view);
            // Skip is the positive button and Update now is the negative one; each clears
            // updateDialog after dismissing it, so onPause finds nothing left to dismiss.
            builder.setPositiveButton(getResources().getString(R.string.skip), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    updateDialog.dismiss();
                    updateDialog = null;
                    CompanionUpdateInfo.skipThisUpdate(HomeActivity.this);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.update_now), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    updateDialog.dismiss();
                    updateDialog = null;
                    // Opens the store URI from Config with ACTION_VIEW, leaving the choice of app
                    // to the system.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Config.getStoreUri());
                    startActivity(browserIntent);
                    //go to market
                }
            });
            updateDialog = builder.create();
            updateDialog.show();
        }
    }

    private final Handler mHandler = new Handler();
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent.getAction().equals( "com.pridarix.companion.CALENDAR_HEADLINE" ) ) {
            }
        }
    };

    /**
     * Only friendlyName reaches the screen: the battery value is written to the debug log and the
     * remaining-time field is cleared. The UI work goes through runOnUiThread, which runs it at
     * once when called on the main thread, as it is from onResume.
     */
    private void updateBatteryMeter(final String friendlyName, int batteryMinsOrPercent) {
        String talkTimeRemainingText = getResources().getString(R.string.talk_time_remaining);
        JBLog.d("Pridarix", "batteryMinsOrPercent = " + batteryMinsOrPercent);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebuilds the option rows so their visibility follows the device's current
                // capabilities.
                setupView();
                ((TextView)findViewById(R.id.home_battery_remaining)).setText("");
                ImageView iv = ((ImageView) findViewById(R.id.deviceImage));
                // The previous image is cleared while the view stays visible, so it still receives
                // taps.
                iv.setImageBitmap(null);
                iv.setVisibility(View.VISIBLE);
                // Tapping the image opens ConfigurationActivity for this device name under
                // COMPANION_CONFIGURATION_REQUEST; onActivityResult ignores results for that code.
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ConfigurationActivity.class.getName());
                        i.putExtra(ConfigurationActivity.EXTRA_PARAM_DEVICE_NAME, friendlyName);
                        startActivityForResult(i, COMPANION_CONFIGURATION_REQUEST);
                    }
                });
                TextView tv = ((TextView) findViewById(R.id.deviceName));
                tv.setText(friendlyName);
                tv.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * commit writes synchronously, so the stored value is in place when this returns; the calendar
     * handler below uses the same pattern.
     */
    public void onBatteryMeterToggled(View view) {
        CheckBox buttonView = (CheckBox) view;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("battery_notifications", buttonView.isChecked());
        editor.commit();
    }

    public void onCalendarNotificationToggled(View view) {
        CheckBox buttonView = (CheckBox) view;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("calendar_alerts", buttonView.isChecked());
        editor.commit();
        // The service follows the checkbox, starting when it is checked and stopping when it is
        // cleared, and this happens only after the preference has been saved.
        Intent cIntent = new Intent(PridarixCalendarService.class.getName());
        if (buttonView.isChecked()) {
            startService(cIntent);
        } else {
            stopService(cIntent);
        }
    }

    /**
     * The box has already flipped by the time this runs, so its checked state is the setting the
     * user asked for. When not in a call, toggleLiveAudio is called in either direction, and a
     * false return restores the earlier state: for example, a box just checked whose toggle fails
     * is unchecked again and a toast is shown.
     */
    public void onLiveAudioToggled(View view) {
        CheckBox buttonView = (CheckBox) view;
        if (PridarixService.isPridarixDeviceInCall()) {
            // we don't allow the user to change the Pridarix Speaker setting when in a call
            buttonView.setChecked(!buttonView.isChecked());
            Toast.makeText(HomeActivity.this, getResources().getString(R.string.liveaudio_cannot_be_changed), Toast.LENGTH_LONG).show();
            return;
        }

        if (buttonView.isChecked()) {
            // turning on
            if (PridarixDevice.instance().toggleLiveAudio()) {
                // neat, we were able to turn on
            }
            else {
                // hmmmm, we weren't able to enable
                buttonView.setChecked(false);
                Toast t = Toast.makeText(HomeActivity.this, getResources().getString(R.string.failed_to_toggle_liveaudio), Toast.LENGTH_LONG);
                t.show();
            }
        }
        else {
            // turning off
            if (PridarixDevice.instance().toggleLiveAudio()) {
                // neat, we were able to turn off
            }
            else {
                // hmmmm, we weren't able to disable
                buttonView.setChecked(true);
                Toast t = Toast.makeText(HomeActivity.this, getResources().getString(R.string.failed_to_toggle_liveaudio), Toast.LENGTH_LONG);
                t.show();
            }
        }
    }

    public void onButtonControlClicked(View view) {
        startActivity(new Intent(ButtonControlActivity.class.getName()));
    }

    public void onPresetsClicked(View view) {
    }
    public void onVoicesClicked(View view) {
    }

    public void onCalendarNotificationClicked(View view) {
        startActivity(new Intent(CalendarActivity.class.getName()));
    }
    public void onBatteryMeterClicked(View view) {
        // view is the clickable row, so the checkbox is looked up inside it, flipped, and saved
        // through the same path as a direct tap on the checkbox.
        CheckBox tb = (CheckBox) view.findViewById(R.id.battery_meter_toggle);
        tb.toggle();
        onBatteryMeterToggled(tb);
    }

    public void onLiveAudioClicked(View view) {
        // Does nothing on devices without the feature, where setupView keeps the toggle row
        // hidden.
        if (PridarixDevice.instance().hasLiveAudioFeature()) {
            CheckBox cb = (CheckBox) view.findViewById(R.id.live_audio_toggle);
            cb.toggle();
            onLiveAudioToggled(cb);
        }
    }

    public void onLiveAudioFirmwareUpdateClicked(View view) {
        LiveAudioMessageActivity.startActivityWithUpdateFirmwareMsg(HomeActivity.this, false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.just_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the About item is handled here; other items fall through the empty default to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.about:
                Intent i = new Intent(AboutActivity.class.getName());
                startActivityForResult(i, COMPANION_ACTIVITY_REQUEST);
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A sign-out result from About becomes this activity's own result before it finishes, so
        // whichever activity started this one receives the sign-out too. Other request codes and
        // results are ignored.
        if (requestCode == COMPANION_ACTIVITY_REQUEST) {
            if (resultCode == COMPANION_SIGNOUT) {
                setResult(COMPANION_SIGNOUT);
                finish();
            }
        }
    }

    /**
     * Returns the contact's numbers keyed by phone type. SparseArray.append replaces an existing
     * key, so when a contact has two numbers of the same type, only the last row read is kept. As
     * a side effect, selectedContact becomes the display name from the last row, and it is left
     * unchanged when the query returns no rows.
     */
    private SparseArray<String> getPhoneNumbers(String id) {
        Cursor cursor = null;
        SparseArray<String> numbers = new SparseArray<String>();
        try {
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[] {
                            id
                    }, null);

            while (cursor.moveToNext()) {
                String number = cursor
                        .getString(cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                selectedContact = cursor
                        .getString(cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                int type = cursor.getInt(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                numbers.append(type, number);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return numbers;

    }

    private void showIndeterminateProgress() {
        // Any progress view already showing is dismissed first, so progressView refers only to the
        // one shown last.
        hideIndeterminateProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created on the UI thread, so callers on other threads can use this method.
                progressView = ProgressView.show(HomeActivity.this, "", "");
            }
        });
    }

    private void hideIndeterminateProgress() {
        if (progressView != null) {
            progressView.dismiss();
            progressView = null;
        }
    }
}
