/*
 * Runs a three-page swipe tutorial on first launch and plays an audio demo of press actions on the
 * one-touch call page. onTouch turns swipes into flipNext/flipBack calls, which keep the 1-based
 * mPageIndex and the breadcrumb tabs in step and stop any audio playing. toggleAudioTutorial
 * builds a chain of audio widgets and plays it on a background thread; stopAudioTutorial releases
 * the current widget and resets the button label after a short delay. Skip, Done or Back all go
 * through closeTutorialScreens, which stores the completed flag, starts the calendar service and
 * leaves the screen.
 */
package com.pridarix.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.AudioTone;
import com.pridarix.awv2.AudioWidget;
import com.pridarix.awv2.WidgetActions;
import com.pridarix.companion.calendar.PridarixCalendarService;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;

public class TutorialActivity  extends Activity implements View.OnTouchListener, View.OnClickListener
{
    /**
     * Serves as both the log tag and the page name recorded in the page-view event.
     */
    private final static String TAG = TutorialActivity.class.getSimpleName();
    /**
     * Key in the default shared preferences; closeTutorialScreens sets it true and startIfNotDone
     * reads it, so once set the tutorial no longer starts by itself.
     */
    public static String TUTORIAL_DONE = "tutorial_completed";
    /**
     * Upper bound for mPageIndex; the swipe checks in onTouch keep the index between 1 and this
     * value.
     */
    private static int TOTAL_PAGES = 3;
    
    private View mBatteryLife;
    private View mCalendarReminder;
    private View mOneTouchConfCall;
    private TextView mBatteryLifeSkipLink;
    private Button mShowMeHow;

    private ViewFlipper mTutorialFlipper;    
    private Animation mLeftSlideIn;
    private Animation mLeftSlideOut;
    private Animation mRightSlideIn;
    private Animation mRightSlideOut;

    /**
     * Widget currently playing, or null when nothing is. The play thread compares against it at
     * run time to decide whether to play.
     */
    private AudioWidget tutorialWidget = null;
    /**
     * Drives toggleAudioTutorial; set by startAudioTutorial and cleared by stopAudioTutorial.
     */
    private boolean mTutorialPlaying = false;
    private boolean mTutorialDone = false;
    /**
     * True when the extras say the about screen opened the tutorial; closeTutorialScreens then
     * finishes instead of opening the home screen.
     */
    private boolean launchedFromAboutScreen = false;
    /**
     * 1-based number of the page shown; breadcrumb children are 0-based, so page n maps to child
     * n-1.
     */
    private int mPageIndex;
    /**
     * X position of the last ACTION_DOWN, compared with the X of the matching UP or CANCEL to tell
     * the swipe direction.
     */
    private float downXValue;
    
    private final Handler mHandler = new Handler();
    /**
     * Posted 100 ms after each stop to put the button back to its start label.
     */
    private final Runnable mStopTutorial = new Runnable()
    {
        @Override
        public void run() 
        {
        	final Button b = (Button) findViewById(R.id.oneTouchConfCallButton);
        	b.setText(R.string.btn_show_me_how);
        }
    };

