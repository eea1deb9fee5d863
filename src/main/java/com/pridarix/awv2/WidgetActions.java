/*
 * Provides IWidgetAction objects that pass playback from one AudioWidget to the next. Each action
 * stops the widget it is given, passing true when nothing follows and false when something plays
 * next, then starts any follow-up. getNextWidget builds such a step from a named entry in a JSON
 * bundle.
 */
package com.pridarix.awv2;

import android.content.Context;

import com.pridarix.awv2.AudioWidget.IWidgetAction;
import com.pridarix.companion.R;

import org.json.JSONObject;

public class WidgetActions {
    /**
     * Stops with false, then plays the time and battery readout on the same widget that ran the
     * action.
     */
    public static IWidgetAction playTimeAndBattery = new IWidgetAction() {
        @Override
        public void execute(AudioWidget widget) {
            widget.stop(false);
            widget.playTimeAndBattery();
        }
    };

    public static IWidgetAction terminalStub = new IWidgetAction() {
        @Override
        public void execute(AudioWidget widget) {
            widget.stop(true);
        }
    };

    /**
     * Builds a widget from the aw_dismiss tone. Its timeout action ends the chain by stopping with
     * true, and its toString gives that action a readable label.
     */
    public static AudioWidget getDismissWidget(Context context) {
        AudioWidget widget = new AudioWidget(context, new AudioTone(R.raw.aw_dismiss, 0));
        widget.setTimeoutAction(new IWidgetAction() {
            @Override
            public void execute(AudioWidget widget) {
                widget.stop(true);
            }

            public String toString() {
                return new String("default onDismiss");
            }
        });
        return widget;
    }

    public static IWidgetAction getDismissAction(Context context) {
        return new PlayWidget(getDismissWidget(context));
    }

    /**
     * Returns null when the name is null or empty, when the bundle has no object under that name,
     * or when AudioWidget.load yields null. Otherwise the entry and the whole bundle go to load.
     */
    public static IWidgetAction getNextWidget(Context context, JSONObject bundleConf, String widgetName) {
        if (widgetName != null && widgetName.length() != 0) {
            JSONObject widgetConf = bundleConf.optJSONObject(widgetName);

            if (widgetConf != null) {
                AudioWidget widget = AudioWidget.load(context, widgetConf, bundleConf);
                if (widget != null) {
                    return new PlayWidget(widget);
                }
            }
        }

        return null;
    }

    public static class PlayWidget extends IWidgetAction {
        private final AudioWidget nextWidget;

        public PlayWidget(AudioWidget nextWidget) {
            this.nextWidget = nextWidget;
        }

        @Override
        public void execute(AudioWidget widget) {
            // A null next widget makes this a plain terminal stop.
            if (nextWidget == null) {
                widget.stop(true);
            } else {
                widget.stop(false);
                nextWidget.play();
            }
        }

        @Override
        public String toString(int indent) {
            // Delegates to the next widget with one more level of indent.
            return "" + nextWidget.toString(indent + 1); //TODO: Make a PlayAndChain widget to make these properly indent the next widgets.
        }
    }

    public static class DismissAndPlayWidget extends PlayWidget {
        private final AudioWidget previousWidget;

        public DismissAndPlayWidget(AudioWidget previousWidget, AudioWidget nextWidget) {
            super(nextWidget);
            this.previousWidget = previousWidget;
        }

        @Override
        public void execute(AudioWidget widget) {
            // The current widget's timeout action is copied to previousWidget before playing on,
            // so previousWidget then ends the same way.
            if (previousWidget != null) {
                previousWidget.setTimeoutAction(widget.getTimeoutAction()); // Pass on the action
            }

            super.execute(widget);
        }
    }
}
