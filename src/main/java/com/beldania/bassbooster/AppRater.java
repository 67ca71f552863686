/*
 * Decides when to offer a rating dialog by counting launches and timing them in a private
 * preferences file named "apprater". doRate is the entry point: it increments the stored launch
 * count and, once the count and day thresholds are met, calls showRateDialog and restamps the
 * prompt time. The dialog's positive button sets a flag that makes every later doRate return true
 * without prompting.
 */
package com.beldania.bassbooster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class AppRater {
	
	private final static int LAUNCHES_UNTIL_PROMPT = 0;
	private final static int DAYS_UNTIL_PROMPT = 0;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Cleared after the dialog is shown, so one AppRater instance prompts at most once.
	 */
	private Boolean showDialog = true;
	
	public AppRater(Context context) {

		this.context = context;
		prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);

	}

	/**
	 * Returns false when it shows the dialog, and true when the prompt is held back by the stored
	 * flag, by showDialog, or by the wait not having passed.
	 */
	public Boolean doRate() {
		
		if(!showDialog || prefs.getBoolean("dontshowagain", false)) {
			return true;
		} 
		
		SharedPreferences.Editor editor = prefs.edit();		
		
		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		// Committed before any early return, so every call counts as a launch.
		editor.commit();

		if(launch_count < LAUNCHES_UNTIL_PROMPT) {
			return false;
		}

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

		// Wait at least n days before opening
		if(launch_count >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
			showRateDialog(editor);
			// Stamped after showing, so the next prompt waits DAYS_UNTIL_PROMPT days from this
			// moment rather than from the first launch.
			editor.putLong("date_firstlaunch", System.currentTimeMillis());
			editor.commit();
			showDialog = false;
			return false;
		}

		return true;
		
	}

	public void showRateDialog(final SharedPreferences.Editor editor) {
		
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rate_dialog);
		
		Button iloveitButton = (Button) dialog.findViewById(R.id.i_love_it);
		iloveitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Opens the store details page for this app's own package name.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
				
				SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dontshowagain", true);
                editor.commit();
                
				dialog.dismiss();
			}
		});		
		
		Button laterButton = (Button) dialog.findViewById(R.id.maybe_later);
		laterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Leaves the stored flag unset, so a later doRate can prompt again.
				dialog.dismiss();
			}
		});	
		
		Button anothercoolappButton = (Button) dialog.findViewById(R.id.another_cool_app_btn);
		anothercoolappButton.setVisibility(View.GONE);
		
		dialog.show();
		
	}

}
