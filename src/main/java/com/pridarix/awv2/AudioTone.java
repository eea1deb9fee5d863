/*
 * Describes one sound source, a URI, raw resource id, file or text-to-speech string, with a
 * timeout, and can link to a following tone to form a chain. Each constructor sets one source
 * field and leaves the others null or zero. When a widget reports a timeout, onTimeout stops it,
 * swaps in the next tone and plays it, so a chain plays in order. load builds a tone from JSON,
 * preferring "tts" over "res", and links it after a given root tone.
 */
package com.pridarix.awv2;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

public class AudioTone {
    /**
     * Null marks the end of the chain.
     */
    private AudioTone nextTone = null;
    public final File fileResource;
    public final Uri uri;
    public final int resourceId;
    public final int timeout;
    public final String speech;

    public AudioTone(Uri uri, int timeout) {
        this.uri = uri;
        this.resourceId = 0;
        this.fileResource = null;
        this.speech = null;
        this.timeout = timeout;
    }

    public AudioTone(int resourceId, int timeout) {
        this.uri = null;
        this.resourceId = resourceId;
        this.fileResource = null;
        this.speech = null;
        this.timeout = timeout;
    }

    public AudioTone(File fileResource, int timeout) {
        this.uri = null;
        this.resourceId = 0;
        this.fileResource = fileResource;
        this.speech = null;
        this.timeout = timeout;
    }

    public AudioTone(String speech, int timeout) {
        this.uri = null;
        this.resourceId = 0;
        this.fileResource = null;
        this.speech = speech;
        this.timeout = timeout;
    }

    public AudioTone(Context context, String resource, int timeout) {
        this.uri = null;

        Resources r = context.getResources();
        // getIdentifier yields 0 when no raw resource has that name, which is logged below.
        this.resourceId = r.getIdentifier(resource, "raw", context.getPackageName());

        this.fileResource = null;
        this.speech = null;
        this.timeout = timeout;

        if (this.resourceId == 0) {
            Log.e("AudioTone", "Failed to open resource: " + resource);
        }
    }

    /**
     * Walks the chain recursively; a tts tone "hi" followed by tts "bye" prints
     * "<tts:hi><tts:bye>".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (this.speech != null) {
            sb.append("<tts:");
            sb.append(this.speech);
            sb.append(">");
        } else {
            sb.append("<");
            if (this.uri != null) {
                sb.append(this.uri.toString());
            }
            // A tone whose resource lookup failed has no source set and prints "<>".
            if (this.resourceId != 0) {
                sb.append("res_id:0x" + Integer.toHexString(this.resourceId));
            }
            if (this.fileResource != null) {
                sb.append(this.fileResource.getAbsolutePath());
            }
            sb.append(">");
        }
        if (this.nextTone != null) {
            sb.append(this.nextTone.toString());
        }
        return sb.toString();
    }

    /*
     * Allow chaining AudioTones together
     */
    public AudioTone setNextTone(AudioTone nextTone) {
        // Returns the argument rather than this, so a.setNextTone(b).setNextTone(c) builds a, b, c
        // in order.
        this.nextTone = nextTone;
        return nextTone;
    }

    public boolean onTimeout(AudioWidget widget) {
        boolean retval = false;

        // The last tone in a chain returns false, leaving the timeout to the caller.
        if (this.nextTone != null) {
            widget.stop(false);
            widget.setTone(this.nextTone);
            widget.play();
            retval = true;
        }
        return retval;
    }

    /*
     * JSON LOADING
     */

    public static AudioTone load(Context context, AudioTone root, JSONObject toneJson) {
        AudioTone retval = null;

        if (toneJson == null) {
            return null;
        }

		// optInt gives 0 when "timeout" is absent or not numeric.
		int timeout = toneJson.optInt("timeout");

        String tts = null;
        String res = null;

        // With both keys, "tts" wins; with neither, null is returned and root is left unchanged.
        if (toneJson.has("tts")) {
            tts = toneJson.optString("tts");
        } else if (toneJson.has("res")) {
            res = toneJson.optString("res");
        }

        if (tts != null) {
            retval = new AudioTone(tts, timeout);
        } else if (res != null) {
            retval = new AudioTone(context, res, timeout);
        }

        if (retval != null && root != null) {
            // Replaces any tone already linked after root; the caller can pass the returned tone
            // as the next root to extend the chain.
            root.setNextTone(retval);
        }

        return retval;
    }
}
