/*
 * Drives the vault hub and the card screens under Robolectric, stepping each activity's lifecycle
 * by hand through ActivityController so a hub or list can sit paused while a child screen runs and
 * then be resumed to reload. Data goes in either through the screens (typed text, camera answers
 * from TestUtil, the toolbar save item) or straight through FileHelper into the two-letter vault
 * folders. Results are read back from hub memos, list rows, toasts and files on disk. The open and
 * back helpers copy Android's start-for-result order: the parent pauses when a child comes
 * forward, and on return gets the child's result code and intent before it resumes.
 */
package com.melravel.fullsecurity;

import static com.melravel.fullsecurity.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melravel.fullsecurity.util.FileHelper;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 8, 9: the vault hub, credit cards and other cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class VaultCardsTest {

    /**
     * The order is driver licence, passport, credit cards, other cards, notes, photos; memos()
     * joins the texts in this order and the hub test pairs index i with the i-th screen class, so
     * both depend on it.
     */
    private static final int[] MEMOS = {R.id.dv_dl_memo, R.id.dv_pp_memo, R.id.dv_cc_memo,
            R.id.dv_oc_memo, R.id.dv_sn_memo, R.id.dv_sp_memo};

    @Test
    public void hubShowsWhatIsSavedOnResumeAndOpensEachPart() throws Exception {
        // setup() runs create, start and resume, so the first memo string already reflects the
        // empty vault: blank for the two documents, then a "No ..." text for each list.
        ActivityController<DigitalVaultActivity> hubCtl = Robolectric.buildActivity(DigitalVaultActivity.class).setup();
        DigitalVaultActivity hub = hubCtl.get();
        assertEquals("||No cards|No cards|No notes|No photos", memos(hub));
        box(hub, R.id.dv_dl_memo).performClick();
        // getBooleanExtra defaults to true here, so the assert also fails if the hub leaves the
        // extra out.
        assertFalse(TestUtil.openNext(hub, DriverLicenseActivity.class).getIntent().getBooleanExtra("exists", true));

        // Pausing first makes the later resume() a real onResume, which is what makes the hub
        // reread the vault after the files below are written.
        hubCtl.pause();
        FileHelper fh = new FileHelper(hub);
        // org.json accepts the unquoted keys and single quotes. Only the back picture "b" is
        // written, never the front "f".
        fh.storeJsonObject(new JSONObject("{name:driver_license,memo:'DL 1',frontFileName:f,backFileName:b}"), "DV");
        fh.savePicture(picture(300), "b", "DV");
        fh.storeJsonObject(new JSONObject("{name:passport,memo:'P 2',page1FileName:p1,page2FileName:p2,"
                + "page3FileName:p3,page4FileName:p4,page5FileName:p5}"), "DV");
        fh.savePicture(picture(240), "p3", "DV");
        // Each string carries its folder in its first two characters: "SN{name:n1,note:a,date:d}"
        // gives folder "SN" and the JSON after it. One OC, two SN and one SP record, with no CC
        // record, lead to the memos checked next.
        for (String rec : new String[] {"OC{name:Gym}", "SN{name:n1,note:a,date:d}", "SN{name:n2,note:b,date:d}", "SP{name:p1}"}) {
            fh.storeJsonObject(new JSONObject(rec.substring(2)), rec.substring(0, 2));
        }
        hubCtl.resume();
        assertEquals("DL 1|P 2|No cards|1 card|2 notes|1 photo", memos(hub));
        // picture(300) is 300 wide and picture(240) is 240 wide, so the widths show which saved
        // picture each thumbnail uses: the licence shows its back because no front file exists,
        // and the passport shows page 3, its only page file.
        assertEquals(300, thumb(hub, R.id.dv_dl_thumb).getWidth());
        assertEquals(240, thumb(hub, R.id.dv_pp_thumb).getWidth());

        // Parallel to MEMOS: screens[i] is the screen that tapping the box of MEMOS[i] must start.
        Class<?>[] screens = {DriverLicenseActivity.class, PassportActivity.class, CreditCardEntries.class,
                OtherCardEntries.class, SecuredNoteEntries.class, SecuredPhotosEntries.class};
        for (int i = 0; i < MEMOS.length; i++) {
            box(hub, MEMOS[i]).performClick();
            Activity screen = TestUtil.openNext(hub, screens[i].asSubclass(Activity.class));
            // Only the licence and passport have saved records at this point, so only the first
            // two screens may be told that their data exists.
            assertEquals(i < 2, screen.getIntent().getBooleanExtra("exists", false));
        }
    }

    @Test
    public void creditCardsAreAddedListedEditedAndSwipedAway() throws Exception {
        // Kept as a controller, unlike the first test, so the hub can be paused and resumed around
        // the list screen.
        ActivityController<DigitalVaultActivity> hub = Robolectric.buildActivity(DigitalVaultActivity.class).setup();
        box(hub.get(), R.id.dv_cc_memo).performClick();
        ActivityController<CreditCardEntries> list = open(hub, CreditCardEntries.class);

        AddCreditCardActivity add = addEntry(list, AddCreditCardActivity.class);
        set(add, R.id.et_title, "Visa Gold");
        // type() appends one character at a time, so the number formatting runs per keystroke; the
        // title uses set() because it needs no formatting.
        type(add, R.id.et_cardnumber, "4111111111111111");
        type(add, R.id.et_expiryDate, "1227");
        type(add, R.id.et_cvv, "123");
        // The front photo taken here is checked on disk later, then must vanish when the card is
        // swiped away.
        TestUtil.takePhoto(add, R.id.bFront, 0xff3366cc);
        save(add);
        // The add screen was started for a result, so the list receives it before resuming.
        back(list, add, true);
        assertToast(R.string.data_saved);

        add = addEntry(list, AddCreditCardActivity.class);
        ((Spinner) add.findViewById(R.id.sp_card_type)).setSelection(2);
        type(add, R.id.et_cardnumber, "378282246310005");
        // With no title the save is refused; save() then returns without waiting and the same
        // screen takes the next attempt.
        save(add);
        assertToast(R.string.titleEmpty);
        set(add, R.id.et_title, "Visa Gold");
        save(add);
        // A title already in the list is refused even though the card number differs.
        assertToast(R.string.cardExists);
        set(add, R.id.et_title, "Amex Blue");
        save(add);
        back(list, add, true);
        // Rows are in title order, so the newer "Amex Blue" comes first.
        assertEquals("Amex Blue|Visa Gold", rows(list.get()));

        row(list.get(), 0).performClick();
        // The edit screen is opened without expecting a result, hence back(..., false) below.
        AddCreditCardActivity edit = open(list, AddCreditCardActivity.class).get();
        // The number stored from the typed digits comes back grouped 4-6-5 for this card type.
        assertEquals("3782-822463-10005", text(edit, R.id.et_cardnumber));
        assertEquals("Amex", ((Spinner) edit.findViewById(R.id.sp_card_type)).getSelectedItem());
        set(edit, R.id.et_title, "Amex Green");
        save(edit);
        back(list, edit, false);
        assertEquals("Amex Green|Visa Gold", rows(list.get()));

        // Destroying the list and resuming the hub makes the hub count the "CC" records again.
        list.pause().stop().destroy();
        hub.resume();
        assertEquals("2 cards", text(hub.get(), R.id.dv_cc_memo));

        box(hub.get(), R.id.dv_cc_memo).performClick();
        list = open(hub, CreditCardEntries.class);
        FileHelper fh = new FileHelper(hub.get());
        // The record for the title "Visa Gold" is stored under "Visa_Gold", the space replaced by
        // an underscore; its data file is "Visa_Gold_data". The stored number keeps its dashes and
        // the typed "1227" is stored as "12/27".
        JSONObject visa = fh.getJsonObject("Visa_Gold", "CC");
        assertEquals("Visa 4111-1111-1111-1111 12/27 123", visa.getString("cardType") + " "
                + visa.getString("cardNumber") + " " + visa.getString("expiryDate") + " " + visa.getString("cvv"));
        File front = new File(fh.getDirectory("CC"), visa.getString("frontFileName"));
        assertTrue(front.exists());
        // Row 1 is "Visa Gold", second in title order; the swipe deletes its record and its front
        // picture file.
        swipe(list.get(), 1);
        assertEquals("Amex Green", rows(list.get()));
        assertFalse(front.exists());
        assertFalse(new File(fh.getDirectory("CC"), "Visa_Gold_data").exists());
        // Pausing the list and resuming the hub stands in for going back without a result.
        list.pause();
        hub.resume();
        assertEquals("1 card", text(hub.get(), R.id.dv_cc_memo));
    }

    @Test
    public void otherCardsAreAddedListedAndEditedWithTitleChecks() throws Exception {
        ActivityController<DigitalVaultActivity> hub = Robolectric.buildActivity(DigitalVaultActivity.class).setup();
        box(hub.get(), R.id.dv_oc_memo).performClick();
        ActivityController<OtherCardEntries> list = open(hub, OtherCardEntries.class);

        AddOtherCardActivity add = addEntry(list, AddOtherCardActivity.class);
        set(add, R.id.et_title, "Gym Club");
        // "0926" is typed digit by digit, so the slash is inserted and the edit screen later shows
        // "09/26".
        type(add, R.id.et_cardnumber, "778899");
        type(add, R.id.et_expiryDate, "0926");
        save(add);
        back(list, add, true);
        assertToast(R.string.data_saved);
        assertEquals("Gym Club", rows(list.get()));

        // Both refusals happen on this same screen, which stays open because save() only waits
        // when the save starts.
        add = addEntry(list, AddOtherCardActivity.class);
        save(add);
        assertToast(R.string.titleEmpty);
        set(add, R.id.et_title, "Gym Club");
        save(add);
        assertToast(R.string.cardExists);
        // The refused add screen is left open; the list is resumed directly, with no result, so
        // its row can be tapped.
        list.resume();

        row(list.get(), 0).performClick();
        AddOtherCardActivity edit = open(list, AddOtherCardActivity.class).get();
        assertEquals("778899 09/26", text(edit, R.id.et_cardnumber) + " " + text(edit, R.id.et_expiryDate));
        set(edit, R.id.et_title, "Library");
        save(edit);
        back(list, edit, false);
        assertEquals("Library", rows(list.get()));
        list.pause();
        hub.resume();
        assertEquals("1 card", text(hub.get(), R.id.dv_oc_memo));
    }

    @Test
    public void aCardPhotoTakenWhileTheScreenIsRecreatedIsShown() throws Exception {
        // The camera answer reaches a recreated screen before resume, so the picture can only
        // appear if the screen keeps what it needs across the saved state.
        AddCreditCardActivity cc = TestUtil.takePhotoWhileRecreated(Robolectric.buildActivity(AddCreditCardActivity.class,
                new Intent().putExtra("setupNewCreditCard", true)).setup(), R.id.bBack, 0xff3366cc);
        assertTrue(((ImageView) cc.findViewById(R.id.ivBack)).getDrawable() instanceof BitmapDrawable);
        AddOtherCardActivity oc = TestUtil.takePhotoWhileRecreated(Robolectric.buildActivity(AddOtherCardActivity.class,
                new Intent().putExtra("setupNewOtherCard", true)).setup(), R.id.bFront, 0xff3366cc);
        assertTrue(((ImageView) oc.findViewById(R.id.ivFront)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void cardNumberDashesFollowTheCardTypeAndExpirySlashCanBeDeleted() {
        AddCreditCardActivity add = Robolectric.buildActivity(AddCreditCardActivity.class,
                new Intent().putExtra("setupNewCreditCard", true)).setup().get();
        Spinner type = (Spinner) add.findViewById(R.id.sp_card_type);
        String[] typed = {"4111111111111111", "5500000000000004", "378282246310005", "12345678"};
        String[] shown = {"4111-1111-1111-1111", "5500-0000-0000-0004", "3782-822463-10005", "12345678"};
        // typed[i] and shown[i] belong to spinner position i; position 3 leaves an 8-digit number
        // with no dashes, e.g. "12345678" stays as typed.
        for (int i = 0; i < typed.length; i++) {
            type.setSelection(i);
            set(add, R.id.et_cardnumber, "");
            type(add, R.id.et_cardnumber, typed[i]);
            assertEquals(type.getSelectedItem().toString(), shown[i], text(add, R.id.et_cardnumber));
        }

        EditText expiry = (EditText) add.findViewById(R.id.et_expiryDate);
        type(add, R.id.et_expiryDate, "12");
        // The slash is added as soon as two digits are typed.
        assertEquals("12/", text(add, R.id.et_expiryDate));
        // Deleting the slash (characters 2 to 3) must not bring it straight back.
        expiry.getText().delete(2, 3);
        assertEquals("12", text(add, R.id.et_expiryDate));
        // Deleting character 1 leaves "1"; typing "1" makes "11" and the slash returns: "11/".
        expiry.getText().delete(1, 2);
        type(add, R.id.et_expiryDate, "1");
        assertEquals("11/", text(add, R.id.et_expiryDate));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String memos(Activity hub) {
        StringBuilder s = new StringBuilder(text(hub, MEMOS[0]));
        for (int i = 1; i < MEMOS.length; i++) {
            s.append('|').append(text(hub, MEMOS[i]));
        }
        return s.toString();
    }

    private static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Appending through the Editable, rather than setText, lets text watchers see each keystroke
     * as a user's typing would.
     */
    private static void type(Activity a, int id, String chars) {
        for (char c : chars.toCharArray()) {
            ((EditText) a.findViewById(id)).getText().append(c);
        }
    }

    private static void assertToast(int id) {
        // Only the latest toast is compared, so each check must follow the action that shows its
        // toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
    }

    private static Bitmap thumb(Activity a, int id) {
        // The cast fails unless the thumbnail holds a bitmap, so this also asserts that a picture
        // is shown.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    /** The clickable hub box around a memo. */
    private static View box(Activity a, int memoId) {
        View v = a.findViewById(memoId);
        // The memo text view is not clickable itself; the first clickable ancestor is the box
        // whose click opens the screen.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static Bitmap picture(int width) {
        // Height is two thirds of the width with integer division: 300 gives 300x200, 240 gives
        // 240x160.
        Bitmap b = Bitmap.createBitmap(width, width * 2 / 3, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        return b;
    }

    /** Opens the screen `from` started last; `from` pauses meanwhile. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> cls) {
        // The started intent is reused to build the child, so its extras reach the child
        // unchanged; the parent is paused as Android would do when the child comes to the front.
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        from.pause();
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
        idle();
        return c;
    }

    /** Presses the list's add button (onClick addEntry). */
    private static <T extends Activity> T addEntry(ActivityController<? extends VaultEntries> list, Class<T> cls) {
        ((ViewGroup) list.get().mRecyclerView.getParent()).getChildAt(1).performClick();
        // The add button is taken as the second child of the RecyclerView's parent, so this
        // depends on the list layout's child order.
        return open(list, cls).get();
    }

    /** The closed screen hands back its result (if started for one); the list resumes. */
    private static void back(ActivityController<?> parent, Activity child, boolean forResult) {
        // The child must already be finishing; its start intent lets the parent match the result
        // to its request before the parent resumes.
        assertTrue(child.isFinishing());
        if (forResult) {
            shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                    shadowOf(child).getResultIntent());
        }
        parent.resume();
        idle();
    }

    /** Presses the toolbar's save item; if the save task starts, waits for the screen to close. */
    private static void save(Activity a) throws InterruptedException {
        // The toolbar id depends on the screen: the credit-card layout or the other-card layout.
        Toolbar bar = (Toolbar) a.findViewById(a instanceof AddCreditCardActivity
                ? R.id.toolbar_CreditCard : R.id.toolbar_OtherCard);
        // onOptionsItemSelected returns true only when the save task starts; refused saves return
        // false and the screen stays open.
        boolean saving = a.onOptionsItemSelected(bar.getMenu().findItem(R.id.bt_menu_pw_save));
        if (saving) {
            TestUtil.waitUntilFinishing(a);
        }
    }

    /** The titles the list shows, top to bottom. */
    private static String rows(VaultEntries list) {
        // Idling first lets the list finish layout, since only laid-out child views are read.
        idle();
        RecyclerView rv = list.mRecyclerView;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            s.append(i > 0 ? "|" : "").append(((TextView) rv.getChildAt(i).findViewById(R.id.tvItemName)).getText());
        }
        return s.toString();
    }

    private static View row(VaultEntries list, int position) {
        idle();
        // The position must already be laid out; findViewHolderForAdapterPosition gives no holder
        // otherwise.
        return list.mRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drags a row to the left with a finger; the list's ItemTouchHelper takes it as a swipe. */
    private static void swipe(VaultEntries list, int position) {
        View row = row(list, position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        RecyclerView rv = list.mRecyclerView;
        // The finger goes down at x 1000, moves left in 18 steps of 50 pixels (950 down to 100),
        // 10 ms apart, and lifts at 100: 900 pixels in 190 ms.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, y, 0));
        for (int x = 950; x >= 100; x -= 50) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, y, 0));
        // Two seconds of looper time let the swipe animation end, so the callback removes the row
        // and its files before the test checks them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
