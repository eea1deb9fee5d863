/*
 * String keys under which widget parameters are stored and looked up, grouped as identity, audio,
 * text and phone settings; sender and reader both refer to these constants, so the spelling stays
 * the same on each side.
 */
package com.pridarix.audiowidgets.message;

/**
 * Constants used to name widget parameters
 * 
 * 
 */
public class Param
{
	
	public static final String ID = "id"; 						// the widget id
	public static final String DELIVERY_METHOD = "delivery_method";

	// audio params
	public static final String AUDIO_URL = "audio_url";
    /**
     * These sit beside AUDIO_URL as audio-related keys; only the key strings are defined here, not
     * the type or format of the values stored under them.
     */
    public static final String AUTOPLAY = "autoplay";
    public static final String START_URL = "start_url";
    public static final String ACCEPT_URL = "accept_url";
    public static final String DISMISS_URL = "dismiss_url";
    public static final String NO_ACTION = "no_action";
    public static final String TIMEOUT_URL = "timeout_url";
    public static final String INSTRUCTION_URL = "instruction_url";
    public static final String NO_ENDTONE = "no_endtone";

	// text params
	public static final String TOAST_TEXT = "text";
	
    // phone params
    public static final String BLUETOOTH_ADDRESS = "bluetooth_address";
	public static final String PRESS_FOR_DETAILS = "press_for_details";
    public static final String ACCEPT_TIMEOUT = "accept_timeout";
    public static final String EXPIRATION = "expiration";

    /**
     * Changing any of these strings breaks lookups of values that were stored under the old key.
     */
    public static final String IS_FEEDBACK = "is_feedback";

}
