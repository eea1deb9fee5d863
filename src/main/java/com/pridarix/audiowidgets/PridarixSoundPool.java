/*
 * Plays the sink's sound resource through a shared SoundPoolPlayer chosen by mode. It reports
 * start, and also completion (as a timeout) and errors, to the base player under the uid captured
 * at construction.
 */
package com.pridarix.audiowidgets;

import android.content.Context;

class PridarixSoundPool extends IAudioWidgetPlayer implements SoundPoolPlayer.OnUpdateListener {

    private String uid;
    private SoundPoolPlayer player;
    private int sample_id;

    PridarixSoundPool(Context context) {
        super(context);
        this.uid = sink.getUid();
    }

    @Override
    public void onCompletion() {
        onTimeout(uid);
    }

    @Override
    public boolean onError() {
        onError(uid);
        return true;
    }

    @Override
    public void play(int mode) throws Exception {
        player = SoundPoolPlayer.instance(mode);
        sample_id = player.load(context, sink.getResourceId());
        onStart(uid);
        player.play(sample_id, this);
    }

    @Override
    public void stop() {
        // After stop, any later completion or error callback reports a null uid.
        if (uid != null) uid = null;
        if (player != null) player.stop(sample_id);
        return;
    }

}
