/*
 * Drives the password-manager screens through Robolectric. add() presses the list's add button,
 * picks an item of the template dialog and returns the PwManagerSetUpActivity it opens; fill() and
 * save() enter the fields and press the save menu item. Results are checked three ways: the
 * entry's file under the app's files directory, named title_username_data; the rows the
 * RecyclerView shows after backToList() pauses and resumes the list; and a fresh list instance
 * built by restart(). The activities share the static pwMgrList and pwMgrListHelper and
 * MainScreen's static flags, so reset() clears them before each test.
 */
package com.melravel.fullsecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the password list, adding, editing, generating, copying and deleting entries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PasswordManagerTest {

    /**
     * The list screen's controller. reset() builds it and restart() replaces it, and the helpers
     * read list.get(), so they act on the newest instance.
     */
    private ActivityController<PasswordManagerActivity> list;

    @Before
    public void reset() {
        // The static list outlives activities and tests; without clearing it, entries saved in an
        // earlier test would still appear among the rows.
        PasswordManagerActivity.pwMgrList = new ArrayList<PasswordListItem>();
        PasswordManagerActivity.pwMgrListHelper = null;
        // Static flags shared with the main screen; they start false so no test inherits a
        // validated PIN from another.
        MainScreen.pinValidated = false;
        MainScreen.isBackFlag = false;
        list = Robolectric.buildActivity(PasswordManagerActivity.class).setup();
    }

    @Test
    public void customEntryIsSavedEncryptedAndListedAfterARestart() throws Exception {
        // The main screen's button opens the list
        Context app = RuntimeEnvironment.getApplication();
        // Marking the app as previously started and the PIN as validated lets the main screen open
        // directly, without starting PIN setup or PIN entry first.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_previously_started), true).commit();
        MainScreen.pinValidated = true;
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        byText(main, R.string.title_activity_password_manager).performClick();
        // The click only records an intent, so the list is rebuilt from that intent to receive
        // whatever extras the main screen put on it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PasswordManagerActivity.class.getName(), next.getComponent().getClassName());
        list = Robolectric.buildActivity(PasswordManagerActivity.class, next).setup();

        PwManagerSetUpActivity setup = add(0);
        // Item 0 of the template dialog is the custom entry, which the setup screen receives as
        // the setupNewPassword extra.
        assertTrue(setup.getIntent().getBooleanExtra("setupNewPassword", false));
        fill(setup, "My Bank", "joe", "s3cret!pass");
        save(setup);

        // The file name joins title and username with underscores, the title's space included: "My
        // Bank" and "joe" give My_Bank_joe, stored by pwFile's rule as My_Bank_joe_data.
        File file = pwFile("My_Bank_joe");
        String onDisk = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Neither the username nor the password may appear as plain text in the stored bytes.
        assertFalse(onDisk.contains("joe") || onDisk.contains("s3cret"));
        backToList();
        assertEquals(Arrays.asList("My Bank/joe"), rows());

        // restart() empties the static list, so the row that comes back after it must have been
        // loaded from storage.
        restart();
        assertEquals(Arrays.asList("My Bank/joe"), rows());
    }

    @Test
    public void templateEntriesAndTheStarredOneIsListedFirst() throws Exception {
        // A custom entry saved first, so the template entries below can be ordered against it.
        addSaved(0, "alpha", "al", "password1");

        // Item 4 is a template whose title field already reads Amazon; fill() gets null for the
        // title and leaves that field alone.
        PwManagerSetUpActivity setup = add(4);
        assertTrue(setup.getIntent().getBooleanExtra("fromATemplate", false));
        assertEquals("Amazon", text(setup, R.id.textTitle));
        fill(setup, null, "amy", "password2");
        save(setup);
        assertTrue(pwFile("Amazon_amy").exists());

        setup = add(3);
        // The first toolbar item is the star; selecting it marks the entry, which shows as its
        // icon changing from one drawable resource to the other.
        MenuItem star = menu(setup).getItem(0);
        assertEquals(R.drawable.ic_star_white_24dp, shadowOf(star.getIcon()).getCreatedFromResId());
        setup.onOptionsItemSelected(star);
        assertEquals(R.drawable.ic_menu_priority_star, shadowOf(star.getIcon()).getCreatedFromResId());
        fill(setup, null, "tom", "password3");
        save(setup);
        // Worked order: Twitter/tom leads because it is starred, then "alpha" comes before
        // "Amazon" because l sorts before m once case is ignored, whereas a case-sensitive order
        // would put the capital A first.
        backToList();

        // starred first, then by name ignoring case
        assertEquals(Arrays.asList("Twitter/tom*", "alpha/al", "Amazon/amy"), rows());
    }

    @Test
    public void generatorGivesEachPolicysCharactersAtTheChosenLength() throws Exception {
        // A custom entry, so the title field is free and the generator buttons are on screen.
        PwManagerSetUpActivity setup = add(0);
        TextView counter = (TextView) setup.findViewById(R.id.seekBarCounter);

        // Before the user moves the bar: letters and digits, 16 long
        String pool = generate(setup, 16);
        // generate() presses the button four times, so each policy is judged on 4 x 16 = 64
        // characters, and on 96 characters at length 24.
        assertEquals("16", counter.getText().toString());
        assertTrue(pool.matches("[a-zA-Z0-9]+"));

        ((SeekBar) setup.findViewById(R.id.discreteSeekBar_pw_policy)).setProgress(24);
        // The counter shows the SeekBar's progress unchanged, so progress 24 means 24-character
        // passwords.
        assertEquals("24", counter.getText().toString());
        // each policy: the characters allowed, and some that must turn up (the whole alphabet)
        String[] allowed = {"[!-~]+", "[a-zA-Z0-9]+", "[a-zA-Z]+", "[0-9]+"};
        // Patterns are indexed by the policy's position in the dialog: 0 any printable ASCII from
        // ! to ~, 1 letters and digits, 2 letters only, 3 digits only. The second table lists
        // characters that must turn up at least once in the 96 generated, such as a
        // non-alphanumeric for policy 0 or a digit for policy 1; policy 3 is checked only against
        // its allowed set.
        String[][] seen = {{"[^a-zA-Z0-9]", "[q-z]", "[Q-Z]"}, {"[0-9]", "[q-z]", "[Q-Z]"},
                {"[q-z]", "[Q-Z]"}, {}};
        for (int policy = 0; policy < 4; policy++) {
            choosePolicy(setup, policy);
            pool = generate(setup, 24);
            // The message carries the policy number and the generated text, so a failure shows
            // what came out.
            assertTrue(policy + ": " + pool, pool.matches(allowed[policy]));
            for (String some : seen[policy]) {
                assertTrue(some + ": " + pool, pool.matches(".*" + some + ".*"));
            }
        }
    }

    @Test
    public void strengthTintCopyingAndShowHide() throws Exception {
        // Item 1 is a template, so its extra fields start hidden, as the toggle check further down
        // expects.
        PwManagerSetUpActivity setup = add(1);
        EditText user = (EditText) setup.findViewById(R.id.et_username);
        EditText pw = (EditText) setup.findViewById(R.id.et_pw);

        // Lengths paired with expected tints: 6 is weak, 7 and 11 are medium, 12 is strong, so for
        // these lowercase letters the colour changes between 6 and 7 and between 11 and 12.
        int[] length = {6, 7, 11, 12};
        int[] colour = {R.color.weakStrength, R.color.mediumStrength, R.color.mediumStrength,
                R.color.strongStrength};
        for (int i = 0; i < 4; i++) {
            pw.setText("abcdefghijkl".substring(0, length[i]));
            // The expected filter is built from the same colour resource with SRC_ATOP mode and
            // compared with the underline's current filter.
            assertEquals(new PorterDuffColorFilter(setup.getResources().getColor(colour[i]),
                    PorterDuff.Mode.SRC_ATOP), tint(pw));
        }

        user.setText("ann@mail.com");
        ClipboardManager clip = (ClipboardManager) setup.getSystemService(Context.CLIPBOARD_SERVICE);
        // Touching the icon at the right edge copies that field's text to the clipboard; the
        // password field still holds the 12 letters set last in the loop.
        touchRightIcon(user);
        assertEquals("ann@mail.com", clip.getPrimaryClip().getItemAt(0).getText().toString());
        touchRightIcon(pw);
        assertEquals("abcdefghijkl", clip.getPrimaryClip().getItemAt(0).getText().toString());

        View eye = setup.findViewById(R.id.invisibleButton);
        // The eye button toggles the password field between masked (a
        // PasswordTransformationMethod) and no transformation at all.
        assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        eye.performClick();
        assertNull(pw.getTransformationMethod());
        eye.performClick();
        assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);

        // A template hides the extra fields until asked; a custom entry shows them until asked
        View memo = setup.findViewById(R.id.text_input_layout_memo);
        // The click goes to the parent of the plusCircle icon, the view that reacts to presses.
        View toggle = (View) setup.findViewById(R.id.plusCircle).getParent();
        // This is the template screen from add(1), so the memo starts hidden and each toggle click
        // flips it.
        assertEquals(View.GONE, memo.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, memo.getVisibility());
        toggle.performClick();
        assertEquals(View.GONE, memo.getVisibility());

        setup = add(0);
        memo = setup.findViewById(R.id.text_input_layout_memo);
        // The custom entry from add(0) starts with the memo shown, the reverse of the template
        // case.
        assertEquals(View.VISIBLE, memo.getVisibility());
        ((View) setup.findViewById(R.id.plusCircle).getParent()).performClick();
        assertEquals(View.GONE, memo.getVisibility());
    }

    @Test
    public void editingEntriesReplacesThemAndTheirFiles() throws Exception {
        addSaved(0, "Bank", "joe", "password1");
        addSaved(1, null, "ann", "password2");
        backToList();
        // Rows are ordered by name, so the custom Bank entry is row 0 and the Google template
        // entry is row 1.
        assertEquals(Arrays.asList("Bank/joe", "Google/ann"), rows());

        // the template entry
        PwManagerSetUpActivity setup = open(1);
        Intent in = setup.getIntent();
        // Opening a template row sets both fromATemplate and fromAClone, names the file without
        // its _data suffix and passes the row position.
        assertTrue(in.getBooleanExtra("fromATemplate", false) && in.getBooleanExtra("fromAClone", false));
        assertEquals("Google_ann", in.getStringExtra("filename"));
        assertEquals(1, in.getIntExtra("position", -1));
        assertEquals("ann", text(setup, R.id.et_username));
        // Changing only the username and saving moves the entry: Google_ann is deleted and
        // Google_ann2 written, and the row follows.
        rename(setup, "ann2");
        assertFalse(pwFile("Google_ann").exists());
        assertTrue(pwFile("Google_ann2").exists());
        assertEquals(Arrays.asList("Bank/joe", "Google/ann2"), rows());

        // the custom entry
        setup = open(0);
        in = setup.getIntent();
        // A custom row is flagged fromACustomClone instead, and its fields come back from the
        // stored file with the password readable again.
        assertTrue(in.getBooleanExtra("fromACustomClone", false));
        assertEquals("Bank_joe", in.getStringExtra("filename"));
        assertEquals(0, in.getIntExtra("position", -1));
        assertEquals("Bank", text(setup, R.id.et_title));
        assertEquals("password1", text(setup, R.id.et_pw));
        rename(setup, "joe2");
        assertFalse(pwFile("Bank_joe").exists());
        assertTrue(pwFile("Bank_joe2").exists());
        assertEquals(Arrays.asList("Bank/joe2", "Google/ann2"), rows());
    }

    @Test
    public void usernameInUseAndEmptyRequiredFieldsAreRefused() throws Exception {
        // Two entries exist beforehand, so the file count of 2 below shows that none of the
        // refused saves wrote anything.
        addSaved(0, "Bank", "joe", "password1");
        addSaved(1, null, "ann", "password2");

        PwManagerSetUpActivity setup = add(0);
        // The same title and username as the stored Bank/joe is refused with the custom message;
        // an empty title is refused next.
        fill(setup, "Bank", "joe", "other");
        refused(setup, R.string.usernameInUseCustom);
        fill(setup, "", "sue", "other");
        refused(setup, R.string.requiredFieldsCustom);

        // For a template only the username and password are entered: a username already used by
        // that template is refused, then an empty password.
        setup = add(1);
        fill(setup, null, "ann", "other");
        refused(setup, R.string.usernameInUseTemplate);
        fill(setup, null, "sue", "");
        refused(setup, R.string.requiredFieldsTemplate);
        // pwFile("x") only locates the passwordManager folder; no file x is ever written.
        assertEquals(2, pwFile("x").getParentFile().list().length);
        assertEquals(2, PasswordManagerActivity.pwMgrList.size());

        // an edited entry keeps its own title, but may not take another's with the same username
        addSaved(0, "Mail", "joe", "password3");
        backToList();
        setup = open(2);
        fill(setup, "Bank", "joe", "other");
        refused(setup, R.string.usernameInUseCustom);
        // Keeping its own title and username is accepted, and the Bank_joe entry it was compared
        // with stays on disk.
        fill(setup, "Mail", "joe", "other");
        save(setup);
        assertTrue(pwFile("Bank_joe").exists() && pwFile("Mail_joe").exists());
    }

    @Test
    public void swipeDeletesTheEntryItsFileAndTheStoredItem() throws Exception {
        // Both entries are custom; the rows are Bank then Mail, so row 0 is the Bank entry.
        addSaved(0, "Bank", "joe", "password1");
        addSaved(0, "Mail", "sue", "password2");
        backToList();

        swipeLeft(recycler().getChildAt(0));
        assertFalse(pwFile("Bank_joe").exists());
        assertTrue(pwFile("Mail_sue").exists());
        assertEquals(Arrays.asList("Mail/sue"), rows());

        // The deletion must survive a new list instance, so it reached storage and not only the
        // static list.
        restart();
        assertEquals(Arrays.asList("Mail/sue"), rows());
    }

    /** Presses the add button and picks an item of the template list. */
    private PwManagerSetUpActivity add(int which) {
        // byText returns the first view showing the add label; idle() lets the template dialog
        // appear before an item is clicked.
        byText(list.get(), R.string.add).performClick();
        TestUtil.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return TestUtil.openNext(list.get(), PwManagerSetUpActivity.class);
    }

    /** Adds an entry (0: custom, else that template) and saves it. */
    private void addSaved(int which, String title, String user, String pw) throws Exception {
        // which follows add(): 0 opens a custom entry, any other number opens that template.
        PwManagerSetUpActivity setup = add(which);
        fill(setup, title, user, pw);
        save(setup);
    }

    /**
     * A null title skips the title field, which is used for templates whose title is already
     * filled.
     */
    private static void fill(PwManagerSetUpActivity setup, String title, String user, String pw) {
        if (title != null) {
            ((EditText) setup.findViewById(R.id.et_title)).setText(title);
        }
        ((EditText) setup.findViewById(R.id.et_username)).setText(user);
        ((EditText) setup.findViewById(R.id.et_pw)).setText(pw);
    }

    private static Menu menu(PwManagerSetUpActivity setup) {
        return ((Toolbar) setup.findViewById(R.id.toolbar_PwSetup)).getMenu();
    }

    /** Saves and waits for the save task to finish the screen. */
    private static void save(PwManagerSetUpActivity setup) throws Exception {
        // Calls the activity's menu handler directly with the toolbar's save item instead of
        // clicking the toolbar.
        setup.onOptionsItemSelected(menu(setup).findItem(R.id.bt_menu_pw_save));
        // Saving runs as a task, so the test blocks until that task finishes the screen.
        TestUtil.waitUntilFinishing(setup);
    }

    /**
     * After idle(), the latest toast must be the expected message and the screen must still be
     * open, meaning nothing was saved.
     */
    private static void refused(PwManagerSetUpActivity setup, int message) {
        setup.onOptionsItemSelected(menu(setup).findItem(R.id.bt_menu_pw_save));
        TestUtil.idle();
        assertEquals(setup.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
    }

    private PwManagerSetUpActivity open(int row) {
        // recycler() lays the window out first, so the row at this position exists to be clicked.
        recycler().getChildAt(row).performClick();
        return TestUtil.openNext(list.get(), PwManagerSetUpActivity.class);
    }

    private void rename(PwManagerSetUpActivity setup, String user) throws Exception {
        ((EditText) setup.findViewById(R.id.et_username)).setText(user);
        // save() waits for the setup screen to finish, then backToList() brings the list's rows up
        // to date.
        save(setup);
        backToList();
    }

    /** A new instance of the list screen, as after the app was closed. */
    private void restart() {
        // Only the static list is cleared here; pwMgrListHelper is kept as it is.
        PasswordManagerActivity.pwMgrList = new ArrayList<PasswordListItem>();
        list = Robolectric.buildActivity(PasswordManagerActivity.class).setup();
    }

    private void backToList() {
        // The row assertions run after this pause and resume of the list, which is how the list
        // shows what the setup screens saved.
        list.pause().resume();
        TestUtil.idle();
    }

    private RecyclerView recycler() {
        // Measures and lays out the window first so the RecyclerView has attached its rows before
        // getChildAt or getChildCount are used.
        layOut(list.get().getWindow().getDecorView());
        return (RecyclerView) list.get().findViewById(R.id.recycler_view_entries);
    }

    private static void layOut(View decor) {
        // The width is exactly 1080 px, while the height may be at most 1920 px, so the content
        // decides it and layout uses the measured height.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 1080, decor.getMeasuredHeight());
    }

    /** "name/username" of each row shown, "*" after a starred one. */
    private List<String> rows() {
        // Only rows currently attached are read, so a list longer than the laid-out height would
        // show just its first rows.
        RecyclerView rv = recycler();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // A row counts as starred when its thumbnail ImageView holds a drawable.
            rows.add(((TextView) row.findViewById(R.id.tvItemName)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.tvItemDescription)).getText()
                    + (((ImageView) row.findViewById(R.id.ivAppThumbnail)).getDrawable() != null ? "*" : ""));
        }
        return rows;
    }

    private static File pwFile(String name) {
        // Resolves an entry name such as Bank_joe to files/user/passwordManager/Bank_joe_data.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "user/passwordManager/" + name + "_data");
    }

    private static String text(PwManagerSetUpActivity setup, int id) {
        return ((TextView) setup.findViewById(id)).getText().toString();
    }

    /** Picks a policy in the policy dialog and presses its OK button. */
    private static void choosePolicy(PwManagerSetUpActivity setup, int which) {
        // The policy button opens a MaterialDialog; its window is laid out so the list rows exist,
        // then row which is clicked and the positive button confirms it.
        setup.findViewById(R.id.bt_pw_policy).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        layOut(dialog.getWindow().getDecorView());
        dialog.getRecyclerView().getChildAt(which).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestUtil.idle();
    }

    /** Generates four passwords, checks their length and returns them joined. */
    private static String generate(PwManagerSetUpActivity setup, int length) {
        // Each click writes a new password into the password field, and its length is checked
        // before it joins the pool; the message is the password itself.
        StringBuilder pool = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            setup.findViewById(R.id.bt_generate_pw).performClick();
            String pw = text(setup, R.id.et_pw);
            assertEquals(pw, length, pw.length());
            pool.append(pw);
        }
        return pool.toString();
    }

    /** The colour filter on the field's underline (the background's current nine-patch). */
    private static ColorFilter tint(EditText field) {
        // The background is a wrapper around a state drawable whose current state is a nine-patch,
        // and the tint sits in that nine-patch's paint.
        Drawable states = ((DrawableWrapper) field.getBackground()).getDrawable();
        return ((NinePatchDrawable) states.getCurrent()).getPaint().getColorFilter();
    }

    private static void touchRightIcon(EditText field) {
        long now = SystemClock.uptimeMillis();
        // Touches 2 px inside the right padding edge at half the height. Only ACTION_DOWN is sent,
        // with no ACTION_UP, so the copy must happen on the down event.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                field.getWidth() - field.getPaddingRight() - 2, field.getHeight() / 2f, 0));
    }

    private void swipeLeft(View row) {
        RecyclerView rv = (RecyclerView) row.getParent();
        long t = SystemClock.uptimeMillis();
        // The gesture runs through the row's vertical centre. It starts 50 px from the right edge
        // and takes ten moves of 90 px, 10 ms apart: at a width of 1080 it goes from 1030 to 130,
        // then lifts at 110 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = rv.getWidth() - 50;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= 90;
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the main looper by two seconds lets the swipe animation and the deletion that
        // follows it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The view showing this text or content description. */
    private static View byText(Activity activity, int text) {
        // Searches both text and content descriptions; if nothing matches, found.get(0) throws.
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }
}
