/*
 * An audio widget whose play action sends a PLAY_TOAST message through the base class.
 */
package com.pridarix.audiowidgets;

import android.content.Context;
import android.os.Message;

import com.pridarix.audiowidgets.message.MessageId;

public class AudioToast
      extends AudioWidget
{
   //------------------------------------------------------------------------

   public AudioToast(Context context)
   {
      super(context);
   }

   //------------------------------------------------------------------------

   @Override
   protected boolean handleMessage(Message msg)
   {
      // No message id is handled, so handleMessage returns false for every message.
      boolean result = false;

      switch (msg.what)
      {

      default:
         break;
      }

      return result;
   }

   //------------------------------------------------------------------------

   @Override
   protected void doPlay()
   {
      sendPlayMessage(MessageId.PLAY_TOAST);
   }

   //------------------------------------------------------------------------


}
