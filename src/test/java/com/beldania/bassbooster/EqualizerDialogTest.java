/*
 * Drives the equalizer dialog that MainActivity opens from its EQ button. It checks the sliders,
 * labels, switch, preset button and close button against the saved settings. AsyncTasks go to a
 * paused executor, so slider updates happen only when settle runs them and then drains the main
 * looper. runService starts the service, which applies the settings and publishes levels, and then
 * lets the slider task copy those levels onto the sliders. Every test calls open first, since each
 * helper reads views from the dialog.
 */
package com.beldania.bassbooster;

import static com.beldania.bassbooster.MainActivityTest.image;
import static com.beldania.bassbooster.MainActivityTest.notification;
import static com.beldania.bassbooster.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEqualizer.class)
public class EqualizerDialogTest {

	/**
	 * Slider ids in band order, indexed by band number in slider().
	 */
	private static final int[] SLIDERS = {R.id.eq1SeekBar, R.id.eq2SeekBar, R.id.eq3SeekBar, R.id.eq4SeekBar, R.id.eq5SeekBar};

	private final PausedExecutorService executor = new PausedExecutorService();
	private Dialog eq;

	private void open() {
		// Must be set before the activity is built so its tasks land on this executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ArrayList<View> found = new ArrayList<>();
		// Finds the EQ button by its text.
		a.getWindow().getDecorView().findViewsWithText(found, "EQ", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		eq = ShadowDialog.getLatestDialog();
		settle();
	}

	/** The service applies the settings; then the slider task puts the levels it reports on the sliders. */
	private void runService() {
		Robolectric.buildService(BassBoosterEqService.class).create().startCommand(0, 1);
		settle();
	}

	private void settle() {
		// Runs queued tasks first, then idles the main looper so their results reach the views.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SeekBar slider(int band) {
		return (SeekBar)eq.findViewById(SLIDERS[band]);
	}

	private String presetLabel() {
		return ((TextView)eq.findViewById(R.id.presetTextView)).getText().toString();
	}

	private void drag(int band, int progress) {
		// Calling setProgressInternal with fromUser true and animate false delivers the change to
		// the slider's listener as a user drag, which a plain setProgress would report as not from
		// the user.
		ReflectionHelpers.callInstanceMethod(slider(band), "setProgressInternal",
				ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
	}

	@Test
	public void eqButtonShowsFlatSlidersWithBandLabels() {
		open();
		assertTrue(eq.isShowing());
		int[] labels = {R.id.eq1TextView, R.id.eq2TextView, R.id.eq3TextView, R.id.eq4TextView, R.id.eq5TextView};
		// Labels come from the centre frequencies, in whole Hz below 1000 and whole KHz above. For
		// example, 3600000 mHz is 3600 Hz and shows as 3 KHz.
		String[] texts = {"60 Hz", "230 Hz", "910 Hz", "3 KHz", "14 KHz"};
		for(int i = 0; i < 5; i++) {
			// Sliders span 0..3000 and start at 1500, the flat middle.
			assertEquals(3000, slider(i).getMax());
			assertEquals(1500, slider(i).getProgress());
			assertEquals(texts[i], ((TextView)eq.findViewById(labels[i])).getText().toString());
		}
		// The preset label reads Off while the equalizer is disabled.
		assertEquals("Off", presetLabel());
		assertEquals(R.drawable.led_red, image(eq.getWindow().getDecorView(), R.id.eqLedImageView));
		assertEquals(R.drawable.cb_unchecked, image(eq.getWindow().getDecorView(), R.id.eqOnOffImageView));
	}

	@Test
	public void eqSwitchTogglesEqualizer() {
		// Bass is off, so the notification depends only on the equalizer switch.
		prefs().edit().putBoolean("bbEnabled", false).commit();
		open();
		// Clears services started while opening, so the check below sees only one started by the
		// click.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		View onOff = eq.findViewById(R.id.eqOnOffImageView);

		onOff.performClick();
		assertTrue(prefs().getBoolean("eqEnabled", false));
		assertEquals(R.drawable.cb_checked, image(eq.getWindow().getDecorView(), R.id.eqOnOffImageView));
		assertEquals(R.drawable.led_green, image(eq.getWindow().getDecorView(), R.id.eqLedImageView));
		// Switched on with preset 0, the label reads Custom, and the preset button and sliders
		// become usable.
		assertEquals("Custom", presetLabel());
		assertTrue(eq.findViewById(R.id.dropImageView).isEnabled());
		assertTrue(slider(4).isEnabled());
		assertNotNull(notification());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		onOff.performClick();
		assertFalse(prefs().getBoolean("eqEnabled", true));
		assertEquals("Off", presetLabel());
		assertFalse(eq.findViewById(R.id.dropImageView).isEnabled());
		assertFalse(slider(0).isEnabled());
		// With both effects off, the notification is removed.
		assertNull(notification());
	}

	@Test
	public void presetButtonCyclesPresetsAndWrapsToCustom() {
		prefs().edit().putBoolean("eqEnabled", true).putInt("eqPreset", 0).commit();
		open();
		View drop = eq.findViewById(R.id.dropImageView);
		// Each click advances the saved preset by one, and the label shows device preset p - 1.
		for(int p = 1; p <= DeviceEqualizer.PRESETS.length; p++) {
			drop.performClick();
			assertEquals(p, prefs().getInt("eqPreset", -1));
			assertEquals(DeviceEqualizer.PRESETS[p - 1], presetLabel());
			runService();
			for(int i = 0; i < 5; i++) {
				// After the service runs, each slider sits at the preset's mB level plus 1500:
				// Rock's band 0 at 500 mB shows 2000.
				assertEquals(DeviceEqualizer.PRESET_LEVELS[p - 1][i] + 1500, slider(i).getProgress());
			}
		}
		// One click past the last preset wraps back to 0, which is Custom.
		drop.performClick();
		assertEquals(0, prefs().getInt("eqPreset", -1));
		assertEquals("Custom", presetLabel());
		runService();
		// Back on Custom, band 0 returns to the flat 1500.
		assertEquals(1500, slider(0).getProgress());
	}

	@Test
	public void slidersSaveBandsAndLeavePresetForCustom() {
		prefs().edit().putBoolean("eqEnabled", true).putInt("eqPreset", 0).commit();
		open();
		// Selects Rock and runs the service so the sliders hold Rock's levels.
		eq.findViewById(R.id.dropImageView).performClick();
		runService();

		drag(2, 2500);
		// Moving a slider drops the preset to Custom and saves every band, so band 0 keeps Rock's
		// 2000 alongside band 2's 2500.
		assertEquals(0, prefs().getInt("eqPreset", -1));
		assertEquals("Custom", presetLabel());
		assertEquals(2000, prefs().getInt("eqLevel0", -1));
		assertEquals(2500, prefs().getInt("eqLevel2", -1));

		drag(4, 100);
		assertEquals(100, prefs().getInt("eqLevel4", -1));
		assertEquals(2000, prefs().getInt("eqLevel0", -1));
		// The service then applies the saved custom level of 100, which is -1400 mB, and the
		// slider task shows it.
		runService();
		assertEquals(100, MySettings.eqCurrentLevels[4]);
		assertEquals(100, slider(4).getProgress());
	}

	@Test
	public void closeDismissesEqualizer() {
		open();
		eq.findViewById(R.id.closeImageView).performClick();
		assertFalse(eq.isShowing());
	}
}
