/*
 * Runs MainActivity under Robolectric and checks the bass switch, the level knob and tube display,
 * the headphones popup, the rate dialog on back, and that settings survive into a new activity.
 * Results are read from the shared preferences, from the drawables the views were built from and
 * from the posted notification. The static helpers are also used by the other test classes of the
 * package. The last test swaps in an equalizer that fails every query and checks that the dialog
 * still saves its switch.
 */
package com.beldania.bassbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Id of the app's notification. notification() returns null when none is posted under it.
	 */
	static final int NOTIFICATION_ID = 710927;

	static SharedPreferences prefs() {
		// The preferences file holding the app's settings. Tests write to it before starting
		// components and read from it afterwards.
		return RuntimeEnvironment.getApplication().getSharedPreferences("BassBoosterEQ", Context.MODE_PRIVATE);
	}

	static Notification notification() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION_ID);
	}

	static int image(View root, int id) {
		// Resource id the view's drawable was loaded from, which tells which image the view shows.
		return shadowOf(((ImageView)root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int[] tubes(MainActivity a) {
		View root = a.getWindow().getDecorView();
		return new int[] {image(root, R.id.tube1ImageView), image(root, R.id.tube2ImageView), image(root, R.id.tube3ImageView)};
	}

	private static void touch(View knob, float x, float y) {
		// A single ACTION_DOWN at view coordinates is enough, since the knob acts on each event it
		// gets while enabled.
		knob.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void bassButtonTogglesBass() {
		prefs().edit().putInt("bbLevel", 450).commit();
		MainActivity a = start();
		View root = a.getWindow().getDecorView();
		View knob = a.findViewById(R.id.potentiometerView);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		a.findViewById(R.id.bassImageView).performClick();
		assertFalse(prefs().getBoolean("bbEnabled", true));
		assertEquals(R.drawable.cb_unchecked, image(root, R.id.bassImageView));
		assertEquals(R.drawable.led_red, image(root, R.id.bassLedImageView));
		assertEquals(R.drawable.screen_off, image(root, R.id.screenImageView));
		assertEquals(R.drawable.tube_off, tubes(a)[0]);
		assertFalse(knob.isEnabled());
		// The knob is disabled, so this bottom-left touch is ignored and the level stays 450.
		touch(knob, 0, knob.getHeight());
		assertEquals(450, prefs().getInt("bbLevel", -1));
		assertNull(notification());
		// Turning bass off still starts the service.
		assertEquals(BassBoosterEqService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		a.findViewById(R.id.bassImageView).performClick();
		assertTrue(prefs().getBoolean("bbEnabled", false));
		assertEquals(1000, prefs().getInt("bbLevel", -1));
		assertEquals(R.drawable.cb_checked, image(root, R.id.bassImageView));
		assertEquals(R.drawable.led_green, image(root, R.id.bassLedImageView));
		assertTrue(knob.isEnabled());
		Notification n = notification();
		assertNotNull(n);
		// The notification cannot be cleared by the user and opens SplashActivity when tapped.
		assertTrue(0 != (n.flags & Notification.FLAG_NO_CLEAR));
		assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void knobSetsLevelAndTubes() {
		MainActivity a = start();
		View knob = a.findViewById(R.id.potentiometerView);

		// Top centre is 0 degrees on the knob, so progress is round((0 + 135) / 270 * 999) =
		// round(499.5) = 500, which is saved as level 500.
		touch(knob, knob.getWidth() / 2f, 0);
		assertEquals(500, prefs().getInt("bbLevel", -1));
		assertEquals(R.drawable.tube_on, tubes(a)[0]);
		// At level 500 the tubes show a lit blank, then 5, then 0.
		assertEquals(R.drawable.tube_5, tubes(a)[1]);
		assertEquals(R.drawable.tube_0, tubes(a)[2]);

		// For a square knob the bottom-right corner is at 135 degrees, the end of the sweep. That
		// gives progress 999, which is saved as level 1000.
		touch(knob, knob.getWidth(), knob.getHeight());
		assertEquals(1000, prefs().getInt("bbLevel", -1));
		assertEquals(R.drawable.tube_1, tubes(a)[0]);
		assertEquals(R.drawable.tube_0, tubes(a)[1]);

		// The bottom-left corner is at -135 degrees, which gives 0.
		touch(knob, 0, knob.getHeight());
		assertEquals(0, prefs().getInt("bbLevel", -1));
		assertEquals(R.drawable.tube_on, tubes(a)[1]);
		assertEquals(R.drawable.tube_0, tubes(a)[2]);
	}

	@Test
	public void headphonesPopupShowsUntilStopped() {
		start();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		CharSequence text = ((TextView)popup.findViewById(R.id.textView1)).getText();
		// The popup text carries exactly two coloured spans.
		assertEquals(2, ((Spanned)text).getSpans(0, text.length(), ForegroundColorSpan.class).length);
		popup.findViewById(R.id.gotItButton).performClick();
		assertFalse(popup.isShowing());

		start();
		popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		// Stop it turns the popup off for later starts, unlike Got it above.
		popup.findViewById(R.id.stopItButton).performClick();
		assertFalse(popup.isShowing());

		start();
		// No new dialog was made, so the latest one is still the dismissed popup.
		assertSame(popup, ShadowDialog.getLatestDialog());
	}

	@Test
	public void noHeadphonesPopupWithWiredHeadset() {
		((AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		start();
		// With a wired headset on, no popup is shown at all.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backShowsRateDialogOnceThenCloses() {
		MainActivity a = start();
		a.onBackPressed();
		// The first back press shows the rate dialog instead of closing.
		assertFalse(a.isFinishing());
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		// The other-app button is hidden in this dialog.
		assertEquals(View.GONE, rate.findViewById(R.id.another_cool_app_btn).getVisibility());
		rate.findViewById(R.id.maybe_later).performClick();
		assertFalse(rate.isShowing());

		a.onBackPressed();
		// After Maybe later, the next back press closes the activity without showing a second
		// dialog.
		assertTrue(a.isFinishing());
		assertSame(rate, ShadowDialog.getLatestDialog());
	}

	@Test
	public void iLoveItOpensMarketAndNeverAsksAgain() {
		MainActivity a = start();
		a.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.i_love_it).performClick();
		assertEquals("market://details?id=com.beldania.bassbooster", shadowOf(a).getNextStartedActivity().getDataString());

		MainActivity b = start();
		b.onBackPressed();
		assertTrue(b.isFinishing());
	}

	@Test
	public void settingsLastAcrossRestart() {
		MainActivity a = start();
		// Stop it is saved, as MySettings shows at the end.
		ShadowDialog.getLatestDialog().findViewById(R.id.stopItButton).performClick();
		View knob = a.findViewById(R.id.potentiometerView);
		touch(knob, knob.getWidth() / 2f, 0);
		// Opens the EQ dialog directly, and the click handler accepts a null view.
		a.onEqButtonClick(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.eqOnOffImageView).performClick();

		// A second activity reads the saved settings back: level 500 shows tube 5, and the EQ LED
		// is green.
		MainActivity b = start();
		assertEquals(R.drawable.tube_5, tubes(b)[1]);
		b.onEqButtonClick(null);
		Dialog eq = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.led_green, image(eq.getWindow().getDecorView(), R.id.eqLedImageView));
		MySettings read = new MySettings(RuntimeEnvironment.getApplication());
		assertTrue(read.bbEnabled && read.eqEnabled && !read.showPopupDialog);
		assertEquals(500, read.bbLevel);
	}

	/** A phone whose equalizer answers no query, so creating one fails. */
	@Implements(Equalizer.class)
	public static class NoEqualizer extends ShadowEqualizer {
		/**
		 * Every parameter read reports an invalid operation, so building an Equalizer fails.
		 */
		@Override
		@Implementation
		protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
			return AudioEffect.ERROR_INVALID_OPERATION;
		}
	}

	@Test
	@Config(shadows = NoEqualizer.class)
	public void equalizerControlsWorkWithoutDeviceEqualizer() {
		MainActivity a = start();
		a.onEqButtonClick(null);
		Dialog eq = ShadowDialog.getLatestDialog();
		eq.findViewById(R.id.eqOnOffImageView).performClick();
		eq.findViewById(R.id.dropImageView).performClick();
		// Without a device equalizer, the preset button stays on Custom and the switch is still
		// saved.
		assertEquals("Custom", ((TextView)eq.findViewById(R.id.presetTextView)).getText().toString());
		assertTrue(prefs().getBoolean("eqEnabled", false));
	}
}
