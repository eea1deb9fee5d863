/*
 * Finds the call log's unread voicemail entries and logs them, and listens for incoming SMS
 * broadcasts so that it can log each message's message-waiting indicator flags. The constructor
 * runs everything once: it builds a NewCallsQuery over the context's content resolver, runs it,
 * logs every NewCall, calls the TelephonyManager voicemail getters and registers an SmsListener.
 * DefaultNewCallsQuery turns cursor rows into NewCall objects. On the SMS path,
 * SmsListener.onReceive calls getMessagesFromIntent, which builds each SmsMessage through a
 * reflected createFromPdu.
 */
package com.pridarix.awv2;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pridarix.util.Reflect;

import java.lang.reflect.Method;

public class Voicemail {
    /**
     * Compared against the Calls.TYPE column in the new-calls query, so only rows of this type are
     * returned.
     */
    public static final int VOICEMAIL_TYPE = 4;
    public static final String ALLOW_VOICEMAILS_PARAM_KEY = "allow_voicemails";

    public static final Uri CONTENT_URI = Uri.parse("content://call_log/calls");
    /**
     * The call log URI with allow_voicemails=true added. Both the query and every per-row URI are
     * built on it, so the parameter is carried into NewCall.callsUri.
     */
    public static final Uri  CONTENT_URI_WITH_VOICEMAIL = CONTENT_URI.buildUpon()
            .appendQueryParameter(ALLOW_VOICEMAILS_PARAM_KEY, "true").build();
    /**
     * Read as the third projected column. A row without a voicemail gives a null
     * NewCall.voicemailUri.
     */
    public static final String VOICEMAIL_URI = "voicemail_uri";

    public static final class Manifest {
        public static final class permission {
            public static final String READ_WRITE_ALL_VOICEMAIL = "com.android.voicemail.permission.READ_WRITE_ALL_VOICEMAIL";
            public static final String READ_WRITE_ALL_VOICEMAIL_2 = "com.android.providers.voicemail.permission.READ_WRITE_ALL_VOICEMAIL";
            public static final String ADD_VOICEMAIL = "com.android.voicemail.permission.ADD_VOICEMAIL";
         }
    }

    private NewCallsQuery queryNewCalls;
    /**
     * Created with the instance, but it receives nothing until the constructor registers it.
     */
    private SmsListener listener = new SmsListener();

