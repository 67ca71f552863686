/*
 * Applies the stored equalizer and bass boost to the global output mix, and keeps reapplying them.
 * Each start re-reads MySettings through checkBoost. While either effect is enabled, it sets an
 * alarm that restarts the service ten seconds later, so settings saved by the activity take effect
 * within one cycle. After applying, it writes the resulting band levels into
 * MySettings.eqCurrentLevels and sets MySettings.levelsReady, which the activity's slider task
 * waits on.
 */
package com.beldania.bassbooster;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.IBinder;

import java.util.Calendar;

public class BassBoosterEqService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private Equalizer equalizer = null;	
	private BassBoost bassBooster = null;	
	private Calendar calendar = null;
	private AlarmManager alarmManager = null;
	
	private MySettings mySettings = null;

	@Override
	public void onCreate() {
		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);		
		equalizer = getEqualizer();
		mySettings = new MySettings(this);
		calendar = Calendar.getInstance();
    }
	
    @Override
    public void onStart(Intent intent, int startId) {
    	checkBoost();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	checkBoost();
        // Sticky, so the system recreates the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    	// Both effects are released when the service stops.
    	if(null != equalizer) equalizer.release();
    	if(null != bassBooster) bassBooster.release();
    }
    
    private void checkBoost() {
		// Re-read on every start, so values committed by the activity since the last cycle are
		// picked up.
		mySettings.readSettings();
		try {		
	    	if(mySettings.eqEnabled) {
	    		// The alarm is set first, so an effect that fails to apply is tried again.
	    		setNextUpdate();
	    		try {
	    			setEqualizer();
	    		} catch (Exception e) {
	    			// e.g. control lost to another app; bass boost below is still applied
	    			e.printStackTrace();
	    		}
	    	} else {
	        	if(null == equalizer) equalizer = getEqualizer();
	        	if(null != equalizer) equalizer.setEnabled(false);    		
	    	}
	    	if(mySettings.bbEnabled) {
	    		// This builds the same PendingIntent as in the equalizer branch, so scheduling it
	    		// twice replaces the earlier alarm rather than adding a second one.
	    		setNextUpdate();
	    		boostBass();
	    	} else {
	        	// Created here only to switch the effect off; if creation fails, nothing is
	        	// changed.
	        	if(null == bassBooster) bassBooster = getBassBooster();
	        	if(null != bassBooster) bassBooster.setEnabled(false);    		
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		// Set even if applying threw, so a waiting slider task is released.
		MySettings.levelsReady = true;
    }
    
    private void setNextUpdate() {
		Intent localIntent = new Intent(getApplicationContext(), BassBoosterEqService.class);
		// Request code 0 and the same target make this PendingIntent equal on every call, and
		// AlarmManager.set cancels any alarm already set for it. When both effects are disabled,
		// no alarm is set and the restart chain stops.
		PendingIntent localPendingIntent = PendingIntent.getService(getApplicationContext(), 0, localIntent, 0);
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 10);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), localPendingIntent);
    }
    
    public Equalizer getEqualizer() {
    	Equalizer res = null;
    	try {
    		// The arguments are priority and audio session; session 0 attaches the effect to the
    		// global output mix.
    		res = new Equalizer(102, 0);
    	} catch (Exception e) {
    		// effect unavailable, null is returned
    	}	
    	return res;
    }
    
    public void setEqualizer() {
    	if(null == equalizer) equalizer = getEqualizer();
    	if(null != equalizer) {
    		// eqPreset 0 means custom levels, and a value n above zero selects device preset n-1,
    		// matching the activity's list with "Custom" at index 0.
    		if(0 < mySettings.eqPreset) {
    			equalizer.usePreset((short)(mySettings.eqPreset - 1));
	    		for(short i = 0; i < mySettings.EQ_BANDS; i++) {
	    			// Converts the preset's band level into slider units, which start at zero at
	    			// the lowest level: with a range of -1500..1500, a band at 300 becomes 1800.
	    			MySettings.eqCurrentLevels[i] = equalizer.getBandLevel(i) - equalizer.getBandLevelRange()[0];
	    		}	    		
    		} else {
    			for(short i = 0; i < mySettings.EQ_BANDS; i++) {
	    			// This is the reverse of the conversion above: slider value 1800 with a
	    			// minimum of -1500 sets level 300.
	    			equalizer.setBandLevel(i, (short)(mySettings.eqLevels[i] + equalizer.getBandLevelRange()[0]));
	    			MySettings.eqCurrentLevels[i] = mySettings.eqLevels[i];
	    		}
    		}
    		equalizer.setEnabled(true);
    	}
    }    
    
    public BassBoost getBassBooster() {
    	BassBoost res = null;
    	try {     		
    		res = new BassBoost(5, 0);
    	} catch (Exception e) {
    		// effect unavailable, null is returned
    	}	
    	return res;
    }
    
    public void boostBass() {
    	if(null == bassBooster) bassBooster = getBassBooster();
    	if(null != bassBooster) {
    		// bbLevel is kept in 0..1000, the strength scale BassBoost uses.
    		bassBooster.setStrength((short)mySettings.bbLevel);
    		bassBooster.setEnabled(true);
    	}
    }    
}
