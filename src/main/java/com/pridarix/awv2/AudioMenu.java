/*
 * Implements the IAudioMenu binder stub: a single-press call goes first to a local listener and,
 * if that listener is missing or declines, falls back to the proxy's time-and-battery playback.
 * bind() registers this menu with the proxy and records it in the static boundMenu, and unbind()
 * clears both. load() builds a menu whose listener plays the widget described under the JSON
 * "root" key.
 */
package com.pridarix.awv2;

import android.content.Context;
import android.os.RemoteException;

import com.pridarix.audiowidgets.IAudioMenu;

import org.json.JSONObject;

public class AudioMenu extends IAudioMenu.Stub {

    /**
     * Set by bind() and cleared by unbind(), so only one menu is recorded at a time.
     */
    public static AudioMenu boundMenu = null;

    public static interface IAudioMenuListener {
        boolean onSinglePress();
    }

    public static class AudioMenuListener implements IAudioMenuListener {
        private AudioWidget widget;

        AudioMenuListener(AudioWidget widget) {
            this.widget = widget;
        }

        /**
         * Returns false when no widget was loaded, which makes the menu fall back to
         * time-and-battery playback.
         */
        public boolean onSinglePress() {
            if (widget != null) {
                widget.play();
                return true;
            }
            return false;
        }
    }

    private IAudioMenuListener listener;
    private PridarixServiceProxy proxy;

    public AudioMenu(Context context, IAudioMenuListener listener) {
        this.listener = listener;
        this.proxy = new PridarixServiceProxy(context);
    }

    public void bind() {
        boundMenu = this;
        this.proxy.bindMenu(this);
    }

    public void unbind() {
        boundMenu = null;
        this.proxy.unbindMenu();
    }

    public void setListener(IAudioMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSinglePress() throws RemoteException {
        // A true result means the press was consumed; false or no listener falls through to the
        // proxy.
        if (this.listener != null && this.listener.onSinglePress()) {
            return;
        }
        this.proxy.playTimeAndBattery();
    }

    /*
     * JSON loading
     */

    public static AudioMenu load(Context context, JSONObject menuJson) {
        JSONObject rootWidgetJson = menuJson.optJSONObject("root");
        // The whole menu JSON is passed along with the root widget's object.
        AudioWidget widget = AudioWidget.load(context, rootWidgetJson, menuJson);
        return new AudioMenu(context, new AudioMenuListener(widget));
    }
}
