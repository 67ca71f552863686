/*
 * Runs the bass and equalizer service under Robolectric with the DeviceEqualizer shadow and checks
 * what a start command does from the saved settings. It checks the effect strengths, enabled flags
 * and band levels the service applies, the levels it publishes in MySettings, and the wake-up
 * alarm it sets to start itself again. Each test writes the settings before startCommand, since
 * the service reads them then. The third test breaks the equalizer between create and
 * startCommand.
 */
package com.beldania.bassbooster;

import static com.beldania.bassbooster.MainActivityTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEqualizer.class)
public class BassBoosterEqServiceTest {

	/**
	 * Shadow of the application's alarm manager, read to find the alarm the service leaves behind.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager)RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

	@Test
	public void startAppliesSettingsAndSchedulesItself() {
		// Preset 0 makes the service use the saved band levels, which are slider positions 0..3000
		// with 1500 as flat.
		prefs().edit().putBoolean("bbEnabled", true).putInt("bbLevel", 450).putBoolean("eqEnabled", true).putInt("eqPreset", 0)
				.putInt("eqLevel0", 1500).putInt("eqLevel1", 1700).putInt("eqLevel2", 0).putInt("eqLevel3", 3000).putInt("eqLevel4", 1400).commit();
		BassBoosterEqService service = Robolectric.buildService(BassBoosterEqService.class).create().startCommand(0, 1).get();

		BassBoost bass = ReflectionHelpers.getField(service, "bassBooster");
		assertEquals(450, bass.getRoundedStrength());
		assertTrue(bass.getEnabled());
		Equalizer eq = ReflectionHelpers.getField(service, "equalizer");
		assertTrue(eq.getEnabled());
		// Band 1 saved as 1700 reaches the device as 1700 - 1500 = 200 mB, and band 2 saved as 0
		// as -1500 mB, the bottom of the device range.
		assertEquals(200, eq.getBandLevel((short)1));
		assertEquals(-1500, eq.getBandLevel((short)2));
		assertArrayEquals(new int[] {1500, 1700, 0, 3000, 1400}, MySettings.eqCurrentLevels);
		assertTrue(MySettings.levelsReady);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm must fall about ten seconds ahead, with one second of slack for the time the
		// test itself takes.
		assertEquals(10000, alarm.triggerAtTime - System.currentTimeMillis(), 1000);
		assertEquals(BassBoosterEqService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void nextStartDisablesEffectsTurnedOff() {
		prefs().edit().putBoolean("bbEnabled", true).putBoolean("eqEnabled", true).putInt("eqPreset", 2).commit();
		ServiceController<BassBoosterEqService> controller = Robolectric.buildService(BassBoosterEqService.class).create().startCommand(0, 1);
		Equalizer eq = ReflectionHelpers.getField(controller.get(), "equalizer");
		// Saved preset 2 reaches the device as preset 1, leaving 0 for Custom. The published level
		// is that preset's mB value plus 1500, so band 4 is 500 + 1500 = 2000.
		assertEquals(1, eq.getCurrentPreset());
		assertEquals(DeviceEqualizer.PRESET_LEVELS[1][4] + 1500, MySettings.eqCurrentLevels[4]);

		prefs().edit().putBoolean("bbEnabled", false).putBoolean("eqEnabled", false).commit();
		// Takes the first run's alarm off the queue, so the check below sees only what the second
		// start sets.
		alarms.getNextScheduledAlarm();
		controller.startCommand(0, 2);
		assertFalse(eq.getEnabled());
		assertFalse(((BassBoost)ReflectionHelpers.getField(controller.get(), "bassBooster")).getEnabled());
		// With both effects off, the second start sets no further alarm.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void equalizerLostToAnotherAppStillBoostsBassAndRetries() {
		prefs().edit().putBoolean("bbEnabled", true).putInt("bbLevel", 450).putBoolean("eqEnabled", true).putInt("eqPreset", 0).commit();
		ServiceController<BassBoosterEqService> controller = Robolectric.buildService(BassBoosterEqService.class).create();
		Equalizer eq = ReflectionHelpers.getField(controller.get(), "equalizer");
		((ShadowAudioEffect)Shadow.extract(eq)).setErrorCode(AudioEffect.ERROR_INVALID_OPERATION);
		// From the line above, every call on this equalizer reports an invalid operation, yet the
		// start command must still apply the bass settings.
		controller.startCommand(0, 1);

		BassBoost bass = ReflectionHelpers.getField(controller.get(), "bassBooster");
		assertEquals(450, bass.getRoundedStrength());
		assertTrue(bass.getEnabled());
		// The service still sets its alarm, so it comes back to try again.
		assertEquals(BassBoosterEqService.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}
}
