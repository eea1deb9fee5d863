package com.pridarix.audiowidgets;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;

/**
 * A wrapper around {@link TextToSpeech} that speaks a single text
 * as a PridarixAudioPlayer.
 * 
 * TODO: QUEUE_FLUSH not currently supported
 * 
 */
class PridarixTtsPlayer extends PridarixAudioPlayer
    implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
    private static final String TAG = "Pridarix";
	private TextToSpeech myTTS;
    private int mStreamType;
    private String mText;
    /**
     * Fixed id for every utterance. onUtteranceCompleted() ignores any other id.
     */
    private static final String UTT_ID = "utt";

    /**
     * Guards mTtsReady and mTtsStatus between onInit() and the waiting constructor.
     */
    private Object mLock = new Object();
    private boolean mTtsReady;
    private int mTtsStatus;

    /**
     * Constructs the TTS player and waits until the TTS engine is initialized
     * 
     * @param context: the client's context
     * @param text: the text to speak
     * @param streamType: the stream type (from AudioManager.STREAM_xx)
     */
    public PridarixTtsPlayer(Context context, String text, int streamType)
    {
        // Blocks the calling thread until the engine calls onInit(). A failed or interrupted start
        // throws RuntimeException, so no player is returned.
        mStreamType = streamType;
        mText = text;

        if (myTTS == null)
        {
            // create the TTS engine
            myTTS = new TextToSpeech(context, this);

            //Need to wait for the android TTS engine to initialize, which is asynchronous.
            synchronized (mLock)
            {
                //We need to loop until the TTS engine responds, which is not directly
                //tied to the initialization of the engine.
                while (!mTtsReady)
                {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt counts as a failed start, so the constructor throws below.
                        mTtsStatus = TextToSpeech.ERROR;
                        break;
                    }
                }
            }

            if (mTtsStatus == TextToSpeech.ERROR)
            {
                myTTS.shutdown();
                myTTS = null;
                throw new RuntimeException("TTS failed to initialize");
            }
        }
    }

	/**
	 * PridarixTtsPlayer uses an implementation of OnUtteranceCompletedListener to finish
	 * the message. When start() is called, the PridarixTtsPlayer calls the TTS engine.
	 * There is a subsequent asynchronous callback from the engine when the utterance
	 * is finished that calls finish().
	 *
	 */
    @Override
	void start() {
        Log.d(TAG, "PridarixTtsPlayer > start");
        if (myTTS != null) 
        {
            // Registered on each start so this player hears when its utterance ends.
            myTTS.setOnUtteranceCompletedListener(this);
            speak();
        }
    }

	void speak() {
        Log.d(TAG, "PridarixTtsPlayer > speak");
        HashMap<String, String> myparams = new HashMap<String, String>();
        myparams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTT_ID);
        // The params map holds only strings, so the stream type is passed as its decimal text.
        myparams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(mStreamType));

        // the synthesis callback is async
    	myTTS.speak(mText, TextToSpeech.QUEUE_ADD, myparams);	// OR: TextToSpeech.QUEUE_FLUSH
	}

	private void finish()
	{
        Log.d(TAG, "PridarixTtsPlayer > finish");
	    if (myCompletionListener != null)
            myCompletionListener.onCompletion(this);
	}

    /**
     *  Stops the speech
     */
	@Override
    void stop()
    {
        Log.d(TAG, "PridarixTtsPlayer > stop");
        synchronized (mLock)
        {
            if (myTTS != null)
                myTTS.stop();
        }
    }

    /**
     * Destroys the player
     */
    @Override
	void release()
    {
        Log.d(TAG, "PridarixTtsPlayer > release");
        if (myTTS != null)
            myTTS.shutdown();
        myTTS = null;
    }

    public void onUtteranceCompleted(String uttId)
    {
        Log.d(TAG, "PridarixTtsPlayer > onUtteranceCompleted");
        if (uttId.equals(UTT_ID) == true)
        {
            stop();
            finish();
        }
    }

    /**
     *  Callback that signifies that the text-to-speech engine is ready to accept requests.
     */
    public void onInit(int status)
    {
        //This callback signifies that the TTS engine is ready but we do it in a synchronized
        //block because we are publishing a new data value that other threads are aware of
        //(mTtsReady), and the constructor is waiting on mLock for it.
        synchronized (mLock)
        {
            // Set on failure too, so the constructor's loop ends. mTtsStatus decides success.
            mTtsReady = true;
            mTtsStatus = status;
            mLock.notify();
        }
    }
}
