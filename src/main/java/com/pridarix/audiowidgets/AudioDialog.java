package com.pridarix.audiowidgets;

import android.content.Context;
import android.os.Message;

import com.pridarix.audiowidgets.message.MessageId;

public class AudioDialog extends AudioWidget {

    private OnResultListener mOnResultListener;
    
    @Override
    protected boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
        case MessageId.WIDGET_RESULT:
            handleResult(msg.arg1);
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }
    
    public void setOnResultListener(OnResultListener listener) {
        mOnResultListener = listener;
    }
    
    public AudioDialog(Context context) {
        super(context);
    }

    public void accept() {
        if (mState != State.DONE) {
            cancel();
            handleResult(AudioDialogResult.ACCEPT);
        }
    }
    
    public void decline() {
        if (mState != State.DONE) {
            cancel();
            handleResult(AudioDialogResult.DECLINE);
        }
    }
    
    @Override
    protected void doPlay() {
        sendPlayMessage(MessageId.PLAY_DIALOG);
    }
    
    protected void handleResult(int result) {
        if (result == AudioDialogResult.DECLINE) {
            finish();
        }
        if (mOnResultListener != null) {
            mOnResultListener.onResult(this, result);
        }
    }
    
    public interface OnResultListener {
        void onResult(AudioDialog dialog, int result);
    }
}
