/*
 * Wraps one calendar instance row read from a Cursor. It scans the title, location and description
 * for dial-in numbers, access codes and "Pridarix Companion:" override lines, then builds a tel:
 * string whose suffix depends on the conference service found in the description. The constructor
 * reads the columns laid out by getProjection and classifies the conference type. scanForDialIns
 * caches its sorted number list in phoneNumbers until setDescription clears it. Both scans also
 * set the preferred number, passcode and dialer fields as a side effect, so getDialInNumber or
 * getAccessCode should run before those fields are read. createWidget turns the instance's timing
 * into a chain of AudioTones plus a follow-up widget whose timeout places the call.
 */
package com.pridarix.companion.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.pridarix.awv2.AudioTone;
import com.pridarix.awv2.AudioWidget;
import com.pridarix.awv2.WidgetActions;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.R;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.util.JBLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Instance {

	private Context mContext;
	/**
	 * Matches "JBC:" followed by dial characters only (digits, spaces, #, +, *, commas, dashes,
	 * parentheses); checkForJBC also requires the match to reach the end of the line.
	 */
	private static final String JBC_PREFIX_REGEX = "JBC:[#,+0-9(*) -]+";
	/**
	 * Five or more consecutive digits; used only for the low-confidence passcode candidates taken
	 * from ordinary description lines.
	 */
	private static final String ACCESS_CODE_REGEX = "\\d{5,}";
	/**
	 * Optional "+country" part, optional parenthesised area code, then a run that starts and ends
	 * with a digit and has digits, dashes, spaces or dots between, so "+1 (555) 123-4567" is
	 * matched as a whole.
	 */
	private static final String PHONE_NUMBER_REGEX = "(\\+[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])";
    /**
     * Applied to text that getPassCodesWithPatternPrefix has lowercased and stripped to letters
     * and digits, so "Meeting Number: 123" arrives as "meetingnumber123" and matches.
     */
    private static final String STANDARD_ACCESS_CODE_PREFIX = "(x|code|meetingnumber|conferenceid)";
    /**
     * At least three digits, then any run of dashes, spaces and digits; callers trim the trailing
     * spaces this can pick up.
     */
    private static final String GREEDY_NUMBER_REGEX = "\\d{3,}[- \\d]*";

    public static final String JBC_PREFIX = "JBC:";
    public static final String PRIDARIX_COMPANION_PREFIX = "Pridarix Companion:";

	private static final String TAG = Instance.class.getSimpleName();

	/**
	 * Set by the long-press action unless previewing; notified and reminded are only set when
	 * createWidget is called with summonedNow true.
	 */
	public boolean cancelled = false; // Has the notification been dismissed
	public boolean notified = false;
	public boolean reminded = false;
    public boolean expired = false;
    /**
     * Set by findAccessCodes when a candidate comes from the title, the location or a keyword line
     * rather than from a bare digit run.
     */
    private boolean mBestPasscodeFound = false; // Has a good pass code been found?

	/**
	 * These indexes follow PROJECTION's order and are used only by the pre-ICS constructor branch.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_TITLE = 1;
	public static final int INDEX_DESCRIPTION = 2;
	public static final int INDEX_BEGIN = 3;
	public static final int INDEX_END = 4;
	public static final int INDEX_START_DAY = 5;
	public static final int INDEX_ALL_DAY = 6;
	public static final int INDEX_COLOR = 7;
	public static final int INDEX_EVENT_ID = 8;
	public static final int INDEX_EVENT_STATUS = 9;
	public static final int INDEX_EVENT_LOCATION = 10;
	
	private static final String[] PROJECTION = new String[] {
			"_id", 
			"title", 
			"description",
			"begin",
			"end",
			"startDay",
			"allDay",
			"color",
			"event_id",
			"eventStatus",
			"eventLocation"
	};

	/**
	 * Differs from PROJECTION only in "calendar_color"; the ICS constructor branch looks every
	 * column up by name, so order here is not relied on.
	 */
	private static final String[] PROJECTION_ICS = new String[] {
        "_id",
        "title",
        "description",
        "begin",
        "end",
        "startDay",
        "allDay",
        "calendar_color",
        "event_id",
        "eventStatus",
        "eventLocation"
};
	
	/**
	 * Queries that feed the constructor must use this projection so its column reads line up with
	 * the cursor.
	 */
	public static final String[] getProjection() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? PROJECTION : PROJECTION_ICS);
	}
	
	private int id;
	public String title;
	public String location;
	private String description;
	public long begin;
	public long end;
	public int startDay;
	public boolean allDay;
	public int color;
	public long event_id;
	public int status;
	
    public enum NumberType { 
        NORMAL, PREFERRED, JBCDIALER
    }

    /**
     * A number or code string tagged with where it came from; as a non-static inner class it can
     * only be created through an Instance.
     */
    public class DialinNumberItem {
        DialinNumberItem(String number, NumberType type) {
            mNumber = number;
            mType = type;
        }
        public String text() {
            return mNumber;
        }
        public NumberType type() {
            return mType;
        }

        private String mNumber;
        private NumberType mType;
    }
	
	/**
	 * Lengths are compared after removing only dashes and spaces, so dots and parentheses still
	 * count toward length.
	 */
	private class StringLengthComparator implements Comparator<DialinNumberItem> {
		@Override
		public int compare(DialinNumberItem arg0, DialinNumberItem arg1) {
			// Sorts biggest to littlest
			String obj1 = arg0.text();
			obj1 = obj1.replaceAll("[- ]", "");			
			String obj2 = arg1.text();
			obj2 = obj2.replaceAll("[- ]", "");
			
			// Positive when arg1 is longer, so a 10-digit number sorts ahead of a 7-digit one.
			return obj2.length() - obj1.length();
		}
	}
	
	public String Id() {
	    // Row id plus begin time, e.g. id 42 and begin 1000 give "42_1000", so two instances
	    // sharing an id but starting at different times get different keys.
	    return String.valueOf(id) + "_" + String.valueOf(begin);
	}

    /**
     * Cached result of scanForDialIns; null means it must be rebuilt from the description.
     */
    private ArrayList<DialinNumberItem> phoneNumbers;
    /**
     * Null means no override line has been seen; "" means an override line asked for no number.
     */
    private String prefDialinNumber;
    private String prefPasscode;
    private String mJBCDialer;
    private String mCustomJbcDialer;
    private Boolean mUseJBCDialer = false;
    private boolean previewMode = false;

    // The type of conference service found in the calendar item
    private ConferenceType conferenceType = ConferenceType.UNKNOWN;
	public enum ConferenceType {
        UNKNOWN,
		INTERCALL,
		WEBEX,
		CALLIFLOWER,
        GOTOMEETING
	};
	
	
    /**
     * 86,400,000 ms, the length isAllDay uses to treat long timed events as all-day.
     */
    static final private long A_DAY_OF_MILLIS = (long)86400 * 1000;

    
	/**
	 * The pre-ICS branch reads by fixed index, so the cursor must have come from PROJECTION; the
	 * conference type is derived last because it needs the description.
	 */
	public Instance(Context context, Cursor cursor) {
	    mContext = context;

	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            location = cursor.getString(INDEX_EVENT_LOCATION);
            color = cursor.getInt(INDEX_COLOR);
            id = cursor.getInt(INDEX_ID);
            title = cursor.getString(INDEX_TITLE);
            description = cursor.getString(INDEX_DESCRIPTION);
            begin = cursor.getLong(INDEX_BEGIN);
            end = cursor.getLong(INDEX_END);
            startDay = cursor.getInt(INDEX_START_DAY);
            // Any non-zero allDay column value counts as true.
            allDay = cursor.getInt(INDEX_ALL_DAY) == 0 ? false : true;
            event_id = cursor.getLong(INDEX_EVENT_ID);
            status = cursor.getInt(INDEX_EVENT_STATUS);
	    }
	    else {
	        // Use the newer incarnations from ics
	        int index = cursor.getColumnIndex("_id");
	        id = cursor.getInt(index);
	        index = cursor.getColumnIndex("eventLocation");
            location = cursor.getString(index);
	        index = cursor.getColumnIndex("calendar_color");
            color = cursor.getInt(index);
            index = cursor.getColumnIndex("title");
            title = cursor.getString(index);
            index = cursor.getColumnIndex("description");
            description = cursor.getString(index);
            index = cursor.getColumnIndex("begin");
            begin = cursor.getLong(index);
            index = cursor.getColumnIndex("end");
            end = cursor.getLong(index);
            index = cursor.getColumnIndex("startDay");
            startDay = cursor.getInt(index);
            index = cursor.getColumnIndex("allDay");
            allDay = cursor.getInt(index) == 0 ? false : true;
            index = cursor.getColumnIndex("event_id");
            event_id = cursor.getLong(index);
            index = cursor.getColumnIndex("eventStatus");
            status = cursor.getInt(index);
	    }

        identifyConferenceType();
    }

    public ConferenceType conferenceType() {
        return(conferenceType);
    }

    /**
     * Clears every cached parse result so the next scan reads the new text, reclassifies the
     * service, then writes the description to the event row keyed by event_id through the
     * ContentResolver.
     */
    public void setDescription(String desc) {
        // Invalidate anything that causes a change to phone numbers (including description)
        phoneNumbers = null;
        prefDialinNumber = null;
        prefPasscode = null;

        description = desc;
        conferenceType = ConferenceType.UNKNOWN;
        identifyConferenceType();

        // Save this to the calendar
        ContentResolver CR = mContext.getContentResolver();
        // The row URI is the service content URI plus "/events", with event_id appended as the
        // last path segment.
        Uri eventUri = Uri.parse(PridarixCalendarService.getContentUri() + "/events");
        Uri uriForUpdate = ContentUris.withAppendedId(eventUri, event_id);

        final ContentValues values = new ContentValues(1);
        values.put("description", description());
        int rows = CR.update(uriForUpdate, values, null, null);
        JBLog.d(TAG, "Updated " + rows + " rows");
    }

	public String description() {
		return(description);
	}

    public String preferredDialInNumber() {
       return prefDialinNumber;
    }

    public String preferredPassCode() {
       return prefPasscode;
    }

    public String getEventRange(Context context) {
        int flags;
        // All-day ranges are formatted in UTC without times; timed ranges show times, in 24-hour
        // form when the device is set that way.
        if (allDay) {
            flags = DateUtils.FORMAT_UTC;
        } else {
            flags = DateUtils.FORMAT_SHOW_TIME;
        }

        if (DateFormat.is24HourFormat(context)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        
        return(DateUtils.formatDateRange(context, begin, end, flags).toString());        
    }
	
	/**
	 * All-day and day-long events are never reported as in progress.
	 */
	public boolean inProgress() {
		if (isAllDay() == false) {
			Date whenDate = new Date();
			long now = whenDate.getTime();
			
			return(inProgress(now));
		}
		
		return(false);
	}

	public boolean inProgress(long when) {
		// Both ends are inclusive, so an instance is still in progress at exactly its end time.
		return((isAllDay() == false) && ((when >= begin) && (when <= end)));
	}

	// True during the first minute of the instance
	public boolean justStarted(long when) {
		// Example: begin at 10:00:00 and when at 10:00:45 gives true; at 10:01:01 it gives false.
		return((isAllDay() == false) && ((when >= begin) && (when <= begin + 60 * 1000)));		
	}

	// Returns 0 if the instance isn't in progress
	public long howMuchLonger(long when) {
		if ((isAllDay() == false) && (inProgress(when) == true) && (end >= when)) {
			// Example: end at 11:00 and when at 10:45 gives 900,000 ms.
			return(end - when);
		}
		
		return(0);		
	}

	// Returns 0 if the instance is in progress or has become in progress
    public long howLongUntil(long when) {
        if ((isAllDay() == false) && (inProgress(when) == false) && (begin >= when)) {
            // Example: begin at 10:00 and when at 9:55 gives 300,000 ms; at exactly begin the
            // instance is in progress, so this returns 0.
            return(begin - when);
        }

        return(0);
    }

    public boolean inReminderWindow(long now, int reminderPeriod) {
        // Window is [begin - reminderPeriod, begin] in milliseconds; a 300,000 ms period with
        // begin at 10:00 covers 9:55 to 10:00 inclusive.
        return (isAllDay() == false) && ((now >= begin - reminderPeriod) && (now <= begin));
    }

    public boolean bestPasscodeFound() {
        return(mBestPasscodeFound);
    }

	// Also treats events lasting a day or more as all-day events
	public boolean isAllDay() {
		// An event from 9:00 one day to 9:00 the next spans exactly A_DAY_OF_MILLIS and so counts
		// as all-day.
		return(allDay || (end - begin >= A_DAY_OF_MILLIS));
	}

	public Boolean hasDialIn() {
	    // Runs the full scan, so calling it also processes override lines and inserts any
	    // preferred number into the cached list.
	    return(scanForDialIns() != null ? true : false);
	}

	public Boolean hasJBCDialer() {
	    return(mJBCDialer != null ? true : false);
	}

    public Boolean hasCustomJbcDialer() {
        return(mCustomJbcDialer != null ? true : false);
    }

    public Boolean preferredDialinEmpty() {
	    // True only when an override line was present but gave no tel value.
	    return(prefDialinNumber != null && prefDialinNumber.length() == 0 ? true : false);
	}

    public Boolean preferredPasscodeEmpty() {
        return(prefPasscode != null && prefPasscode.length() == 0 ? true : false);
    }

	public String jbcDialer() {
	    // A dialer set by a jbc override or setJbcDialer wins over one found by checkForJBC.
	    return(mCustomJbcDialer != null ? mCustomJbcDialer : mJBCDialer);
	}

    public void setJbcDialer(String dialer) {
        mCustomJbcDialer = dialer;
    }

    public String defaultJbc() {
        // Falls back to the composed number-plus-code string when the description has no JBC line.
        return(mJBCDialer != null ? mJBCDialer : getTelUrlFromConferenceType());
    }

    public boolean useJbcDialer() {
        return(mUseJBCDialer);
    }

    public void setUseJbcDialer(Boolean use) {
        mUseJBCDialer = use;
    }

	public boolean isCancelled() {
        return(cancelled);
    }
	
	/**
	 * The first call builds and caches the sorted list. Each call then puts any preferred number
	 * at the front with offset 1, so removeDuplicates keeps it even when it is short. The returned
	 * list is the cached list itself.
	 */
	public ArrayList<DialinNumberItem> scanForDialIns() {
        ArrayList<DialinNumberItem> numbers = phoneNumbers;
        int offset = 0;

        if (phoneNumbers == null) {
            phoneNumbers = findDialinNumbers();

            // Numbers with more digits come first
            Collections.sort(phoneNumbers, new StringLengthComparator());

            // But numbers with 12 digits or fewer are preferred over longer ones
            phoneNumbers = shiftLongNumbersDown(phoneNumbers);

            numbers = phoneNumbers;
        }

        if (prefDialinNumber != null && prefDialinNumber.length() > 0) {
            numbers.add(0, new DialinNumberItem(prefDialinNumber, NumberType.PREFERRED));
            ++offset;
        }

        // Dial-in numbers need at least seven digits to survive.
        numbers = removeDuplicates(numbers, 7, offset);

        return((numbers.size() == 0) ? null : numbers);
	}

    // Removes duplicates and numbers shorter than allowableShortLength digits, keeping
    // the first offset entries (the preferred number) untouched
    private ArrayList<DialinNumberItem> removeDuplicates(ArrayList<DialinNumberItem> numbers, int allowableShortLength, int offset) {
        ArrayList<String> temp = new ArrayList<String>();

        for (int i = 0; i < numbers.size(); i++) {
            String t = numbers.get(i).text();
            t = t.replaceAll("[^\\d]", "");
            if ((temp.contains(t) == false && t.length() >= allowableShortLength) || i < offset) {
                temp.add(t);
            } else {
                numbers.remove(i);
                i--;
            }
        }

        return numbers;
    }

    // Shift any number with > 12 digits down the list so that shorter numbers bubble up
    private ArrayList<DialinNumberItem> shiftLongNumbersDown(ArrayList<DialinNumberItem> phoneNumbers) {
        ArrayList<DialinNumberItem> temp = new ArrayList<DialinNumberItem>();

        // We have to traverse the list backwards because when we insert at position 0 if we
        // move from front to back we'll be undoing all the work we did moving the longer
        // numbers to the bottom of the list
        for (int i = phoneNumbers.size() - 1; i >= 0; i--) {
            DialinNumberItem number = phoneNumbers.get(i);
            String num = number.text();
            num = num.replaceAll("[^\\d]", "");
            if (num.length() > 12) {
                temp.add(number);
            } else {
                temp.add(0, number);
            }
        }

        return temp;
    }

    public ArrayList<DialinNumberItem> scanForPasscodes() {
        // Not cached: each call rescans, which also re-runs any override lines and resets the
        // preferred fields.
        ArrayList<DialinNumberItem> dialIns = findDialinNumbers();
        ArrayList<DialinNumberItem> accessCodes = findAccessCodes();

        // A dial-in number may also be prefixed with a passcode indicator, in which case
        // the scanner finds the same digits both as the dial-in and as the passcode.
        // Detect such cases and remove the passcode from the list.
        if (dialIns != null && dialIns.size() == 1 && accessCodes != null && accessCodes.size() == 1) {
            // Example: dial-in "555-123-4567" and code "5551234567" reduce to the same digits, so
            // the code is dropped.
            String d = dialIns.get(0).text().replaceAll("[^0-9]", "");
            String a = accessCodes.get(0).text().replaceAll("[^0-9]", "");
            if (d.equals(a)) {
                accessCodes.remove(0);
            }
        }

        if (prefPasscode != null && prefPasscode.length() > 0) {
            accessCodes.add(0, new DialinNumberItem(prefPasscode, NumberType.PREFERRED));
        }

        // Drop duplicates and codes shorter than 4 digits
        accessCodes = removeDuplicates(accessCodes, 4, 0);

        return((accessCodes.size() == 0) ? null : accessCodes);
	}

    public DialinNumberItem getDialInNumber() {
        DialinNumberItem num = null;
        // The scan runs first so override lines have already set prefDialinNumber before it is
        // tested below.
        ArrayList<DialinNumberItem> dialIns = scanForDialIns();
        // At this point, if there was a preferred dial-in number set, it's been inserted in the
        // first position in the list.
        if (prefDialinNumber != null) {
            // An override with an empty tel value yields null even when numbers were found in the
            // text.
            num = (prefDialinNumber.length() > 0) ? new DialinNumberItem(prefDialinNumber, NumberType.PREFERRED) : null;
        } else {
            num = (dialIns != null) ? dialIns.get(0) : null;
        }

        return(num);
    }

    public DialinNumberItem getAccessCode() {
        DialinNumberItem code = null;
        // The scan runs first so override lines have set prefPasscode before the check; an empty
        // pass value yields null.
        ArrayList<DialinNumberItem> accessCodes = scanForPasscodes();
        // At this point, if there was a preferred passcode set, it's been presented as
        // the item in the first position in the list.
        if (prefPasscode != null) {
            code = (prefPasscode.length() > 0) ? new DialinNumberItem(prefPasscode, NumberType.PREFERRED) : null;
        } else {
            code = (accessCodes != null) ? accessCodes.get(0) : null;
        }

        return(code);
    }

    /**
     * Parses a line such as "Pridarix Companion:tel=5551234567&pass=98765&usejbc=true". Both
     * preferred fields are reset to "" first, so the mere presence of such a line overrides
     * detected numbers: an empty value means "use none", not "unset". Pairs that don't split into
     * exactly two parts are skipped, so "pass=" leaves the passcode empty. Any usejbc value other
     * than "true" turns the dialer off. Lines are scanned bottom-up, so when several exist the
     * topmost one is applied last.
     */
    private void processJBCompanionPrefix(String prefix) {
        String[] parts = prefix.substring(Instance.PRIDARIX_COMPANION_PREFIX.length()).split("&");
        prefDialinNumber = new String("");
        prefPasscode = new String("");
        for (int i = 0; i < parts.length; i++) {
            // A value containing "=" splits into more than two parts and is skipped, e.g.
            // "jbc=a=b".
            String[] details = parts[i].split("=");
            if (details.length == 2) {
                if (details[0].equals("tel")) {
                    prefDialinNumber = details[1];
                } else if (details[0].equals("pass")) {
                    prefPasscode = details[1];
                } else if (details[0].equals("jbc")) {
                    // Unlike tel and pass, the custom dialer is not reset at the start, so a value
                    // from an earlier line or setJbcDialer stays when this line has no jbc pair.
                    mCustomJbcDialer = details[1];
                } else if (details[0].equals("usejbc")) {
                    if (details[1].equals("true")) {
                        mUseJBCDialer = true;
                    } else {
                        mUseJBCDialer = false;
                    }
                }
            }
        }


    }

	/**
	 * Returns an empty list for all-day events. Candidates are ranked in tiers: prefixed codes
	 * from the title and location, then codes from keyword lines in the description, and last the
	 * bare five-plus-digit runs from every other line.
	 */
	private ArrayList<DialinNumberItem> findAccessCodes() {
        ArrayList<DialinNumberItem> candidates = new ArrayList<DialinNumberItem>();
        ArrayList<DialinNumberItem> possibleCandidates = new ArrayList<DialinNumberItem>();

        if (allDay == false) {
            String code;

            // Look in the title and location first (they are pretty short)
            String goodnessPattern = STANDARD_ACCESS_CODE_PREFIX + GREEDY_NUMBER_REGEX;
            code = getPassCodesWithPatternPrefix(title, goodnessPattern);
            if (code != null) {
                candidates.add(new DialinNumberItem(code, NumberType.NORMAL));
            }

            code = getPassCodesWithPatternPrefix(location, goodnessPattern);
            if (code != null) {
                candidates.add(new DialinNumberItem(code, NumberType.NORMAL));
            }

            // And then look in the description
            Pattern p = null;
            Matcher m = null;
            String pattern = ACCESS_CODE_REGEX;
            p = Pattern.compile(pattern);

            if (description != null) {
                // Break into lines...
                String[] lines = description.split("\\r?\\n");

                // Look for anything that might look like an access code (5 or more digits) in each line,
                // going through the lines from the last to the first
                for (int i = lines.length-1; i >= 0; i--) {
                    // Check for JBC prefix
                    if (lines[i].startsWith(PRIDARIX_COMPANION_PREFIX)) {
                        processJBCompanionPrefix(lines[i]);
                    } else {
                        // Look for variations of Password/Access Code/Dialin
                        String s = lines[i].toLowerCase();
                        // Example: "Access code: 123 456 789" is lowercased, and the greedy
                        // pattern takes "123 456 789", which is trimmed before it is stored.
                        if (s.contains("code") || s.contains("conference id")) {
                            Pattern p2 = Pattern.compile(GREEDY_NUMBER_REGEX);
                            Matcher m2 = p2.matcher(s);
                            while (m2.find()) {
                                String d = m2.group();
                                // Lines are walked bottom-up, so inserting at the front leaves a
                                // higher line's code ahead of a lower one's.
                                candidates.add(0, new DialinNumberItem(d.trim(), NumberType.NORMAL));
                            }
                        } else if (s.contains("meeting number")
                                || (conferenceType == ConferenceType.CALLIFLOWER && s.contains("pin:"))) {
                            // Look for numbers that might be the meeting number. Basically, gather everything on the line
                            Pattern p2 = Pattern.compile(GREEDY_NUMBER_REGEX);
                            Matcher m2 = p2.matcher(s);
                            while(m2.find()) {
                                String d = m2.group();
                                candidates.add(new DialinNumberItem(d.trim(), NumberType.NORMAL));
                            }
                        } else {
                            // Finds extension-style codes: "Dial x 12345" becomes "dialx12345" and
                            // yields "12345".
                            code = getPassCodesWithPatternPrefix(s, "x" + GREEDY_NUMBER_REGEX);
                            if (code != null) {
                                candidates.add(new DialinNumberItem(code, NumberType.NORMAL));
                            }

                            // Matches on the original line; only digits are captured, so case does
                            // not matter here.
                            m = p.matcher(lines[i]);
                            while (m.find()) {
                                String d = m.group();
                                possibleCandidates.add(new DialinNumberItem(d, NumberType.NORMAL));
                            }
                        }
                    }
                }

                // Bare digit runs alone never set the flag; only candidates from the tiers above
                // do.
                if (candidates.size() != 0) {
                    mBestPasscodeFound = true;
                }

                // Add the less likely candidates at the end
                candidates.addAll(possibleCandidates);
            }
        }

        return(candidates);
    }
	
	/**
	 * Accepts a JBC dialer only when everything from "JBC:" to the end of the line matches. "JBC:
	 * 5551234,,98765#" stores "5551234,,98765#", while "JBC: 555 then" is rejected because of the
	 * letters.
	 */
	private boolean checkForJBC(String line) {
	    boolean found = false;
	    
	    if (line.contains("JBC:")) {
	        int jbcIndex = line.indexOf("JBC:");
            String potentialJbc = line.substring(jbcIndex);
            
             Pattern p = Pattern.compile(JBC_PREFIX_REGEX);
             Matcher m = p.matcher(potentialJbc);

             if (m.find()) {
                // OK, is this (potentially truncated) line JUST a JBC string? If not, it's
                // probably not one we want
                String jbc = m.group();
                // The text starts with "JBC:", so a match begins at index 0, and equal lengths
                // mean it runs to the end of the line.
                if (jbc != null && jbc.length() == potentialJbc.length()) {
                    // Then it's a hard-coded dialer
                    mJBCDialer = jbc.substring(JBC_PREFIX.length()).trim();
                    found = true;
                }
            }
        }

	    return(found);
	}

	// Lowercases the line and strips everything but letters and digits, then returns
	// the digits of the first pattern match
	private String getPassCodesWithPatternPrefix(String line, String pattern) {
		String code = null;

        if (line != null) {
            // Removing separators lets spaced text match. "Code: 123-456" becomes "code123456",
            // the prefix pattern matches it, and the digits "123456" are returned.
            String c = line.toLowerCase().replaceAll("[^0-9a-z]", "");

            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(c);
            if (m.find()) {
                String s = m.group();

                // Now, standardize...
                code = s.replaceAll("[^0-9]", "");
            }
        }

		return(code);
	}
	
	/**
	 * Returns an empty list for all-day events. The title and location are scanned only when there
	 * is a description. Their numbers come first, followed by description lines from last to
	 * first, before scanForDialIns re-sorts them.
	 */
	private ArrayList<DialinNumberItem> findDialinNumbers() {
        ArrayList<DialinNumberItem> candidates = new ArrayList<DialinNumberItem>();

        if (allDay == false) {
            Pattern p = null;
            Matcher m = null;

            // Let us handle various formattings of phone numbers
            String pattern = PHONE_NUMBER_REGEX;
            p = Pattern.compile(pattern);

            if (description != null) {
                // Break into lines...
                String[] lines = description.split("\\r?\\n");

                if (title != null) {
                    m = p.matcher(title);
                    while (m.find()) {
                        String d = m.group();
                        candidates.add(new DialinNumberItem(d.trim(), NumberType.NORMAL));
                    }
                }

                if (location != null) {
                    m = p.matcher(location);
                    while (m.find()) {
                        String d = m.group();
                        candidates.add(new DialinNumberItem(d.trim(), NumberType.NORMAL));
                    }
                }

                // Look for anything that might look like a phone number in each line,
                // going through the lines from the last to the first
                for (int i = lines.length - 1; i >= 0; i--) {
                    // Check for JBC prefix
                    if (lines[i].startsWith(PRIDARIX_COMPANION_PREFIX)) {
                        processJBCompanionPrefix(lines[i]);
                    } else if (checkForJBC(lines[i]) == false) {
                        m = p.matcher(lines[i]);
                        while (m.find()) {
                            String d = m.group();
                            candidates.add(new DialinNumberItem(d.trim(),
                                    NumberType.NORMAL));
                        }
                    }
                }
            }
        }

        return(candidates);
    }

    public String telUrl() {
        return(telUrl(true));
    }

	public String telUrl(boolean escapePound) {
		String num = null;
        // The JBC dialer is used only when enabled and one exists; otherwise the number and code
        // are composed from the scans.
        if (useJbcDialer() && (hasJBCDialer() || hasCustomJbcDialer())) {
            num = jbcDialer();
        } else {
            num = getTelUrlFromConferenceType();
        }

		if (num != null) {
            if (escapePound) {
                // '#' starts a URI fragment, so it is escaped: "5551234567,,,98765#" becomes
                // "tel:5551234567,,,98765%23".
                num = num.replace("#", "%23");
            }
			num = "tel:" + num;
		}
		
		return(num);	 
	}

    /**
     * Commas in a dial string are pauses, so the code is sent after the call connects, followed by
     * a service-specific run of keys. Example for WEBEX: "+15551234567" with code "12345" gives
     * "15551234567,,,12345#,,#,,,#".
     */
    private String getTelUrlFromConferenceType() {
        String num = null;

        DialinNumberItem dialin = getDialInNumber();
        DialinNumberItem code = getAccessCode();

        if (dialin != null) {
            String t = dialin.text();
            // The text is never empty here, because a preferred number is only used when it is
            // non-empty and scanned matches always contain digits.
            if (t.charAt(0) == '+') {
                // Don't pass a leading '+' up to the dialer UI
                num = t.substring(1);
            } else {
                num = t;
            }
            if (code != null) {
                switch (conferenceType()) {
                    case UNKNOWN:
                        // <number>,,,<code>#
                        num += ",,," + code.text() + "#";
                        break;

                    case CALLIFLOWER:
                        // <number>,,,<code>#
                        num += ",,," + code.text() + "#";
                        break;

                    case INTERCALL:
                        // <number>,,,<code>#,#,,#
                        num += ",,," + code.text() + "#,#,,#";
                        break;

                    case WEBEX:
                        // <number>,,,<code>#,,#,,,#
                        num += ",,," + code.text() + "#,,#,,,#";
                        break;

                    case GOTOMEETING:
                        // <number>,,,<code>#,1,#
                        num += ",,," + code.text() + "#,1,#";
                        break;
                }
            }
        }

        return(num);
    }

    /**
     * Returns 0 when nothing is left to schedule. It tests the allDay field, not isAllDay, so
     * timed events lasting a day or more still get checks.
     */
    public long nextCheck(long now, int reminderPeriod) {
		long next = 0;

		// Do not barf on all day events (i.e., holidays)
		if (allDay == false) {
			if (now < begin - reminderPeriod) {
				// Slip on to the returned value so we can issue a reminder
				next = begin - reminderPeriod;
			} else if (now < begin) {
				// Start-of-meeting is somewhere between 0 and 59 seconds from the returned value
				next = (begin - now) % (60 * 1000) + now;
			} else if (now < end) {
				// Meeting is in-progress: wake up when it ends
				next = end;
			}
		}

		return(next);
	}

    /**
     * Both preferences default to true; summonedNow is false, so neither notified nor reminded is
     * set by this path.
     */
    public AudioWidget createWidget() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean enableReminders = sharedPref.getBoolean("calendar_reminders", true);
        boolean instructionMode = sharedPref.getBoolean("give_instructions", true);
        int prepPeriod = PridarixCalendarService.getReminderPeriod(mContext);

        Date whenDate = new Date();
        long now = whenDate.getTime();

        return(createWidget(now, instructionMode, enableReminders, prepPeriod, false));
    }

	/**
	 * Returns null outside the in-progress or preview case and the reminder window.
	 * getDialInNumber decides between the call and meeting announcements, and also triggers the
	 * description parse. Each setNextTone result is assigned back to tone, which keeps it pointing
	 * at the tail of the chain.
	 */
	public AudioWidget createWidget(long now, boolean instructionMode, boolean useReminders, int prepPeriod, boolean summonedNow) {
        AudioWidget widget = null;

		Boolean isCall = getDialInNumber() != null;

        PreferenceManager.getDefaultSharedPreferences(mContext);

        // The notification tone heads the chain the widget plays
        AudioTone firstTone = new AudioTone(R.raw.tone_calendar_notification, 0);
        AudioTone tone = firstTone;
        AudioTone action;
        AudioWidget nextWidget = null;

        // Preview mode ignores timing, so the in-progress announcement plays at any time.
        if (previewMode || inProgress(now)) {
            if (summonedNow) {
                notified = true;
            }

            if (isCall) {
                if (instructionMode) {
                    tone = tone.setNextTone(new AudioTone(R.raw.nt_call, 0));
                    tone = tone.setNextTone(new AudioTone(title, 0));

                    if (justStarted(now)) {
                        tone = tone.setNextTone(new AudioTone(R.raw.nt_startingnow, 0));
                    } else {
                        tone = tone.setNextTone(new AudioTone(R.raw.nt_inprogress, 0));
                    }

                    tone = tone.setNextTone(new AudioTone(R.raw.nt_instructions2, 3000));
                } else {
                    if (justStarted(now)) {
                        tone = tone.setNextTone(new AudioTone(R.raw.nt_tocallinto, 0));
                        tone = tone.setNextTone(new AudioTone(title, 0));
                        tone = tone.setNextTone(new AudioTone(R.raw.nt_pressbutton, 5000));
                    } else {
                        tone = tone.setNextTone(new AudioTone(R.raw.nt_call, 0));
                        tone = tone.setNextTone(new AudioTone(title, 0));
                        tone = tone.setNextTone(new AudioTone(R.raw.nt_inprogress, 0));
                        tone = tone.setNextTone(new AudioTone(R.raw.nt_tocallpress, 5000));
                    }
                }

                // If we're joining a call, set up so we dial that call
                // Offer the action to accept / join / etc.
                action = new AudioTone(R.raw.aw_action_v5, 0);
                // The joining prompt is added only in instruction mode; when this follow-up widget
                // times out, dialIn places the call.
                if (instructionMode) {
                    action.setNextTone(new AudioTone(R.raw.nt_joining, 0));
                }
                nextWidget = new AudioWidget(mContext, action);
                nextWidget.setTimeoutAction(dialIn);

                // Not assigned back, so the dismiss tone is the last link of the first widget's
                // chain.
                tone.setNextTone(new AudioTone(R.raw.aw_dismiss, 0));
            } else {
                tone = tone.setNextTone(new AudioTone(R.raw.nt_meeting, 0));
                tone = tone.setNextTone(new AudioTone(title, 0));

                // A summoned announcement waits longer after the in-progress prompt.
                int delay = summonedNow ? 5000 : 3000;
                tone = tone.setNextTone(new AudioTone(R.raw.nt_inprogress, delay));

                // If it isn't a phone call, there is no default action
                action = new AudioTone(R.raw.aw_last, 0);
                nextWidget = new AudioWidget(mContext, action);
                nextWidget.setTimeoutAction(WidgetActions.terminalStub);
            }
        } else if (useReminders && inReminderWindow(now, prepPeriod)) {
            if (summonedNow) {
                reminded = true;
            }

            if (isCall) {
                tone = tone.setNextTone(new AudioTone(R.raw.nt_call, 0));
            } else {
                tone = tone.setNextTone(new AudioTone(R.raw.nt_meeting, 0));
            }

            tone = tone.setNextTone(new AudioTone(title, 0));
            // Inside the window now is at or before begin, so dueIn ranges from 0 up to the
            // reminder period, and 0 maps to the one-minute prompt.
            long dueIn = howLongUntil(now);
            tone = tone.setNextTone(new AudioTone(dueInTime(dueIn), 1000));
            action = new AudioTone(R.raw.aw_last, 0);
            nextWidget = new AudioWidget(mContext, action);
            nextWidget.setTimeoutAction(WidgetActions.terminalStub);
        } else {
            return(widget);
        }

        // The widget starts at firstTone, so the whole chain built above plays from the
        // notification tone on.
        widget = new AudioWidget(mContext, firstTone);

        // A single press plays the follow-up widget, which offers the call or ends the sequence.
        WidgetActions.PlayWidget escalation = new WidgetActions.PlayWidget(nextWidget);

        widget.setSinglePressAction(escalation);
        widget.setLongPressStartAction(onLongPressStart);
        widget.setToastText(title);

        widget.setStartAction(new AudioWidget.IWidgetAction() {

            // Per-widget flag, so "playing" is recorded once even if the widget starts again.
            boolean fired = false;

            @Override
            public void execute(AudioWidget w) {
                if (fired == false) {
                    fired = true;
                    addAnalytics("playing");
                }
            }
        });

        return(widget);
	}

    /**
     * Marks the instance cancelled unless previewing. It then swaps the current tones for the
     * dismiss tone after a 1000 ms delay, moves to the widget's play-next action when that
     * finishes, and records "dismiss".
     */
    private AudioWidget.IWidgetAction onLongPressStart = new AudioWidget.IWidgetAction () {
        @Override
        public void execute(AudioWidget w) {
            // Cancel the meeting if we're not previewing...
            if (previewMode == false) {
                cancelled = true;
            }

            // Just stop the notification
            w.stop(false);

            AudioTone ringAround = new AudioTone(R.raw.aw_dismiss, 1000);
            w.setTone(ringAround); // Play the dismiss tone, then move on
            w.setTimeoutAction(w.getPlayNextAction());
            w.play();

            addAnalytics("dismiss");
            }
    };

    /**
     * Re-checks inProgress because time has passed since the widget was built. ACTION_CALL needs
     * the phone-call permission, and FLAG_ACTIVITY_NEW_TASK lets the call start from a
     * non-Activity context.
     */
    private AudioWidget.IWidgetAction dialIn = new AudioWidget.IWidgetAction() {
		@Override
		public void execute(AudioWidget w) {
			// Stops what's played so far
			w.stop(true);

            // If the meeting is in progress (or if we're previewing) send the call off
			// to the default application.
			if (inProgress() || previewMode) {
				String t = telUrl();

				if (t != null) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					Uri number = Uri.parse(t);
					callIntent.setData(number);
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(callIntent);

					addAnalytics("dialin");
				}
			}
		}
	};

	protected void addAnalytics(String action) {
		// Builds the event from this instance and the action name, then inserts it into the
		// companion database.
		SystemEvents event = SystemEvents.getAudioEvent(this, action);
		SystemEvents.builder.insert(CompanionProvider.getDatabase(), event);		
	}

	/**
	 * Rounds up to whole minutes and caps at fifteen: 150,000 ms (2.5 minutes) picks nt_in3, and
	 * anything over 14 minutes picks nt_in15.
	 */
	private int dueInTime(long dueIn) {
		int time;

		if (dueIn <= 60 * 1000) {
			time = R.raw.nt_in1;
		} else if (dueIn <= 2 * 60 * 1000) {
			time = R.raw.nt_in2;
		} else if (dueIn <= 3 * 60 * 1000) {
			time = R.raw.nt_in3;
		} else if (dueIn <= 4 * 60 * 1000) {
			time = R.raw.nt_in4;
		} else if (dueIn <= 5 * 60 * 1000) {
			time = R.raw.nt_in5;
		} else if (dueIn <= 6 * 60 * 1000) {
			time = R.raw.nt_in6;
		} else if (dueIn <= 7 * 60 * 1000) {
			time = R.raw.nt_in7;
		} else if (dueIn <= 8 * 60 * 1000) {
			time = R.raw.nt_in8;
		} else if (dueIn <= 9 * 60 * 1000) {
			time = R.raw.nt_in9;
		} else if (dueIn <= 10 * 60 * 1000) {
			time = R.raw.nt_in10;
		} else if (dueIn <= 11 * 60 * 1000) {
			time = R.raw.nt_in11;
		} else if (dueIn <= 12 * 60 * 1000) {
			time = R.raw.nt_in12;
		} else if (dueIn <= 13 * 60 * 1000) {
			time = R.raw.nt_in13;
		} else if (dueIn <= 14 * 60 * 1000) {
			time = R.raw.nt_in14;
		} else {
			time = R.raw.nt_in15;
		}

		return(time);
	}

	/**
	 * The first keyword found in the description wins, and matching is case-sensitive. A
	 * description that mentions "webex.com" before "InterCall" is classed as WEBEX. A null
	 * description leaves the current type unchanged.
	 */
	private void identifyConferenceType() {
        if (description != null) {
            String keywords = "gotomeeting.com|InterCall|calliflower.com|webex.com";
            conferenceType = ConferenceType.UNKNOWN;
            Pattern p = Pattern.compile(keywords);
            Matcher m = p.matcher(description);

            if (m.find()) {
                String result = m.group();
                if (result.equals("webex.com")) {
                    conferenceType = ConferenceType.WEBEX;
                } else if (result.equals("calliflower.com")) {
                    conferenceType = ConferenceType.CALLIFLOWER;
                } else if (result.equals("InterCall")) {
                    conferenceType = ConferenceType.INTERCALL;
                } else if (result.equals("gotomeeting.com")) {
                    conferenceType = ConferenceType.GOTOMEETING;
                }
            }
		}
	}

	/**
	 * Preview makes createWidget and dialIn ignore timing and stops a long press from marking the
	 * instance cancelled.
	 */
	public void setPreviewMode(boolean mode) {
		previewMode = mode;
	}

    public long getEventId() {
        return(event_id);
    }
}
