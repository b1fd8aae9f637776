/*
 * Checks, under Robolectric with a fixed 411x731dp xxhdpi screen and native graphics, that the
 * main screen with no stored state hands over to the PIN setup screen. That screen's hint must ask
 * for a new PIN, and the screenshot helper must return a non-empty result.
 */
package com.melravel.fullsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the manifest's launcher on a fresh install leads to the PIN setup (README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class LaunchTest {

    @Test
    public void launcherOpensPinSetupOnAFreshInstall() throws Exception {
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        SetupPinScreen setup = TestUtil.openNext(main, SetupPinScreen.class);

        TextView hint = (TextView) setup.findViewById(R.id.tvUserHint);
        assertEquals(setup.getString(R.string.enterPinSetup), hint.getText().toString());
        assertTrue(TestUtil.screenshot(setup, "launch").length() > 0);
    }
}
