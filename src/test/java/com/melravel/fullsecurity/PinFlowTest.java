/*
 * Walks the PIN flow across screens under Robolectric. With nothing stored, MainScreen starts
 * SetupPinScreen, which opens the intro, and typing the same PIN twice saves it and the
 * previously-started preference. On a later launch with pinValidated false, MainScreen starts
 * PinScreen, whose correct PIN sets that flag and returns RESULT_OK. setUpPin performs that first
 * launch and returns the controller of the MainScreen that setup starts; click finds a clickable
 * view by its label. pinValidated and isBackFlag are static and shared between screens, so
 * resetFlags clears them and tests set pinValidated false again to act as a new app start.
 */
package com.melravel.fullsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.melravel.fullsecurity.rating.Unlock_Rating;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3 (PIN setup, PIN unlock, main screen with its rating dialog and Settings) and 14 (ads). */
@RunWith(RobolectricTestRunner.class)
public class PinFlowTest {

    @Before
    public void resetFlags() {
        MainScreen.pinValidated = false;
        MainScreen.isBackFlag = false;
    }

    @Test
    public void freshLaunchSetsUpThePinOnceAndOpensTheMainScreen() {
        MainScreen first = Robolectric.buildActivity(MainScreen.class).setup().get();
        // openNext is chained: the setup screen first opens the intro, which has to be closed.
        SetupPinScreen setup = TestUtil.openNext(first, SetupPinScreen.class);
        AppIntroMain intro = TestUtil.openNext(setup, AppIntroMain.class);
        click(intro, R.string.intro_close);
        assertTrue(intro.isFinishing());
        TextView hint = (TextView) setup.findViewById(R.id.tvUserHint);

        // Four digits make one entry; after the first, the hint asks for the same PIN again.
        TestUtil.typePin(setup, "1234");
        assertEquals(setup.getString(R.string.reenterPinSetup), hint.getText().toString());
        TestUtil.typePin(setup, "1234");
        // 1234 typed twice matches but is refused as too simple. Next, "13572468" enters 1357 then
        // 2468, which do not match, and the hint falls back to asking for a new PIN.
        assertEquals(setup.getString(R.string.pin_simple), ShadowToast.getTextOfLatestToast());
        TestUtil.typePin(setup, "13572468");
        assertEquals(setup.getString(R.string.pin_not_matching), ShadowToast.getTextOfLatestToast());
        assertEquals(setup.getString(R.string.enterPinSetup), hint.getText().toString());
        // Nothing is marked as started until two matching, accepted entries come in.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(setup)
                .getBoolean(setup.getString(R.string.pref_previously_started), false));

