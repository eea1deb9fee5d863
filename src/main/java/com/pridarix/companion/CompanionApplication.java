/*
 * Sets up the whole process. It stores itself for getApp, initialises the image cache, database,
 * preset player, music services, analytics sync, connection state and fonts, and finally records
 * an app-launch event with the current time. CompanionProvider.init must come before that insert,
 * because getDatabase returns null until it has run.
 */
package com.pridarix.companion;

import android.app.Application;

import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.framework.LruCacheManager;
import com.pridarix.companion.presets.LocalMusicService;
import com.pridarix.companion.presets.PresetPlayer;
import com.pridarix.companion.presets.SpotifyMusicService;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CompanionApplication extends Application {
	
	private final static String TAG = CompanionApplication.class.getSimpleName();		

    private static CompanionApplication _this;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        JBLog.d(TAG, "Pridarix App started");
        
        _this = this;
        
        LruCacheManager.init(getApplicationContext());
        
        CompanionProvider.init(this);
        PresetPlayer.init();
        SpotifyMusicService.init(this);
        LocalMusicService.init(this);
        AnalyticsSyncManager.init(this);
        ConnectionListener.refresh(getApplicationContext());
        
        Fonts.init(getAssets());
        
        // The pattern gives an abbreviated month, day, year, 24-hour time and a numeric zone
        // offset.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ssZ");
        SystemEvents smartphoneAttributes = SystemEvents.getAppLaunchEvent(sdf.format(new Date()).toString());
        SystemEvents.builder.insert(CompanionProvider.getDatabase(), smartphoneAttributes);
    }
    
    @Override
    public void onTerminate() {
		super.onTerminate();
		JBLog.d(TAG, "Pridarix App terminated");		
		// getApp returns null from here on.
		_this = null;
    }

    /**
     * Returns the running instance of the CompanionApplication class.
     *
     * @return the running application instance.
     */
    public static CompanionApplication getApp() {
        return _this;
    }
}
