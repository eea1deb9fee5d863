/*
 * Defines integer error codes 0 to 20 and turns a code into a localized, user-facing message. Only
 * a few codes have their own text; every other value shares one generic message.
 */
package com.pridarix.spotify;

import android.content.Context;

import com.pridarix.companion.R;

public class Error
{
    /**
     * The values run from 0 to 20 with no gaps, and toString matches codes against these
     * constants.
     */
    public static final int SP_ERROR_OK                         = 0;
    public static final int SP_ERROR_BAD_API_VERSION            = 1;
    public static final int SP_ERROR_API_INITIALIZATION_FAILED  = 2;
    public static final int SP_ERROR_TRACK_NOT_PLAYABLE         = 3;
    public static final int SP_ERROR_RESOURCE_NOT_LOADED        = 4;
    public static final int SP_ERROR_BAD_APPLICATION_KEY        = 5;
    public static final int SP_ERROR_BAD_USERNAME_OR_PASSWORD   = 6;
    public static final int SP_ERROR_USER_BANNED                = 7;
    public static final int SP_ERROR_UNABLE_TO_CONTACT_SERVER   = 8;
    public static final int SP_ERROR_CLIENT_TOO_OLD             = 9;
    public static final int SP_ERROR_OTHER_PERMANENT            = 10;
    public static final int SP_ERROR_BAD_USER_AGENT             = 11;
    public static final int SP_ERROR_MISSING_CALLBACK           = 12;
    public static final int SP_ERROR_INVALID_INDATA             = 13;
    public static final int SP_ERROR_INDEX_OUT_OF_RANGE         = 14;
    public static final int SP_ERROR_USER_NEEDS_PREMIUM         = 15;
    public static final int SP_ERROR_OTHER_TRANSIENT            = 16;
    public static final int SP_ERROR_IS_LOADING                 = 17;
    public static final int SP_ERROR_NO_STREAM_AVAILABLE        = 18;
    public static final int SP_ERROR_PERMISSION_DENIED          = 19;
    public static final int SP_ERROR_INBOX_IS_FULL              = 20;

    /**
     * Reads the message from the context's resources, so a Context with app resources is required.
     * Seven codes map to specific strings: bad credentials, banned, needs premium, server
     * unreachable, transient, client too old and permanent. Any other value falls to the
     * unknown-error string. That includes SP_ERROR_OK and out-of-range numbers. For example, 15
     * gives the needs-premium text, while 0 or 99 both give the unknown text.
     */
    public static String toString(Context context, int error)
    {
        String errorStr = null;
        switch (error) {
            case SP_ERROR_BAD_USERNAME_OR_PASSWORD:
                errorStr = context.getResources().getString(R.string.spotify_error_bad_username_or_password);
                break;
            case SP_ERROR_USER_BANNED:
                errorStr = context.getResources().getString(R.string.spotify_error_user_banned);
                break;
            case SP_ERROR_USER_NEEDS_PREMIUM:
                errorStr = context.getResources().getString(R.string.spotify_error_user_needs_premium);
                break;
            case SP_ERROR_UNABLE_TO_CONTACT_SERVER:
                errorStr = context.getResources().getString(R.string.spotify_error_unable_to_contact_server);
                break;
            case SP_ERROR_OTHER_TRANSIENT:
                errorStr = context.getResources().getString(R.string.spotify_error_transient);
                break;
            case SP_ERROR_CLIENT_TOO_OLD:
                errorStr = context.getResources().getString(R.string.spotify_error_client_too_old);
                break;
            case SP_ERROR_OTHER_PERMANENT:
                errorStr = context.getResources().getString(R.string.spotify_error_permanent);
                break;
            // Because of this default branch, the method never returns the initial null.
            default:
                errorStr = context.getResources().getString(R.string.spotify_error_unknown);
        }
        
        return errorStr;
    }
}