        TestUtil.typePin(setup, "13571357");
        assertEquals(setup.getString(R.string.pin_save_success), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(setup)
                .getBoolean(setup.getString(R.string.pref_previously_started), false));
        MainScreen main = TestUtil.openNext(setup, MainScreen.class);
        // The main screen that setup opens starts nothing further and stays open.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void laterLaunchAsksThePinAndOnlyTheRightOneOpensTheMainScreen() {
        setUpPin("1357");
        MainScreen.pinValidated = false;
        MainScreen refused = Robolectric.buildActivity(MainScreen.class).setup().get();
        Intent ask = shadowOf(refused).getNextStartedActivity();
        assertEquals(PinScreen.class.getName(), ask.getComponent().getClassName());
        // A canceled result from PinScreen makes the main screen finish.
        shadowOf(refused).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());

        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        PinScreen pin = TestUtil.openNext(main, PinScreen.class);
        TextView hint = (TextView) pin.findViewById(R.id.tvUserHint);
        TestUtil.typePin(pin, "2468");
        // A wrong PIN shows the retry hint in red and resets all four circles to the hollow
        // drawable, compared through their constant state.
        assertEquals(pin.getString(R.string.retryPin), hint.getText().toString());
        assertEquals(Color.RED, hint.getCurrentTextColor());
        Object hollow = ContextCompat.getDrawable(pin, R.drawable.circle_hollow).getConstantState();
        for (int id : new int[] {R.id.ivPinInputCircle1, R.id.ivPinInputCircle2,
                R.id.ivPinInputCircle3, R.id.ivPinInputCircle4}) {
            assertEquals(hollow, pin.findViewById(id).getBackground().getConstantState());
        }
        assertFalse(pin.isFinishing());
        assertFalse(MainScreen.pinValidated);

        // Back on the PIN screen starts the home intent instead of going back to the main screen.
        pin.onBackPressed();
        Intent home = shadowOf(pin).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        TestUtil.typePin(pin, "1357");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(MainScreen.pinValidated);
        // The main screen gets the PIN screen's OK result and stays open.
        shadowOf(main).receiveResult(new Intent(main, PinScreen.class), shadowOf(pin).getResultCode(), null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void mainScreenOpensItsPartsAndUpComesBackWithoutThePin() {
        ActivityController<MainScreen> controller = setUpPin("1357");
        MainScreen main = controller.get();
        // Each click records a started intent and assertStarted consumes it, so the next check
        // sees the next start.
        click(main, R.string.title_activity_password_manager);
        assertStarted(main, PasswordManagerActivity.class);
        click(main, R.string.title_activity_app_lock);
        assertStarted(main, AppLockActivity.class);
        click(main, R.string.title_activity_digital_vault);
        // The main screen is paused and stopped before the vault opens, as it would be when the
        // user leaves it.
        controller.pause().stop();
        DigitalVaultActivity vault = TestUtil.openNext(main, DigitalVaultActivity.class);

        assertTrue(vault.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = NavUtils.getParentActivityIntent(vault);
        assertEquals(MainScreen.class.getName(), up.getComponent().getClassName());
        // A main screen built from the vault's up intent starts nothing, because pinValidated is
        // still true.
        ActivityController<MainScreen> back = Robolectric.buildActivity(MainScreen.class, up).setup();
        assertNull(shadowOf(back.get()).getNextStartedActivity());

        // A full stop and restart of the main screen makes it ask for the PIN again.
        back.pause().stop().restart().start().resume();
        assertStarted(back.get(), PinScreen.class);
    }

    @Test
    public void backOnTheMainScreenShowsTheRatingDialog() {
        MainScreen main = setUpPin("1357").get();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back shows the rating dialog, not an immediate exit.
        assertTrue(dialog instanceof Unlock_Rating);
        assertTrue(dialog.isShowing());
        TextView rate = (TextView) dialog.findViewById(R.id.btn_comment_confirm);
        assertEquals(main.getString(R.string.rating_rate), rate.getText().toString());

        rate.performClick();
        // The rate button starts an ACTION_VIEW intent whose data is the market details address
        // with this package's name.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        // Cancel closes the dialog and the main screen finishes with it.
        dialog.findViewById(R.id.btn_comment_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsChangesThePinThatUnlocks() {
        MainScreen main = setUpPin("1357").get();
        // Settings is reached through the password list: add, the custom entry, then the entry
        // screen's settings menu item.
        click(main, R.string.title_activity_password_manager);
        PasswordManagerActivity list = TestUtil.openNext(main, PasswordManagerActivity.class);
        click(list, R.string.add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        PwManagerSetUpActivity entry = TestUtil.openNext(list, PwManagerSetUpActivity.class);
        shadowOf(entry).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = TestUtil.openNext(entry, SettingsActivity.class);
        click(settings, R.string.change_pin);
        SetupPinScreen setup = TestUtil.openNext(settings, SetupPinScreen.class);
        assertNull(shadowOf(setup).getNextStartedActivity()); // the intro only on the first launch
        // "24682468" enters 2468 twice, replacing the PIN 1357.
        TestUtil.typePin(setup, "24682468");
        TestUtil.openNext(setup, MainScreen.class);

        MainScreen.pinValidated = false;
        MainScreen later = Robolectric.buildActivity(MainScreen.class).setup().get();
        PinScreen pin = TestUtil.openNext(later, PinScreen.class);
        // The old PIN 1357 no longer unlocks; the new one finishes the screen with OK.
        TestUtil.typePin(pin, "1357");
        assertFalse(pin.isFinishing());
        TestUtil.typePin(pin, "2468");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void pinScreenFillsItsAdRowWhenTheAdAnswers() {
        setUpPin("1357");
        MainScreen.pinValidated = false;
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        PinScreen pin = TestUtil.openNext(main, PinScreen.class);
        // Once the ad answers, the ad title text is filled and the native ad layout is visible.
        assertEquals("Ad stand-in", ((TextView) pin.findViewById(R.id.nativeAdTitle)).getText().toString());
        assertEquals(View.VISIBLE, pin.findViewById(R.id.native_main_layout).getVisibility());
    }

    /** First launch through PIN setup; returns the main screen that the setup opens. */
    private static ActivityController<MainScreen> setUpPin(String pin) {
        // The first launch with nothing stored, as in the fresh-launch test.
        MainScreen first = Robolectric.buildActivity(MainScreen.class).setup().get();
        SetupPinScreen setup = TestUtil.openNext(first, SetupPinScreen.class);
        // The PIN is typed twice in one string: "1357" becomes "13571357", which setup saves.
        TestUtil.typePin(setup, pin + pin);
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), next.getComponent().getClassName());
        // The intent to the main screen was already taken above, so this clears what remains
        // recorded on the setup screen.
        shadowOf(setup).clearNextStartedActivities(); // the intro
        // The main screen is built from the intent setup sent, so it receives the same extras.
        return Robolectric.buildActivity(MainScreen.class, next).setup();
    }

    private static void assertStarted(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so repeated calls check successive
        // starts.
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clicks the view that shows the given text or content description. */
    private static void click(Activity activity, int text) {
        // Only a clickable match is clicked, then idle() runs the work it posted; if no clickable
        // view shows the text, an AssertionError names it.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            if (view.isClickable()) {
                view.performClick();
                TestUtil.idle();
                return;
            }
        }
        throw new AssertionError("nothing to click shows " + activity.getString(text));
    }
}
