/*
 * Exposes a chain of AudioTone objects to a remote audio widget service through the IAudioWidget
 * binder interface, and sends the service's callbacks (start, timeout, error, single and long
 * presses) to pluggable IWidgetAction handlers. play and enqueue hand the widget itself to the
 * service through a PridarixServiceProxy. The service can then ask for the speech text, resource
 * id or file descriptor of the current tone, and getFd serves the descriptor by streaming the
 * source through a pipe on a background PipeThread. currentTone is the shared cursor: it starts at
 * firstTone, actions may move it with setTone, and stop or reset send it back to firstTone.
 * Widgets come from load, which builds tones and actions from JSON, or from createTimeAndBattery,
 * which assembles a clock and battery announcement chain.
 */
package com.pridarix.awv2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.pridarix.audiowidgets.IAudioWidget;
import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioWidget extends IAudioWidget.Stub {
    protected static final String TAG = AudioWidget.class.getSimpleName();
    
    /**
     * Anything that extends this class can be a response to a widget event,
     * e.g. executed when the widget's tone has timed out.
     */
    public static abstract class IWidgetAction {
        /**
         * Execute the action
         * @param widget The AudioWidget this action was triggered by
         */
        public abstract void execute(AudioWidget widget);
        
        /**
         * AudioWidget calls this with its own indent level when it describes its actions; the
         * default ignores the indent and falls back to toString().
         */
        public String toString(int indent) {
            return toString();
        }

        /**
         * Returns null unless a subclass names a widget that follows this action.
         */
        public AudioWidget getNextWidget() {
            return null;
        }
    }
    
    /**
     * One optional handler per service callback. A null handler makes the matching callback do
     * nothing, except for onTimeout and onError, which then stop the widget and flush the queue.
     */
    private IWidgetAction onTimeout;
    private IWidgetAction onError;
    private IWidgetAction onStart;
    private IWidgetAction onSinglePress;
    private IWidgetAction onLongPressStart;
    private IWidgetAction onLongPressEnd;
    /**
     * Only stored and returned by its accessors; load never sets it, and no callback in this class
     * reads it.
     */
    private IWidgetAction onPlayNext;
    
    /**
     * Application context, so the widget does not keep an activity alive; it is used to open
     * content URIs and raw resources for the pipes.
     */
    private Context context;
    /**
     * Head of the tone chain, fixed at construction and the point reset returns to; it is null
     * when load finds no tones, and then play and enqueue do nothing.
     */
    protected final AudioTone firstTone;
    /**
     * Tone the service's getters read from: getTimeout, getSpeech, isSpeech, getFd and
     * getResourceId all look only at this field.
     */
    protected AudioTone currentTone;
    /**
     * Each widget owns a proxy, but all proxies share one static service binding.
     */
    private PridarixServiceProxy proxy;
    protected String toast;
    /**
     * Milliseconds, reported to the service only while a single-press action is set; see
     * getGracePeriod.
     */
    protected int gracePeriod = 1000;
    /**
     * Free-form key/value bag; setProperties merges into it rather than replacing it.
     */
    protected Map<String,Object> properties = new HashMap<String, Object>();
    
    /**
     * Keeps the application context rather than the one passed in. Building the proxy may start
     * and bind the service and, off the main thread, block until it connects.
     */
    public AudioWidget(Context context, AudioTone firstTone) {
        this.context = context.getApplicationContext();
        this.firstTone = firstTone;
        this.currentTone = firstTone;
        this.proxy = new PridarixServiceProxy(context);
    }
    
    protected Context getContext() {
        return this.context;
    }
    
    @Override
    public String getToastText() throws RemoteException {
        return toast;
    }
    
    /**
     * Same value as getToastText, for in-process callers, without the RemoteException of the
     * binder signature.
     */
    public String getToastInternal() {
        return toast;
    }
    
    public void setToastText(String toast) {
        this.toast = toast;
    }

    /**
     * Rewinds the chain; stop calls this so the next play starts again from the first tone.
     */
    public void reset() {
        this.currentTone = this.firstTone;
    }
    
    public void setTone(AudioTone tone) {
        this.currentTone = tone;
    }
    
    public Map<String,Object> getProperties() {
       return properties; 
    }
    
    public void setProperties(Map<String,Object> properties) {
       // Merges rather than replaces: keys absent from the argument keep their values, e.g.
       // {a=1,b=2} merged with {b=3} gives {a=1,b=3}.
       this.properties.putAll(properties); 
    }
    
    public void setProperty(String key, Object value) {
       this.properties.put(key, value); 
    }
    
    /**
     * Only a stored Boolean counts; a missing key, or a value such as the string "true", yields
     * defaultValue.
     */
    public boolean getProperty(String key, boolean defaultValue) {
        Object value = properties.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return defaultValue;
     }
    
    /**
     * A key mapped to null is treated the same as a missing key.
     */
    public Object getProperty(String key, Object defaultValue) {
        Object value = properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value;
     }
    
    @Override
    public int getTimeout() throws RemoteException {
        // 0 when there is no current tone.
        return this.currentTone != null ? this.currentTone.timeout : 0;
    }

    @Override
    public int getGracePeriod() throws RemoteException {
        // Reports 0 when no single-press action is set; otherwise it reports gracePeriod (1000 ms
        // unless a subclass changes it).
        return this.onSinglePress == null ? 0 : this.gracePeriod;
    }

    public void setTimeoutAction(IWidgetAction a) {
        this.onTimeout = a;
    }
    
    public IWidgetAction getTimeoutAction() {
        return this.onTimeout;
    }

    public void setStartAction(IWidgetAction a) {
        this.onStart = a;
    }
    
    public void setSinglePressAction(IWidgetAction a) {
        this.onSinglePress = a;
    }

    public void setLongPressStartAction(IWidgetAction a) {
        this.onLongPressStart = a;
    }
    
    public void setLongPressEndAction(IWidgetAction a) {
        this.onLongPressEnd = a;
    }
    
    public void setErrorAction(IWidgetAction a) {
        this.onError = a;
    }
    
    public void setPlayNextAction(IWidgetAction a) {
        this.onPlayNext = a;
    }
    
    public IWidgetAction getPlayNextAction() {
        return this.onPlayNext;
    }
    
    public void play() {
        // Does nothing when there is no current tone or the device is in multi-play mode. A tone
        // with no speech, URI, resource id or file is only logged and never reaches the service.
        if (this.currentTone != null && !PridarixDevice.instance().isDeviceInMultiPlayMode()) {
            Log.e(TAG, "Playing >>> " + this.currentTone.toString());
            
            if (this.currentTone.speech == null 
                    && this.currentTone.uri == null 
                    && this.currentTone.resourceId == 0 
                    && this.currentTone.fileResource == null) {
                
                Log.e(TAG, "Playing >>> Invalid tone!!");
            }
            else {
                // Passes this binder object itself, so the service can query the getters above for
                // the current tone.
                proxy.play(this);
            }
        }
    }
    
    public void playTimeAndBattery() {
        proxy.playTimeAndBattery();
    }

    public void enqueue() {
        // Same guards as play, but calls the service's enqueue instead of play.
        if (this.currentTone != null && !PridarixDevice.instance().isDeviceInMultiPlayMode()) {
            Log.e(TAG, "Queuing >>> " + this.currentTone.toString());
            
            if (this.currentTone.speech == null 
                    && this.currentTone.uri == null 
                    && this.currentTone.resourceId == 0 
                    && this.currentTone.fileResource == null) {
                Log.e(TAG, "Queueing >>> Invalid tone!!");
            }
            else {
                proxy.enqueue(this);
            }
        }
    }

    public void stop(boolean flush) {
        // flush goes straight to the service's stop; afterwards currentTone returns to firstTone.
        Log.e(TAG, "Stopping >>> " + this.currentTone.toString());        
        proxy.stop(flush);
        // Reset to the first tone if we got stopped...
        reset();
    }

    @Override
    public String getSpeech() throws RemoteException {
        // Empty string rather than null when there is no current tone, but a tone whose speech is
        // null still yields null.
        return this.currentTone != null ? this.currentTone.speech : new String();
    }

    @Override
    public boolean isSpeech() throws RemoteException {
        // True only for non-empty speech text.
        return !(this.currentTone.speech == null || this.currentTone.speech.length() <= 0);
    }
    
    @Override
    public ParcelFileDescriptor getFd() throws RemoteException {
        // Sources are tried in a fixed order, URI, then file, then a positive raw resource id, and
        // the first one present is streamed through a pipe whose read end is returned. The result
        // is null when none applies or the pipe could not be set up.
        ParcelFileDescriptor res = null;
        if (this.currentTone != null) {
            if (this.currentTone.uri != null) {
                res = createPipe(this.currentTone.uri);
            }
            else if (this.currentTone.fileResource != null) {
                res = createPipe(this.currentTone.fileResource);
            }
            else if (this.currentTone.resourceId > 0) {
                res = createPipe(this.currentTone.resourceId);
            }
        }
        return res;
    }
    
    @Override
    public int getResourceId() throws RemoteException {
        // Unlike getFd, a missing id is reported with an exception rather than a null result.
        if (this.currentTone == null || this.currentTone.resourceId == 0) {
            throw new RemoteException("currentTone.resourceId is invalid");
        }
        return this.currentTone.resourceId;
    }
    
    /**
     * Returns the read end of a new pipe straight away while a PipeThread copies the content into
     * the write end, so the reader can start before the copy finishes. The write end is wrapped in
     * an AssetFileDescriptor of unknown length to get an OutputStream. If the source cannot be
     * opened, both pipe ends are closed before the exception reaches the outer catch, and null is
     * returned.
     */
    protected ParcelFileDescriptor createPipe(Uri uri) {
        ParcelFileDescriptor res = null;
        try {
            ParcelFileDescriptor[] pfds = ParcelFileDescriptor.createPipe();
            
            ParcelFileDescriptor rfd = pfds[0]; // read
            ParcelFileDescriptor wfd = pfds[1]; // write
            AssetFileDescriptor w = new AssetFileDescriptor(wfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            OutputStream os = w.createOutputStream();
            try {
                // The PipeThread constructor opens the source, so a missing source fails here,
                // before any thread starts.
                new PipeThread(this.context, uri, os).start();
            }
            catch (FileNotFoundException e) {
                os.close();
                rfd.close();
                throw e;
            }
            
            res =  rfd;
        }
        catch (IOException e) {
            Log.e(TAG, "Failed to create pipe for: " + uri, e);
        }
        return res;
    }
    
    /**
     * Same scheme for a raw resource. Resources.NotFoundException is unchecked and not an
     * IOException, so after both pipe ends are closed it propagates out of this method instead of
     * becoming a null result.
     */
    protected ParcelFileDescriptor createPipe(int res) {
        ParcelFileDescriptor out = null;
        try {
            ParcelFileDescriptor[] pfds = ParcelFileDescriptor.createPipe();
            
            ParcelFileDescriptor rfd = pfds[0]; // read
            ParcelFileDescriptor wfd = pfds[1]; // write
            AssetFileDescriptor w = new AssetFileDescriptor(wfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            OutputStream os = w.createOutputStream();
            try {
                new PipeThread(this.context, res, os).start();
            }
            catch (Resources.NotFoundException e) {
                os.close();
                rfd.close();
                throw e;
            }
            
            out = rfd;
        }
        catch (IOException e) {
            Log.e(TAG, "Failed to create pipe for: " + res, e);
        }
        return out;
    }
    
    /**
     * Same scheme for a local file; the log message names the file's absolute path.
     */
    protected ParcelFileDescriptor createPipe(File file) {
        ParcelFileDescriptor res = null;
        try {
            ParcelFileDescriptor[] pfds = ParcelFileDescriptor.createPipe();
            
            ParcelFileDescriptor rfd = pfds[0]; // read
            ParcelFileDescriptor wfd = pfds[1]; // write
            AssetFileDescriptor w = new AssetFileDescriptor(wfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            OutputStream os = w.createOutputStream();
            try {
                new PipeThread(this.context, file, os).start();
            }
            catch (FileNotFoundException e) {
                os.close();
                rfd.close();
                throw e;
            }
            
            res =  rfd;
        }
        catch (IOException e) {
            Log.e(TAG, "Failed to create pipe for: " + file.getAbsolutePath(), e);
        }
        return res;
    }
    
    /**
     * Copies one source stream into one pipe output stream on its own thread. Each constructor
     * opens its source at once, so a missing source throws from the constructor rather than from
     * run.
     */
    protected class PipeThread extends Thread {
        private InputStream is;
        private OutputStream os;
 
        PipeThread(Context context, Uri uri, OutputStream os) throws FileNotFoundException {
            this.os = os;
            
            ContentResolver cr = context.getContentResolver();
            this.is = cr.openInputStream(uri);
        }
        PipeThread(Context context, int res, OutputStream os) throws Resources.NotFoundException {
        	this.os = os;
        	this.is = context.getResources().openRawResource(res);
        }
        PipeThread(Context context, File file, OutputStream os) throws FileNotFoundException {
            this.os = os;
            this.is = new FileInputStream(file);
        }
        @Override
        public void run() {
            super.run();
            
            try {
                // Copies in 1 KB chunks until read returns -1 at end of stream.
                byte[] buf = new byte[1024];
                int len;
                while ((len = this.is.read(buf)) > 0) {
                    this.os.write(buf, 0, len);
                }
                this.os.flush();
            } catch (Exception e) {
                Log.e(TAG, "Failed to write pipe!", e);
            } finally {
                try {
                    this.os.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to close pipe!", e);
                }
                try {
                    this.is.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to close source!", e);
                }
            }
        }
    }

    @Override
    public boolean onTimeout(boolean playNext) throws RemoteException {
        boolean toReturn = true;
        // Returns true only when the current tone handled the timeout itself
        if (this.currentTone == null || !this.currentTone.onTimeout(this)) {
            toReturn = false;
            if (!playNext) {
                if (this.onTimeout != null) {
                    this.onTimeout.execute(this); 
                }
                else {
                    stop(true); // FLush the queue
                }
            }
        }
        return toReturn;
    }

    @Override
    public void onSinglePress() throws RemoteException {
        Log.e(TAG, "onSinglePress");
        // A press with no action set is only logged.
        if (this.onSinglePress != null) {
            this.onSinglePress.execute(this);
        }
    }

    @Override
    public void onLongPressStart() throws RemoteException {
        Log.e(TAG, "onLongPressStart");
        if (this.onLongPressStart != null) {
            this.onLongPressStart.execute(this);
        }
    }

    @Override
    public void onLongPressEnd() throws RemoteException {
        Log.e(TAG, "onLongPressEnd > " + this.toString());
        if (this.onLongPressEnd != null) {
            this.onLongPressEnd.execute(this);
        }
    }

    @Override
    public void onError() throws RemoteException {
        // Unlike the press callbacks, an error with no handler is not ignored: it stops the
        // widget, flushes the queue and rewinds to the first tone.
        Log.e(TAG, "onError");
        if (this.onError != null) {
            this.onError.execute(this);
        }
        else {
            stop(true);
        }
    }
    
    @Override
    public void onStart() throws RemoteException {
        Log.e(TAG, "onStart");
        if (this.onStart != null) {
            this.onStart.execute(this);
        }
    }
    
    @Override
    public String toString() {
        return toString(0);
    }
    
    /**
     * Describes the first tone followed by one line per set action; onPlayNext is not included.
     */
    public String toString(int indent) {
        return this.firstTone.toString()
                + toString(this.onTimeout, "onTimeout", indent)
                + toString(this.onError, "onError", indent)
                + toString(this.onStart, "onStart", indent)
                + toString(this.onSinglePress, "onSinglePress", indent)
                + toString(this.onLongPressStart, "onLongPressStart", indent)
                + toString(this.onLongPressEnd, "onLongPressEnd", indent);
    }
    
    /**
     * Example: an onTimeout action at indent 1 yields "\r\n\t- onTimeout > " followed by the
     * action's toString(1). A null action adds an empty string.
     */
    private String toString(IWidgetAction wa, String action, int indent) {
        if (wa != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("\r\n");
            for (int idx = 0; idx < indent; idx++) {
                sb.append("\t");
            }
            sb.append("- ");
            sb.append(action);
            sb.append(" > ");
            sb.append(wa.toString(indent));
            return sb.toString();
        }
        return new String();
    }

    /**
     * Builds a widget whose chain names clips for the current hour and minute, optionally followed
     * by a battery clip, with a timeout action that stops and flushes. A non-zero batteryMinutes
     * selects a talk-time clip; otherwise batteryPercent picks one of five charge bands.
     */
    public static AudioWidget createTimeAndBattery(Context context, int batteryLevelMode, 
                            int batteryMinutes, int batteryPercent, boolean is24hrs) {
        String tts = "tts:";
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        int hrOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        
        AudioTone firstTone;
        String hourTone;

        if (!is24hrs) {
            hrOfDay = calendar.get(Calendar.HOUR);
        }
        
        // Hour 0 becomes 12: with is24hrs false, HOUR is 0 at both noon and midnight, so 12:30
        // gives nt_time12.
        hourTone = "nt_time" + (hrOfDay <= 0 ? 12 : hrOfDay);

        firstTone = new AudioTone(context, hourTone, 0);
        // Holds what setNextTone returns for the minute or o'clock tone; the battery tone is
        // attached to it.
        AudioTone lastTone = null;
        
        // At 14:00 the chain becomes nt_time2 (nt_time14 on a 24-hour clock) then nt_oclock.
        if (minute == 0) {
            lastTone = firstTone.setNextTone(new AudioTone(context, "nt_oclock", 0));
            tts += "<" + hourTone + ".wav><nt_oclock.wav>";
        }
        else {
            // A non-zero minute uses a per-minute clip, e.g. 14:07 on a 12-hour clock gives
            // nt_time2 then nt_min7_end.
            String minuteTone = "nt_min" + minute + "_end";
            lastTone = firstTone.setNextTone(new AudioTone(context, minuteTone, 0));
            tts += "<" + hourTone + ".wav><" + minuteTone + ".wav>";
        }

        // BUTTON_OPTION_TIME ends the chain after the time; any other mode adds a battery clip.
        if (batteryLevelMode != PridarixService.BUTTON_OPTION_TIME) {
            String battToneName = new String();

            if (batteryMinutes != 0) {
                // Talk time is quantized first. At least BML_300_MINS maps to the five-hour clip,
                // each exact step from BML_5_MINS to BML_240_MINS maps to its own clip, and
                // anything below BML_5_MINS maps to the recharge clip.
                int timeInMinutes = PridarixService
                        .getQuantizedTalkTimeRemaininginMinutes(batteryMinutes);
                if (timeInMinutes >= PridarixService.BML_300_MINS) { // 5hour +
                    battToneName = "nt_battery_5hours";
                }
                else if (timeInMinutes >= PridarixService.BML_5_MINS) {
                    switch (timeInMinutes) {
                        case PridarixService.BML_5_MINS:
                            battToneName = "nt_battery_5mins";
                            break;
                        case PridarixService.BML_10_MINS:
                            battToneName = "nt_battery_10mins";
                            break;
                        case PridarixService.BML_15_MINS:
                            battToneName = "nt_battery_15mins";
                            break;
                        case PridarixService.BML_30_MINS:
                            battToneName = "nt_battery_halfhour";
                            break;
                        case PridarixService.BML_60_MINS:
                            battToneName = "nt_battery_1hour";
                            break;
                        case PridarixService.BML_120_MINS:
                            battToneName = "nt_battery_2hours";
                            break;
                        case PridarixService.BML_180_MINS:
                            battToneName = "nt_battery_3hours";
                            break;
                        case PridarixService.BML_240_MINS:
                            battToneName = "nt_battery_4hours";
                            break;

                    }
                }
                else { // < 3
                    battToneName = "nt_battery_recharge";
                }
            }
            else if (batteryPercent > 90) {
                // Percent bands: above 90 full, above 70 three quarters, above 40 half, above 10
                // one quarter, otherwise recharge; e.g. 55 gives nt_jambox_halffull.
                battToneName = "nt_jambox_full";
            }
            else if (batteryPercent > 70) {
                battToneName = "nt_jambox_3quarters";
            }
            else if (batteryPercent > 40) {
                battToneName = "nt_jambox_halffull";
            }
            else if (batteryPercent > 10) {
                battToneName = "nt_jambox_1quarter";
            }
            else {
                battToneName = "nt_jambox_recharge";
            }
        
            if (batteryLevelMode == PridarixService.BUTTON_OPTION_TIME_AND_BATTERY) {
                // Appended after the time, so the chain reads hour, then minute or o'clock, then
                // battery.
                lastTone.setNextTone(new AudioTone(context, battToneName, 1000));
                tts += battToneName + ".wav>";
            }
            else {
                // In this mode the widget starts with the battery tone only
                firstTone = lastTone.setNextTone(new AudioTone(context, 
                    battToneName + "_v2", 1000));
                tts = "tts:" + battToneName + "_v2.wav>";
            }
        }
        
        AudioWidget aw = new AudioWidget(context, firstTone);
        // Stops with flush, so the chain ends once a tone's timeout goes unhandled.
        aw.setTimeoutAction(new IWidgetAction() {
            
            @Override
            public void execute(AudioWidget widget) {
                widget.stop(true);
            }
        });
        return aw;
    }
    
    /**
     * Returns null for a null json. Each "tones" entry is loaded with the previously loaded tone
     * passed in, and the first result becomes the head; without "tones" the widget has no first
     * tone. optString passes a missing action key as an empty string. With defs null, or a name
     * that resolves to null, the handler stays unset.
     */
    public static AudioWidget load(Context context, JSONObject json, JSONObject defs) {        
        if (json == null) {
            return null;
        }
        
        JSONArray tones = json.optJSONArray("tones");
        AudioTone firstTone = null;
        if (tones != null) {
            AudioTone t = null;
            for (int i = 0; i < tones.length(); i++) {
                t = AudioTone.load(context, t, tones.optJSONObject(i));
                if (i == 0) {
                    firstTone = t;
                }
            }
        }
        
        AudioWidget toReturn = new AudioWidget(context, firstTone);
        if (defs != null) {
            IWidgetAction a = WidgetActions.getNextWidget(context, defs, json.optString("onTimeout"));
            if (a != null) {
                toReturn.onTimeout = a;
            }
            
            a = WidgetActions.getNextWidget(context, defs, json.optString("onError"));
            if (a != null) {
                toReturn.onError = a;
            }
            
            a = WidgetActions.getNextWidget(context, defs, json.optString("onStart"));
            if (a != null) {
                toReturn.onStart = a;
            }
            
            a = WidgetActions.getNextWidget(context, defs, json.optString("onSinglePress"));
            if (a != null) {
                toReturn.onSinglePress = a;
            }
            
            a = WidgetActions.getNextWidget(context, defs, json.optString("onLongPressStart"));
            if (a != null) {
                toReturn.onLongPressStart = a;
            }
            
            a = WidgetActions.getNextWidget(context, defs, json.optString("onLongPressEnd"));
            if (a != null) {
                toReturn.onLongPressEnd = a;
            }
        }
        return toReturn;
    }
}
