/*
 * Keeps the app's settings in a private preferences file: readSettings loads them into public
 * fields, and each save method writes them back with a synchronous commit. The static levelsReady
 * and eqCurrentLevels are shared by the activity and the service in one process: the service fills
 * the array and sets the flag, and the activity's slider task waits on it. Constructing an
 * instance replaces eqCurrentLevels with a copy of the saved levels and sets levelsReady.
 */
package com.beldania.bassbooster;

import android.content.Context;
import android.content.SharedPreferences;

public class MySettings {

	private final String APP_NAME = "BassBoosterEQ";
	private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    
    public boolean showPopupDialog = true;
    
    public boolean bbEnabled = true;
    public int bbLevel = 1000;
    
    public static boolean levelsReady = false;
    
    public final int EQ_BANDS = 5;    
    public boolean eqEnabled = false;
    /**
     * Stays -1 until a preset is read or saved; 0 is Custom, and n selects device preset n-1.
     */
    public int eqPreset = -1;
    public int[] eqLevels;
    public static int[] eqCurrentLevels;
        
	public MySettings(Context parent) {		
		prefs = parent.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
		readSettings();
		eqCurrentLevels = new int[EQ_BANDS];
		for(int i = 0; i < EQ_BANDS; i++) {
			eqCurrentLevels[i] = eqLevels[i];
		}
		levelsReady = true;
	}
	
	public void readSettings() {
		// The current field values serve as defaults, so keys not yet stored keep the initializers
		// above.
		showPopupDialog = prefs.getBoolean("showPopupDialog", showPopupDialog);
		bbEnabled = prefs.getBoolean("bbEnabled", bbEnabled);
		bbLevel = prefs.getInt("bbLevel", bbLevel);
		eqEnabled = prefs.getBoolean("eqEnabled", eqEnabled);
		eqPreset = prefs.getInt("eqPreset", eqPreset);
		eqLevels = new int[EQ_BANDS];
		for(int i = 0; i < EQ_BANDS; i++) {
			// -1 marks a band with no saved level.
			eqLevels[i] = prefs.getInt("eqLevel" + i, -1);
		}
	}
	
	public void saveEqSettings() {		
		editor.putBoolean("eqEnabled", eqEnabled);
		editor.putInt("eqPreset", eqPreset);
		for(int i = 0; i < EQ_BANDS; i++) {
			editor.putInt("eqLevel" + i, eqLevels[i]);
		}
		editor.commit();
	}
	
	public void saveBbSettings() {
		editor.putBoolean("bbEnabled", bbEnabled);
		editor.putInt("bbLevel", bbLevel);
		editor.commit();
	}
	
	public void savePopupDialogSettings() {
		editor.putBoolean("showPopupDialog", showPopupDialog);
		editor.commit();
	}
	
	public void saveSettings() {
		saveEqSettings();
		saveBbSettings();
		savePopupDialogSettings();
	}
}
