/*
 * Runs the full-screen control screen for bass boost, plus a five-band equalizer held in a dialog.
 * Each control change updates the MySettings fields, commits them and calls checkService, which
 * starts BassBoosterEqService so it re-reads the committed values and applies them.
 * checkNotification keeps an ongoing notification while either effect is on. After a preset
 * change, slider positions come back from the service through the static
 * MySettings.eqCurrentLevels, which SlidersTask copies once MySettings.levelsReady is true. Device
 * presets are read when the dialog is built, and the HfAds object is driven from the lifecycle
 * methods.
 */
package com.beldania.bassbooster;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import hundred.five.tools.ads.HfAds;

public class MainActivity extends Activity {

	private Dialog eqDialog = null;
	private Vibrator vib = null;
	private MySettings mySettings = null;

	private ImageView bass = null;
	private ImageView bassLed = null;
	private PotentiometerView potentiometer = null;
	/**
	 * The strength set whenever bass is switched on, the top of BassBoost's 0..1000 range.
	 */
	private int bassMax = 1000;
	
	/**
	 * One id per band, in band order; this array and eqLabels must each hold at least EQ_BANDS
	 * entries, since loops index them up to that count.
	 */
	private int[] eqSliders = {
			R.id.eq1SeekBar,
			R.id.eq2SeekBar,
			R.id.eq3SeekBar,
			R.id.eq4SeekBar,
			R.id.eq5SeekBar,			
	};
	
	private int[] eqLabels = {
			R.id.eq1TextView,
			R.id.eq2TextView,
			R.id.eq3TextView,
			R.id.eq4TextView,
			R.id.eq5TextView,			
	};
	
	/**
	 * Digit images indexed by the digit they show, 0 through 9, used by setDisplay.
	 */
	private int[] tubes = {
		R.drawable.tube_0,
		R.drawable.tube_1,
		R.drawable.tube_2,
		R.drawable.tube_3,
		R.drawable.tube_4,
		R.drawable.tube_5,
		R.drawable.tube_6,
		R.drawable.tube_7,
		R.drawable.tube_8,
		R.drawable.tube_9,
	};
	
	private ImageView dropButton = null;
	private ImageView eqLed = null;
	private TextView presetLabel = null;
	// Only "Custom" until initEqDialog reads the device's presets, so the controls work without them.
	private String[] presetList = {"Custom"};
	
	private ImageView screen = null;
	private ImageView tube1 = null;
	private ImageView tube2 = null;
	private ImageView tube3 = null;

	private HfAds hfAds = null;
	private AppRater appRater = null;
	