    // Checks if the tutorial should be run, runs it if so, and returns true if and only if it runs it.
    static boolean startIfNotDone(final Context context) 
    {
    	boolean		started = false;
    	
    	// Speaker devices never get the tutorial; any other device gets it while the flag is
    	// missing or false. The intent uses the class name as its action instead of naming a
    	// component.
    	if ((!PridarixDevice.instance().isSpeaker()) && ! PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TUTORIAL_DONE,false))
    	{
    		context.startActivity(new Intent(TutorialActivity.class.getName()));
    		started = true;
    	}
    	return started;
    }
    
    @Override
    public void onCreate(final Bundle savedState) 
    {
        super.onCreate(savedState);

    	Bundle extras = getIntent().getExtras();
    	if (extras != null) 
    	{
    		// So that we can store this Activity in the backstack
    		launchedFromAboutScreen = extras.getBoolean("launched_from_about_screen");
    	}

        setContentView(R.layout.tutorial);
        
        // The book typeface goes on the whole view tree first, and the bold headers and skip link
        // set below override it, so this order matters.
        View root = findViewById(android.R.id.content).getRootView();
        Fonts.setTypeface(root, Fonts.tfGothamBook);

        mBatteryLife = findViewById(R.id.batteryLifeView);
        mCalendarReminder = findViewById(R.id.calendarReminderView);
        mOneTouchConfCall = findViewById(R.id.oneTouchConfCallView);

        mShowMeHow = (Button)findViewById(R.id.oneTouchConfCallButton);
        mShowMeHow.setOnClickListener(this);
        
        mBatteryLifeSkipLink = (TextView)findViewById(R.id.batteryLifeSkipLink);
        mBatteryLifeSkipLink.setOnClickListener(this);
        
        mTutorialFlipper = (ViewFlipper) findViewById(R.id.tutorialPageFlipper);        
        mTutorialFlipper.setOnTouchListener(this);

        // Set animations for the viewFlipper after declaring it.
        mLeftSlideIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        mLeftSlideOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        mRightSlideIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        mRightSlideOut = AnimationUtils.loadAnimation(this, R.anim.push_right_out);        
        
        /*
         * Set specific fonts for the screens
         */
        
        // Header fonts
        Fonts.setTypeface(mBatteryLife.findViewById(R.id.batteryLifeHeader), Fonts.tfGothamBold);
        Fonts.setTypeface(mCalendarReminder.findViewById(R.id.calendarReminderHeader), Fonts.tfGothamBold);
        Fonts.setTypeface(mOneTouchConfCall.findViewById(R.id.oneTouchConfCallHeader), Fonts.tfGothamBold);
        // Text fonts
        Fonts.setTypeface(mBatteryLife.findViewById(R.id.batteryLifeText), Fonts.tfGothamBook);
        Fonts.setTypeface(mCalendarReminder.findViewById(R.id.calendarReminderText), Fonts.tfGothamBook);
        Fonts.setTypeface(mOneTouchConfCall.findViewById(R.id.oneTouchConfCallText), Fonts.tfGothamBook);
        // Skip fonts
        Fonts.setTypeface(mBatteryLife.findViewById(R.id.batteryLifeSkipLink), Fonts.tfGothamBold);
        
        // Starts at the first page, which matches the breadcrumb arithmetic in flipNext and
        // flipBack.
        mPageIndex = 1;
    }
    
    @Override 
    public void onResume()
    {
    	super.onResume();
    	// Records a page-view event in the companion database on every resume, not only on
    	// creation.
    	SystemEvents pageView = SystemEvents.getPageViewEvent(TAG);
        SystemEvents.builder.insert(CompanionProvider.getDatabase(),pageView);
    }
    
    @Override
    public void onPause() 
    {
    	super.onPause();
    	// Stops the demo audio when the screen goes to the background.
    	stopAudioTutorial();
    }
    
    @Override
	public void onClick(View v) 
    {
		switch (v.getId())
		{
			case R.id.oneTouchConfCallButton:
				toggleAudioTutorial();
				break;
	
			case R.id.batteryLifeSkipLink:
				// backstack handling
				if (!launchedFromAboutScreen)
					Toast.makeText(this, getString(R.string.access_tutorial_again), Toast.LENGTH_LONG).show();
				// One link serves as both Skip and Done; onTouch switches its text to Done on the
				// last page.
				closeTutorialScreens();				
				break;	

			default:
				JBLog.e(TAG, "unknown click event in tutorial activity:" + v.getId());
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch(event.getAction()) 
		{
	        // When user first pushes down on screen
	        case MotionEvent.ACTION_DOWN: 
	        {
	            downXValue = event.getX();
	            break;
	        }
	        case MotionEvent.ACTION_CANCEL:
	        // A cancelled gesture counts as a lift, using the last reported X.
	        case MotionEvent.ACTION_UP: 
	        {
	            float currentX = event.getX();

	            // If the user swept right
	            if (downXValue < currentX && mPageIndex > 1) 
	            {
	            	// A backward swipe always leaves the last page or an earlier one, so the link
	            	// goes back to Skip.
	            	mBatteryLifeSkipLink.setText(R.string.skip_all_caps);
	            	flipBack();
	            }
	            
	            // If the user swept left and there is a next page to show
	            if (downXValue > currentX && mPageIndex >= 1 && mPageIndex < TOTAL_PAGES) 
	            {
	            	// Example: a left swipe on page 2 (TOTAL_PAGES - 1) leads to page 3, the last
	            	// page, so the link reads Done. Equal X values match neither branch, so a tap
	            	// does not flip.
	            	if (mPageIndex == TOTAL_PAGES - 1)
	            		mBatteryLifeSkipLink.setText(R.string.done_all_caps);
	            	
	            	flipNext();
	            }
	            
	            break;
	        }
     	}
	 
		// Returning true consumes ACTION_DOWN, so the flipper also receives the UP or CANCEL that
		// ends the same gesture.
		return true;
	}

	// This method gets called if the user presses the back button.  It closes the tutorial screens.
    @Override
    public void onBackPressed() 
    {
        // Back works like Skip or Done: it marks the tutorial done and moves on, instead of simply
        // finishing.
        closeTutorialScreens();
    }

    /**
     * slide next page In and out for tutorial activity
     */
    public void flipNext() 
    {
        // The animations are set before showNext so this transition uses the left-slide pair.
        mTutorialFlipper.setInAnimation(mLeftSlideIn);
        mTutorialFlipper.setOutAnimation(mLeftSlideOut);
        mTutorialFlipper.showNext();
        
        //TODO fix this hardcoded stuff
        if(mPageIndex > 0)
        {
            LinearLayout breadCrumbs = (LinearLayout) findViewById(R.id.tutorialBreadcrumbs);
            // Trace from page 1: child 0 becomes inactive and child 1 current, then mPageIndex
            // becomes 2. The pre-increment and then min cap it at TOTAL_PAGES.
            ImageView inactivePageTab = (ImageView)breadCrumbs.getChildAt(mPageIndex-1);
            inactivePageTab.setImageResource(R.drawable.inactive_tab);
            
            ImageView activePageTab = (ImageView)breadCrumbs.getChildAt(mPageIndex);
            activePageTab.setImageResource(R.drawable.current_tab);      
        }
        mPageIndex = Math.min(++mPageIndex, TOTAL_PAGES);
        
        // Changing page stops any demo audio and resets the button label.
        stopAudioTutorial();
    }

    public void flipBack() 
    {
    	mTutorialFlipper.setInAnimation(mRightSlideIn);
        mTutorialFlipper.setOutAnimation(mRightSlideOut);	
        mTutorialFlipper.showPrevious();

        if(mPageIndex > 1)
        {
            LinearLayout breadCrumbs = (LinearLayout) findViewById(R.id.tutorialBreadcrumbs);
            // Trace from page 3: child 2 becomes inactive and child 1 current, then mPageIndex
            // drops to 2. max keeps it from going below 0.
            ImageView inactivePageTab = (ImageView)breadCrumbs.getChildAt(mPageIndex-1);
            inactivePageTab.setImageResource(R.drawable.inactive_tab);
            
            ImageView activePageTab = (ImageView)breadCrumbs.getChildAt(mPageIndex-2);
            activePageTab.setImageResource(R.drawable.current_tab);      
        }
        mPageIndex = Math.max(--mPageIndex, 0);
                
        stopAudioTutorial();
    }
    
	/*
	 * Called when the user touches the speak/stop
	 * button in the one-touch calls page.
	 */
	public void toggleAudioTutorial()
    {
		if (mTutorialPlaying == false)
			startAudioTutorial();
		else
			stopAudioTutorial();
    }
    
    /**
     * Called when the tutorial audio could not be played
     */
    public void onError(final AudioWidget widget, final int result) 
    {
        // force us to stop
    	stopAudioTutorial();

        JBLog.d(TAG, "TutorialActivity.onError - Error playing the introduction audio");
    }

    /**
     * Closes out the tutorial screens when "SKIP" or "DONE" is clicked
     */
	public void closeTutorialScreens()
	{
		// Set a preference that this has been viewed.
		Context context = this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor =  prefs.edit();
		// commit writes the flag synchronously before the activity finishes, so startIfNotDone
		// sees it on the next check.
		editor.putBoolean(TUTORIAL_DONE, true);
		editor.commit();

		// The calendar service starts each time the tutorial closes, whichever way it was closed.
		startService(new Intent(PridarixCalendarService.class.getName()));

		if (launchedFromAboutScreen)
        {
			// When opened from the about screen, finishing returns to that screen on the back
			// stack; otherwise the home screen is started before finishing.
			finish();
        }
        else
        {
            Intent intent = new Intent(context, HomeFragmentActivity.class);
            startActivity(intent);
	        finish();
        }
	}

    private void startAudioTutorial()
    {
        // Any widget still held is stopped and released before new widgets are built.
        if (tutorialWidget != null) 
        {
        	tutorialWidget.stop(false);
        	tutorialWidget = null;
        }
            
        mTutorialPlaying = true;
    	
    	Button b = (Button) findViewById(R.id.oneTouchConfCallButton);
    	b.setText(R.string.btn_stopnow);
        
        // Used as the timeout action of all three widgets, so the tutorial ends the same way
        // whichever chain runs out.
        final AudioWidget.IWidgetAction stopTutorial = new AudioWidget.IWidgetAction()
        {
			@Override
			public void execute(AudioWidget widget) 
			{
				stopAudioTutorial();
			}
        };
        
        // Build the single tap call response set.
    	final AudioTone atAA = new AudioTone(R.raw.aw_action_1b_v4, 0);
        // The chained calls link three tones that play in sequence for a single press.
        atAA.setNextTone(new AudioTone(R.raw.tutorial_accept, 0)).setNextTone(new AudioTone(R.raw.tutorial_final, 0));
        final AudioWidget awsc = new AudioWidget(this,atAA);
        awsc.setTimeoutAction(stopTutorial);
        
        // Build the dismiss call response set
    	final AudioTone aw_Dismiss = new AudioTone(R.raw.aw_dismiss, 0);
    	aw_Dismiss.setNextTone(new AudioTone(R.raw.tutorial_dismiss, 0)).setNextTone(new AudioTone(R.raw.tutorial_final, 0));
        final AudioWidget awa2_DismissReject = new AudioWidget(this,aw_Dismiss);
        awa2_DismissReject.setTimeoutAction(stopTutorial);

        // Build the tutorial audio file set
        final AudioTone tutIntro = new AudioTone(R.raw.tutorial_introduction, 5000);
        // The intro goes on to the dismiss tone; single and long presses instead play the accept
        // and dismiss widgets built above.
        tutIntro.setNextTone(new AudioTone(R.raw.aw_dismiss, 0));
        
        tutorialWidget = new AudioWidget(this, tutIntro);
        
		tutorialWidget.setSinglePressAction(new WidgetActions.PlayWidget(awsc));
        tutorialWidget.setLongPressStartAction(new WidgetActions.PlayWidget(awa2_DismissReject));
        
        tutorialWidget.setTimeoutAction(stopTutorial);
    	
    	// play() is called off the main thread. The thread plays the widget only if it is still
    	// the current one when it runs.
    	final AudioWidget widget = tutorialWidget;
    	new Thread(new Runnable() 
        {
        	public void run()
        	{
            	if (widget == tutorialWidget)
            		widget.play();
        	}
        }).start();
    }
        
    private void stopAudioTutorial()
    {
        stopTutorialWidget();
        // The label reset is posted to the handler, so the button changes about 100 ms later on
        // the handler's thread.
        mHandler.postDelayed(mStopTutorial, 100);        // reset the button text shortly afterwards
        mTutorialPlaying = false;
    }
    
    /**
     * synchronized so two callers cannot both take the same widget. The field is cleared before
     * the stop thread starts, so a pending play thread finds a mismatch and skips playback.
     */
    private synchronized void stopTutorialWidget()
    {
        if (tutorialWidget != null)
        {
        	final AudioWidget current = tutorialWidget;
        	tutorialWidget = null;
        	
        	new Thread(new Runnable()
        	{
        		public void run()
        		{
        			// stop(true) runs on its own thread rather than on the caller's thread.
        			current.stop(true);
        		}
        	}).start();
        }
    }
}
