/*
 * Hosts a hidden WebView that loads main.html and exposes this object to its JavaScript as "jb",
 * so scripts can create widgets and menus and attach event handlers. The constructor posts WebView
 * creation to the main looper and blocks until the WebView exists; called on the main thread it
 * would wait forever, because the posted task could never run. Handlers become script actions
 * that, when a widget fires them, post a javascript: URL back to the main thread, where every
 * WebView call here is made.
 */
package com.pridarix.awv2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

class AudioScript {

    private final Context context;
    private WebView webView;
    /**
     * Guards the handoff of webView from the main thread to the constructing thread.
     */
    private Object lock = new Object();
    private Handler mainHandler;

    AudioScript(Context context) {
        // The caller's own context: an alert dialog needs a window, which the application
        // context has not.
        this.context = context;
        this.mainHandler = new Handler(context.getMainLooper());

        this.mainHandler.post(new WebViewLoader());

        synchronized (this.lock) {
            // The loop re-checks the field, so a spurious wakeup cannot let the constructor return
            // before webView is assigned.
            while (this.webView == null) {
                try {
                    // An interrupt is only printed; waiting then continues.
                    this.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class WebViewLoader implements Runnable {
        @Override
        public void run() {
            webView = new WebView(context);
            webView.setVisibility(View.INVISIBLE);

            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets this WebView load every URL itself rather than handing
                    // it to another app.
                    return false;
                }
            });

            // spit out all javascript alerts as dialogs
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    new AlertDialog.Builder(view.getContext())
                            .setMessage(message)
                            .setCancelable(true)
                            .show();
                    // Confirming releases the script blocked on alert() without waiting for the
                    // dialog.
                    result.confirm();
                    return true;
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.addJavascriptInterface(AudioScript.this, "jb");
            webView.loadUrl("file:///android_asset/main.html");

            // webView is already assigned here, so the waiting constructor sees its condition met
            // when woken.
            synchronized (AudioScript.this.lock) {
                AudioScript.this.lock.notify();
            }
        }
    }

    public void print(String s) {
        Log.i("AudioScript", s);
    }

    public AudioWidget createWidget(String widget) {

        AudioWidget retval = null;

        try {
            // Returns null on malformed JSON; no menu JSON is passed, so the widget loads without
            // it.
            JSONObject widgetJson = new JSONObject(widget.toString());
            retval = AudioWidget.load(this.context, widgetJson, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retval;
    }

    public AudioMenuScript createMenu() {
        return new AudioMenuScript();
    }

    public boolean setEventListener(AudioWidget widget, String event, String script) {

        if (event == null || widget == null) {
            return false;
        }

        // For event "onStart" and script "f" the source becomes "__onStart(f);", later prefixed
        // with "javascript:".
        AudioWidget.IWidgetAction action = new WidgetScriptAction( new String( "__" + event + "(" + script + ");") );

        // Event names match case-insensitively; an unknown name returns false and the action is
        // discarded.
        if (event.equalsIgnoreCase("onError")) {
            widget.setErrorAction(action);
        } else if (event.equalsIgnoreCase("onStart")) {
            widget.setStartAction(action);
        } else if (event.equalsIgnoreCase("onTimeout")) {
            widget.setTimeoutAction(action);
        } else if (event.equalsIgnoreCase("onSinglePress")) {
            widget.setSinglePressAction(action);
        } else if (event.equalsIgnoreCase("onLongPressStart")) {
            widget.setLongPressStartAction(action);
        } else if (event.equalsIgnoreCase("onLongPressEnd")) {
            widget.setLongPressEndAction(action);
        } else {
            return false;
        }

        return true;
    }

    private class WidgetScriptAction extends AudioWidget.IWidgetAction implements Runnable {

        private final String source;

        WidgetScriptAction(String source) {
            this.source = "javascript:" + source;
        }

        @Override
        public void execute(AudioWidget audioWidget) {
            // execute may run on any thread, so the WebView call is posted to the main looper.
            mainHandler.post(this);
        }

        @Override
        public void run() {
            Log.e("AudioScript", "Loading javascript: " + this.source);
            webView.loadUrl(this.source);
        }
    }

    class AudioMenuScript implements Runnable, AudioMenu.IAudioMenuListener {

        private AudioMenu menu;
        /**
         * Fixed call into the page, made on every menu press.
         */
        private final String source = new String("javascript:__onMenuPress();");

        AudioMenuScript() {
            this.menu = new AudioMenu(context, this);
        }

        public boolean onSinglePress() {
            // Returning true stops AudioMenu from falling back to time-and-battery playback; the
            // script runs later on the main thread.
            mainHandler.post(this);
            return true;
        }

        public void bind() {
            this.menu.bind();
        }

        public void unbind() {
            this.menu.unbind();
        }

        @Override
        public void run() {
            Log.e("AudioScript", "Loading javascript: " + this.source);
            webView.loadUrl(this.source);
        }
    }
}