	private Dialog popupDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);		
        hfAds = new HfAds(this, new HfAds.OnSplashClose() {
			@Override
			public void onSplashClose() {
			}
		});
		setContentView(R.layout.activity_main);			
		// init vibrator
		vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// read settings
		mySettings = new MySettings(this);
		// bass controls
		bass = (ImageView)findViewById(R.id.bassImageView);
		bassLed = (ImageView)findViewById(R.id.bassLedImageView);
		potentiometer = (PotentiometerView)findViewById(R.id.potentiometerView);
		potentiometer.setProgress(mySettings.bbLevel);
		potentiometer.setPotentiometerListener(new PotentiometerView.PotentiometerListener() {					
			@Override
			public void onPotentiometerChanged(int progress) {
				// Maps 999 to 1000 so full strength is reachable from the dial; every other value
				// passes through unchanged.
				progress = (999 == progress) ? 1000 : progress;
				mySettings.bbLevel = progress;
				mySettings.saveBbSettings();
				// The level is committed and the display redrawn, but checkService is not called
				// here, so the running service applies the new strength on its next alarm cycle.
				setDisplay();
			}
		});
		initDisplay();
		// updateBass also starts the service, so the effects are applied as soon as the activity
		// is created.
		updateBass();		
		// init EQ Dialog	
		try {
			initEqDialog();
		} catch (Exception e) {
			// e.g. no device equalizer: Custom, the only preset left, keeps the controls working
			mySettings.eqPreset = 0;
		}
		hfAds.onCreate();
		appRater = new AppRater(this);
		
		checkExternealDevice();
	}
	
	/**
	 * SlidersTask moves the sliders only once MySettings.levelsReady is true, which checkBoost
	 * sets after applying the settings.
	 */
	private void setSliders() {
		SlidersTask sTask = new SlidersTask();
		sTask.execute();		
	}
	
	private void setEqInterface() {
		eqLed.setImageResource((mySettings.eqEnabled) ? R.drawable.led_green : R.drawable.led_red);
		// presetList is indexed by eqPreset with 0 as "Custom", so the label shows the active
		// device preset or Custom.
		presetLabel.setText((mySettings.eqEnabled) ? presetList[mySettings.eqPreset] : "Off");
		dropButton.setEnabled(mySettings.eqEnabled);
		for(int i = 0; i < mySettings.EQ_BANDS; i++) {
			SeekBar bar = (SeekBar)eqDialog.findViewById(eqSliders[i]);
			bar.setEnabled(mySettings.eqEnabled);
		}
		// Needs the views built by initEqDialog; each toggle calls this so the notification and
		// the service follow the new state.
		checkNotification();
		checkService();
	}
	
    private void initEqDialog() {
		eqDialog = new Dialog(this);	
		eqDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		eqDialog.setContentView(R.layout.activity_equalizer);
		eqDialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);	
		dropButton = (ImageView)eqDialog.findViewById(R.id.dropImageView);
		eqLed = (ImageView)eqDialog.findViewById(R.id.eqLedImageView);
		presetLabel = (TextView)eqDialog.findViewById(R.id.presetTextView);
		
		final ImageView eqOnOff = (ImageView)eqDialog.findViewById(R.id.eqOnOffImageView);
		eqOnOff.setImageResource((mySettings.eqEnabled) ? R.drawable.cb_checked : R.drawable.cb_unchecked);
		eqOnOff.setOnClickListener(new OnClickListener() {							
			@Override
			public void onClick(View v) {
				mySettings.eqEnabled = !mySettings.eqEnabled;
				mySettings.saveEqSettings();
				eqOnOff.setImageResource((mySettings.eqEnabled) ? R.drawable.cb_checked : R.drawable.cb_unchecked);	
				vib.vibrate(30);
				setEqInterface();
			}
		});		
		
		dropButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vib.vibrate(20);
				// Cycles through Custom, then each device preset, then back to Custom: with three
				// presets the list has four entries and the value runs 0, 1, 2, 3, 0.
				mySettings.eqPreset++;
				if(presetList.length <= mySettings.eqPreset) {
					mySettings.eqPreset = 0;
				}
				mySettings.saveEqSettings();
				// Cleared before the service is started, so the slider task waits for the service
				// to compute the new preset's levels instead of copying old ones.
				MySettings.levelsReady = false;
				checkService();
				setSliders();
				setEqInterface();
			}
		});
		
		ImageView cancelButton = (ImageView)eqDialog.findViewById(R.id.closeImageView);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vib.vibrate(30);
				eqDialog.dismiss();
				hfAds.showAppOfTheDay();
			}
		});
		
		// A temporary equalizer, used only to read the level range, preset names and band
		// frequencies, and released at the end of this method; if its creation throws, onCreate
		// falls back to Custom.
		final Equalizer eq = new Equalizer(111, 0);
		int minEQLevel = eq.getBandLevelRange()[0];
		int maxEQLevel = eq.getBandLevelRange()[1];
		
		// obtain values for drop button
		short nprs = eq.getNumberOfPresets();
	    // Slot 0 is reserved for Custom, so device preset i lands at index i+1.
	    presetList = new String[nprs+1];
	    presetList[0] = "Custom";	    
	    for (short i = 0; i < nprs; i++) {
	    	presetList[i + 1] = eq.getPresetName(i);
	    }    
		// Called only after presetList is filled, so the label can index the device presets.
		setEqInterface();
		checkService();
		
		// set initial state for sliders
		setSliders();				
		
		if(!mySettings.eqEnabled) {
			// This is changed in memory only and is stored with the next saveEqSettings.
			mySettings.eqPreset = 0;
		}
		
		for(int i = 0; i < mySettings.EQ_BANDS; i++) {
			// -1 marks a band that was never saved; it is replaced by the slider value for level
			// zero, e.g. 1500 when the minimum is -1500.
			if(-1 == mySettings.eqLevels[i]) {
				// set initial state
				mySettings.eqLevels[i] = 0 - minEQLevel;
				MySettings.eqCurrentLevels[i] = mySettings.eqLevels[i];
				mySettings.saveEqSettings();
			}
			SeekBar bar = (SeekBar)eqDialog.findViewById(eqSliders[i]);
			// Slider units run from 0 at the lowest level up to max - min, with level = progress +
			// min, matching the service's conversion.
			bar.setMax(maxEQLevel - minEQLevel);
			bar.setProgress(mySettings.eqLevels[i]);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {						
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					vib.vibrate(20);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(fromUser) {
						// Moving any band while a preset is active copies every slider's current
						// position into eqLevels and switches to Custom, so the preset's shape
						// becomes the starting point for edits.
						if(0 != mySettings.eqPreset) {
							for(int i = 0; i < mySettings.EQ_BANDS; i++) {
								SeekBar bar = (SeekBar)eqDialog.findViewById(eqSliders[i]);
								mySettings.eqLevels[i] = bar.getProgress();
							}
							mySettings.eqPreset = 0;
							presetLabel.setText(presetList[0]);
						} else {
							// The tag holds the band index; it is set just below, before the user
							// can move the slider.
							mySettings.eqLevels[(Integer)seekBar.getTag()] = progress;
						}
						mySettings.saveEqSettings();
						// Levels are committed first, so the service started here reads the new
						// values.
						checkService();
					}
				}
			});
			bar.setTag(Integer.valueOf(i));
		}
		
		for(short i = 0; i < mySettings.EQ_BANDS; i++) {
			TextView tv = (TextView)eqDialog.findViewById(eqLabels[i]);
			// getCenterFreq returns milliHertz, so dividing by 1000 gives Hz: 60000 becomes "60
			// Hz", and 14000000 becomes 14000 Hz, shown as "14 KHz".
			int fr = eq.getCenterFreq(i) / 1000;
			if(1000 > fr) {
				tv.setText(fr + " Hz");
			} else {
				tv.setText(fr / 1000 + " KHz");
			}
		}
		
		eq.release();
	}
    
    public void onEqButtonClick(View view) {
		vib.vibrate(30);
    	eqDialog.show();
    }
    
    private void initDisplay() {
    	screen = (ImageView)findViewById(R.id.screenImageView);
    	tube1 = (ImageView)findViewById(R.id.tube1ImageView);
    	tube2 = (ImageView)findViewById(R.id.tube2ImageView);
    	tube3 = (ImageView)findViewById(R.id.tube3ImageView);
    }
    
    /**
     * Shows bbLevel as a number from 0 to 100 on three tubes, drawing leading zeros as the blank
     * lit tube image.
     */
    private void setDisplay() {
    	if(mySettings.bbEnabled) {
    		// For example, bbLevel 455 gives level 45, so h1 is 0, h2 is 4 and h3 is 5, and the
    		// tubes show blank, 4, 5; bbLevel 1000 gives 1, 0, 0.
    		int level = mySettings.bbLevel / 10;
    		int h1 = level / 100;
    		int h2 = (level / 10) % 10;
    		int h3 = level % 10;
        	screen.setImageResource(R.drawable.screen_on);
        	tube1.setImageResource((0 == h1) ? R.drawable.tube_on : tubes[h1]);
        	tube2.setImageResource(((0 == h1) && (0 == h2)) ? R.drawable.tube_on : tubes[h2]);
        	tube3.setImageResource(tubes[h3]);
    	} else {
    		screen.setImageResource(R.drawable.screen_off);
        	tube1.setImageResource(R.drawable.tube_off);
        	tube2.setImageResource(R.drawable.tube_off);
        	tube3.setImageResource(R.drawable.tube_off);	
    	}
    }
	
	private void updateBass() {
		// update interface
		bass.setImageResource((mySettings.bbEnabled) ? R.drawable.cb_checked : R.drawable.cb_unchecked);
		bassLed.setImageResource((mySettings.bbEnabled) ? R.drawable.led_green : R.drawable.led_red);
		potentiometer.setEnabled(mySettings.bbEnabled);
		potentiometer.setProgress(mySettings.bbLevel);	
		setDisplay();
		checkNotification();
		checkService();
	}
	
	public void onBassClicked(View view) {
		vib.vibrate(50);
		mySettings.bbEnabled = !mySettings.bbEnabled;
		if(mySettings.bbEnabled) {
			// Switching on always restarts at full strength and discards the previous level.
			mySettings.bbLevel = bassMax;
		}
		mySettings.saveBbSettings();
		updateBass();	
		hfAds.showAirpush();
	}
	
	private void checkNotification() {		
		NotificationManager notifier = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// When both effects are off, all notifications posted by this app are removed.
		if((!mySettings.bbEnabled) && (!mySettings.eqEnabled)) {
			notifier.cancelAll();
		} else {
	       	Notification notify;
	       	// Instance new Notification
	       	notify = new Notification();
	       	notify.icon = R.drawable.ic_launcher;
	       	notify.when = System.currentTimeMillis();
	       	notify.flags |= Notification.FLAG_NO_CLEAR; //Disables the swipe option

	       	// activity launched when the notification is clicked
	       	Intent toLaunch = new Intent(getBaseContext(), SplashActivity.class);
	       	
	       	PendingIntent intentBack = PendingIntent.getActivity(this, 0, toLaunch, 0);

	       	// Define the notification parameters
	       	notify.contentIntent = intentBack;
	       	notify.extras.putCharSequence(Notification.EXTRA_TITLE, "Sketchy Bass Booster");
	       	notify.extras.putCharSequence(Notification.EXTRA_TEXT, "Booster enabled");

	       	//Show the notification
	       	notifier.notify(710927, notify);
		}
	}
	
	private void checkService() {
		Intent service = new Intent(this, BassBoosterEqService.class);
		// The service is started on every change and re-reads the committed settings each time;
		// repeated starts are how changes reach it.
		startService(service);
	}
	
    @Override
    public void onBackPressed() {
    	// Back closes the activity only when this call returns true.
    	if(hfAds.onBackPressed(appRater)) super.onBackPressed();
    }
    
    @Override
	public void onResume(){
    	super.onResume();
    	hfAds.onResume();
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	hfAds.onPause();
    }
    
    private void initPopupDialog() {
		popupDialog = new Dialog(this, R.style.CustomAlertDialog);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupDialog.setContentView(R.layout.popup_dialog);
		final TextView dtv = (TextView)popupDialog.findViewById(R.id.textView1);
		dtv.setText(Html.fromHtml(getString(R.string.for_maximum_results_2_colors)));
		popupDialog.setOnDismissListener(new OnDismissListener() {				
			@Override
			public void onDismiss(DialogInterface dialog) {
				// loadAppNext runs either after this popup closes or, when the popup is not shown,
				// after the one-second delay in checkExternealDevice.
				hfAds.loadAppNext();
			}
		});
		
		Button gotIt = (Button)popupDialog.findViewById(R.id.gotItButton);
		gotIt.setOnClickListener(new OnClickListener() {							
			@Override
			public void onClick(View v) {
				popupDialog.dismiss();
			}
		});
		Button stopIt = (Button)popupDialog.findViewById(R.id.stopItButton);
		stopIt.setOnClickListener(new OnClickListener() {							
			@Override
			public void onClick(View v) {
				// Persisted, so checkExternealDevice never shows the popup again.
				mySettings.showPopupDialog = false;
				mySettings.savePopupDialogSettings();
				popupDialog.dismiss();
			}
		});
	}
    
    protected void checkExternealDevice() {
    	AudioManager audio = (AudioManager)getSystemService(AUDIO_SERVICE);
    	// The popup appears only when no wired headset is connected and the user has not turned it
    	// off.
    	if((!audio.isWiredHeadsetOn()) && (mySettings.showPopupDialog)) {
    		initPopupDialog();
    		popupDialog.show();
    	} else {
    		Handler h = new Handler();
    		Runnable r = new Runnable() {							
				@Override
				public void run() {
					hfAds.loadAppNext();					
				}
			};
    		h.postDelayed(r,1000);
    	}
    }
	
    private class SlidersTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}                

		@Override
		protected Integer doInBackground(Void... params) {
    		// Spins on a background thread until the static flag is true, as set by the service or
    		// by a new MySettings in the same process.
    		while(!MySettings.levelsReady) {
    			// wait
    		}		
    		return 1;
		}	    		

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread; setProgress here is not fromUser, so the slider listener does
			// not save these positions back.
			for(int i = 0; i < mySettings.EQ_BANDS; i++) {
				SeekBar bar = (SeekBar)eqDialog.findViewById(eqSliders[i]);
				bar.setProgress(MySettings.eqCurrentLevels[i]);
			}
		} 
	};
}