    public Voicemail(Context context) {
        // TODO Handle permission check failure
        context.checkCallingOrSelfPermission(Manifest.permission.READ_WRITE_ALL_VOICEMAIL);
        context.checkCallingOrSelfPermission(Manifest.permission.READ_WRITE_ALL_VOICEMAIL_2);
        context.checkCallingOrSelfPermission(Manifest.permission.ADD_VOICEMAIL);

        queryNewCalls = createNewCallsQuery(context.getContentResolver());

        // Runs synchronously on the constructing thread. With no matching rows the array is empty
        // and nothing is logged.
        NewCall[] calls = queryNewCalls.query();
        for (int i = 0; i < calls.length; i++) {
            Log.e("Pridarix", ">>>>>> callsUri: " + calls[i].callsUri.toString() +
                      ", voicemailUri: " + calls[i].voicemailUri + ", number: " + calls[i].number);
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        tm.getVoiceMailAlphaTag();
        tm.getVoiceMailNumber();

        // Registration comes last, after the call log scan. The receiver stays registered on this
        // context until SmsListener.unregister is called with it.
        listener.register(context);
    }

    /**
     * Creates an object to help query {@link NewCall}s.
     *
     * @param contentResolver content resolver to perform the query
     * @return a new calls query object
     */
    public static NewCallsQuery createNewCallsQuery(ContentResolver contentResolver) {
        return new DefaultNewCallsQuery(contentResolver);
    }

    /** Defines a set of methods getting new calls. */
    public interface NewCallsQuery {
        /**
         * Returns new calls sorted by most recent first.
         *
         * @return an array of {@link NewCall}s
         */
        public NewCall[] query();
    }

    /**
     * the default implementation of {@link NewCallsQuery} that queries by {@link
     * android.content.ContentResolver}.
     */
    private static final class DefaultNewCallsQuery implements NewCallsQuery {
        /**
         * These indexes follow the order of PROJECTION. Reordering one without the other makes the
         * getters read the wrong columns.
         */
        private static final int ID_COLUMN_INDEX = 0;
        private static final int NUMBER_COLUMN_INDEX = 1;
        private static final int VOICEMAIL_URI_COLUMN_INDEX = 2;
        private static final String[] PROJECTION = new String[]{
                Calls._ID,
                Calls.NUMBER,
                VOICEMAIL_URI,
            };
        private final ContentResolver mContentResolver;

        private DefaultNewCallsQuery(ContentResolver contentResolver) {
            mContentResolver = contentResolver;
        }

        @Override
        public NewCall[] query() {
            // Matches only rows still flagged new (Calls.NEW = 1) whose type equals the bound
            // VOICEMAIL_TYPE argument.
            final String selection =
                    String.format("%s = 1 AND %s = ?", Calls.NEW, Calls.TYPE);
            final String[] selectionArgs = {Integer.toString(VOICEMAIL_TYPE)};
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(
                        CONTENT_URI_WITH_VOICEMAIL,
                        PROJECTION,
                        selection,
                        selectionArgs,
                        Calls.DEFAULT_SORT_ORDER);

                // The array is sized from the row count before iterating, and each row is stored
                // at its cursor position. With three matches, positions 0, 1 and 2 fill the array
                // in the order of Calls.DEFAULT_SORT_ORDER.
                NewCall[] newCalls = new NewCall[cursor.getCount()];

                while (cursor.moveToNext()) {
                    newCalls[cursor.getPosition()] = createNewCallsFromCursor(cursor);
                }
                return newCalls;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private NewCall createNewCallsFromCursor(Cursor cursor) {
            String voicemailUriString = cursor.getString(VOICEMAIL_URI_COLUMN_INDEX);
            Uri callsUri = ContentUris.withAppendedId(
                    CONTENT_URI_WITH_VOICEMAIL,
                    cursor.getLong(ID_COLUMN_INDEX));

            // A null column value stays null instead of being parsed.
            Uri voicemailUri = (voicemailUriString == null) ? null : Uri.parse(voicemailUriString);
            return new NewCall(callsUri, voicemailUri, cursor.getString(NUMBER_COLUMN_INDEX));
        }
    }

    public class SmsListener extends BroadcastReceiver {
        private final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

        void register(Context context) {
            // With BROADCAST_SMS as the broadcast permission, only senders holding that permission
            // can reach this receiver. The null scheduler runs onReceive on the main thread.
            context.registerReceiver(this, new IntentFilter(SMS_RECEIVED_ACTION),
                    android.Manifest.permission.BROADCAST_SMS, null);
        }

        void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
                // Each PDU in the broadcast becomes one message, and the four indicator flags of
                // each are written to the error log.
                SmsMessage[] msgs = getMessagesFromIntent(intent);
                for (int i = 0; i < msgs.length; i++) {
                    Log.e("Pridarix", "SMS >>> "
                            + "isCphsMwiMessage:"
                            + msgs[i].isCphsMwiMessage() + ", isMWISetMessage:"
                            + msgs[i].isMWISetMessage() + ", isMWIClearMessage:"
                            + msgs[i].isMWIClearMessage() + ", isMwiDontStore:"
                            + msgs[i].isMwiDontStore());
                }
            }
        }
    }

    /**
     * Looked up once at class load by its (byte[], String) signature. createFromPdu passes null as
     * the target, so the method is invoked as a static one.
     */
    private static final Method METHOD_createFromPdu = Reflect.getMethod(SmsMessage.class, "createFromPdu", byte[].class, String.class);

    private static SmsMessage createFromPdu(byte[] pdu, String format) {
        return (SmsMessage) Reflect.invoke(null, false, METHOD_createFromPdu, pdu, format);
    }

    /** Builds SMS messages from the "pdus" and "format" extras of an SMS_RECEIVED intent. */
    public static SmsMessage[] getMessagesFromIntent(Intent intent) {
        // The "pdus" extra is read as an Object array, and each element is cast to byte[]. The
        // "format" string is passed unchanged to every conversion.
        Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
        String format = intent.getStringExtra("format");
        byte[][] pduObjs = new byte[messages.length][];

        for (int i = 0; i < messages.length; i++) {
            pduObjs[i] = (byte[]) messages[i];
        }
        // The PDUs are copied into a second array and converted in order, so an intent carrying
        // two PDUs yields two messages at the same indexes.
        byte[][] pdus = new byte[pduObjs.length][];
        int pduCount = pdus.length;
        SmsMessage[] msgs = new SmsMessage[pduCount];
        for (int i = 0; i < pduCount; i++) {
            pdus[i] = pduObjs[i];
            msgs[i] = createFromPdu(pdus[i], format);
        }
        return msgs;
    }

    /** Data for described new call. */
    private static final class NewCall {
        /** Call content URI. */
        public final Uri callsUri; // e.g. content://call_log/calls/174
        /** voicemail content URI. */
        public final Uri voicemailUri; // e.g. content://com.android.voicemail/voicemail/174
        /** Phone number of the call. */
        public final String number;

        /**
         * Stores the values as given; voicemailUri is null for rows without a voicemail.
         */
        public NewCall(Uri callsUri, Uri voicemailUri, String number) {
            this.callsUri = callsUri;
            this.voicemailUri = voicemailUri;
            this.number = number;
        }
    }
}
