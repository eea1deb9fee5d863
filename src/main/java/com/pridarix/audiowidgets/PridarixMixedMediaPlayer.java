package com.pridarix.audiowidgets;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * A hybrid of raw audio playback and text-to-speech that assembles
 * messages on the fly from raw audio resources and TTS-generated snippets.
 * 
 * The message is given as a "tts:" URI. Parts of the form {@code <name.wav>}
 * are played from the raw resource with that name; the text in between
 * is spoken with text-to-speech.
 * 
 * Uses heuristics (regex) to separate audio sources.
 */
class PridarixMixedMediaPlayer extends PridarixAudioPlayer
implements PridarixAudioPlayer.OnCompletionListener, PridarixAudioPlayer.OnErrorListener
{
    private static final String TAG = "Pridarix";

    /**
     * Guards mPlayers, myCurPlayer and mDone. The speech thread, the part callbacks and stop() all
     * synchronize on it.
     */
    private Object mLock = new Object();
    private int mStreamType;
    private ArrayList<PridarixAudioPlayer> mPlayers = new ArrayList<PridarixAudioPlayer>();
    private Context myContext;
    private boolean mDone;
    private PridarixAudioPlayer myCurPlayer;

    // The text that is to be turned into speech
    private String mySpeechString;

    /**
     * Only the "tts" scheme, in any letter case, sets mySpeechString. Any other scheme leaves it
     * null.
     */
    public PridarixMixedMediaPlayer(Context context, Uri speechUri, int streamtype) {
        myContext = context;
        mStreamType = streamtype;

        // we can handle tts: URIs
        final String scheme = speechUri.getScheme();
        if (scheme.equalsIgnoreCase("tts")) {
            // Drops the four characters of "tts:", so "tts:Hi <ding.wav>" keeps "Hi <ding.wav>".
            mySpeechString = speechUri.toString().substring(4); // path is: "text to speak"
        }
    }

    /**
     * Blocks until done() sets mDone. wait() gives up mLock, so the part callbacks can run
     * meanwhile. On interrupt the flag is restored and false is returned.
     */
    private boolean awaitDone()
    {
        synchronized (mLock)
        {
            while (mDone != true)
            {
                try {
                    mLock.wait();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            return mDone;
        }
    }

    /**
     * Ends the whole message. It stops and releases the playing part, releases every part still
     * queued, then wakes the speech thread.
     */
    private void done()
    {
        synchronized (mLock)
        {
            mDone = true;

            if (myCurPlayer != null)
            {
                myCurPlayer.stop();
                myCurPlayer.release();
                myCurPlayer = null;
            }

            for (PridarixAudioPlayer player : mPlayers)
            {
                player.release();
            }
            mPlayers.clear();

            mLock.notify();
        }
    }

    /**
	 * Speaks the string aloud.
	 *
	 * The current implementation of PridarixMixedMediaPlayer doesn't speak until this method is called.
	 */
    @Override
    public void start()
    {
        // Runs on its own thread because it blocks in awaitDone() until the last part ends, so
        // start() returns at once.
        Thread speakThread = new Thread(new Runnable()
        {
            public void run()
            {
                synchronized (mLock)
                {
                    Resources res = myContext.getResources();

                    String alphaOrHash = null;
                    String packageName = null;

                    int resId;
                    int state = 0;

                    packageName = myContext.getPackageName();

                    // Each match is an optional "<name.wav>" tag followed by text up to the next
                    // "<". "Hi <ding.wav>there" gives text "Hi ", then resource "ding" with text
                    // "there". A final empty match adds nothing.
                    Pattern pattern = Pattern.compile("(<(\\w+).wav>)?([^<]+)?");
                    Matcher tokenizer = pattern.matcher(mySpeechString);
                    // Reset before queueing so awaitDone() waits for this run.
                    mDone = false;

                    while (tokenizer.find()) {
                        alphaOrHash = tokenizer.group(2);
                        if (alphaOrHash != null) {
                            resId = res.getIdentifier(alphaOrHash, "raw", packageName);
                            // getIdentifier returns 0 for an unknown raw name. That part is
                            // skipped and the rest still plays.
                            if (resId == 0)
                                Log.e(TAG, "Could not find resource: " + alphaOrHash);
                            else
                            {
                                PridarixAudioPlayer player = createAudioPlayer(myContext, resId, mStreamType);
                                //Set listeners prior to queueing the player in case it completes before
                                //the queue has been fully built.
                                player.setOnCompletionListener(PridarixMixedMediaPlayer.this);
                                player.setOnErrorListener(PridarixMixedMediaPlayer.this);
                                mPlayers.add(player);
                            }
                        }
                        alphaOrHash = tokenizer.group(3);
                        if (alphaOrHash != null) {
                            PridarixTtsPlayer player = new PridarixTtsPlayer(myContext, alphaOrHash, mStreamType);
                            //Need these listeners as well
                            player.setOnCompletionListener(PridarixMixedMediaPlayer.this);
                            player.setOnErrorListener(PridarixMixedMediaPlayer.this);
                            mPlayers.add(player);
                        }
                    }

                    Log.i(TAG, "PridarixMixedMediaPlayer >>> Players count: " + mPlayers.size());

                    // With nothing queued, for example an empty message, no part starts and the
                    // listener is told at once.
                    if (mPlayers.size() != 0)
                    {
                        //start() calls are locked with this class to preserve ordering
                        //in the event that the subordinate players invoke their own threads
                        //in start(). This could fail potentially if one of the callbacks
                        //is invoked before this media player's start() method has been
                        //fully executed but that is a borderline case and unlikely to occur in practice.
                        myCurPlayer = mPlayers.remove(0);
                        myCurPlayer.start();
                        awaitDone();
                    }

                    if (state != 0)
                    {
                        Log.e(TAG, "Error speaking");
                    }

                    // Reports completion while still holding mLock, as finish() requires. This
                    // also runs after an error or stop().
                    finish();
                }
            }
        });
        speakThread.start();
    }

    public void onCompletion(PridarixAudioPlayer speaker)
    {
        // After a speaker is done, release it. If we have more speakers to play,
        // play them, otherwise, call applications OnCompletionListener callback
        synchronized (mLock)
        {
            speaker.release();

            // Parts play in the order they appear in the message.
            if (mPlayers.size() != 0)
            {
                myCurPlayer = mPlayers.remove(0);
                myCurPlayer.start();
            }
            else
            {
                done();
            }
        }
    }

    /**
     * An error in any part ends the whole message. The remaining parts are released by done().
     */
    public boolean onError(PridarixAudioPlayer speaker)
    {
        synchronized (mLock)
        {
            speaker.release();
            done();
    
            return true;
        }
    }

    /**
     * Must be called with mLock held.
     */
    private void finish() {
        Assert.assertTrue(Thread.holdsLock(mLock));

        if (myCompletionListener != null)
            myCompletionListener.onCompletion(this);
    }

    /**
     * Stops the speech
     */
    void stop() {
        // Ends the message and wakes the speech thread, which then notifies the completion
        // listener.
        synchronized (mLock)
        {
            done();
            mLock.notify();
        }
    }

    /**
     * The parts were already released by done() on stop, error or completion.
     */
    void release() {
        // do nothing here since stop() has already released
    }
}
