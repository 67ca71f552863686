/*
 * Checks the launch path: SplashActivity starts MainActivity and finishes. MainActivity, built
 * from that same intent, opens full screen without a title, with its bass switch, knob and tubes
 * in the layout.
 */
package com.beldania.bassbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensMainScreen() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		assertTrue(splash.isFinishing());
		// The intent the splash started is fed to MainActivity below, so the real hand-off is
		// tested.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNotNull(main.findViewById(R.id.bassImageView));
		assertNotNull(main.findViewById(R.id.potentiometerView));
		assertNotNull(main.findViewById(R.id.tube3ImageView));
	}
}
