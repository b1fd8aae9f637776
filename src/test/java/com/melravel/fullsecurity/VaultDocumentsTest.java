/*
 * Drives the driver licence, passport, secured notes and secured photos screens from a hub built
 * fresh for each test. Screens are opened by tapping hub rows or list add buttons and caught with
 * TestUtil.openNext; returning calls onPause and onResume through Instrumentation on the plain
 * activities, after delivering the child's result when it was started for one. Outcomes are
 * checked through screen text, the latest toast or dialog, the sorted file names in a vault
 * folder, and the colour at the centre of a shown picture, which tells the red photos from the
 * blue ones.
 */
package com.melravel.fullsecurity;

import static com.melravel.fullsecurity.TestUtil.idle;
import static com.melravel.fullsecurity.TestUtil.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melravel.fullsecurity.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6, 7, 10, 11: driver licence, passport, secured notes and secured photos, from the vault hub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class VaultDocumentsTest {

    private DigitalVaultActivity hub;

    @Before
    public void setUp() throws Exception {
        // Idling after setup runs what the hub posted while first resuming, so each test starts
        // from a settled, empty hub.
        hub = Robolectric.buildActivity(DigitalVaultActivity.class).setup().get();
        idle();
    }

    @Test
    public void driverLicenceSavesNumberAndPhotosEnlargesAndClearDeletes() throws Exception {
        // With nothing saved the screen opens in add mode, shown by its title.
        DriverLicenseActivity dl = open(hub, R.id.dv_dl_memo, DriverLicenseActivity.class);
        assertEquals("Add", text(dl, R.id.tvDriverLicenseActivityTitle));
        type(dl, R.id.et_dl_number, "B072RRE2I55");
        // Red front and blue back let later colour checks tell which picture a view shows.
        TestUtil.takePhoto(dl, R.id.bDlFront, Color.RED);
        TestUtil.takePhoto(dl, R.id.bDlBack, Color.BLUE);
        dl.findViewById(R.id.ivDlBack).performClick();
        Dialog big = ShadowDialog.getLatestDialog();
        assertTrue(big.isShowing());
        // 'B' proves the dialog enlarges the back picture that was tapped, not the front.
        assertEquals('B', colour(big.findViewById(R.id.dialogImage)));
        big.dismiss();

        save(dl, R.id.toolbar_driverlicense, R.id.bt_menu_dl_save);
        back(hub, dl, true);
        assertEquals("Data saved", ShadowToast.getTextOfLatestToast());
        assertEquals("B072RRE2I55", text(hub, R.id.dv_dl_memo));
        // The hub thumbnail shows the front, red, picture.
        assertEquals('R', colour(hub.findViewById(R.id.dv_dl_thumb)));
        // files() sorts by plain String order, so the three names appear alphabetically.
        assertEquals("[dlBackThumbnail, dlFrontThumbnail, driver_license_data]", files("DV"));

        dl = open(hub, R.id.dv_dl_memo, DriverLicenseActivity.class);
        assertEquals("Edit", text(dl, R.id.tvDriverLicenseActivityTitle));
        assertEquals("B072RRE2I55", text(dl, R.id.et_dl_number));
        // menu() does not wait: the files are checked at once, so clearing deletes them before the
        // toast is checked.
        menu(dl, R.id.toolbar_driverlicense, R.id.bt_menu_dl_clear);
        assertEquals("Data deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", files("DV"));
        back(hub, dl, true);
        assertEquals("", text(hub, R.id.dv_dl_memo));
        // After clearing, the thumbnail holds no bitmap picture.
        assertFalse(((ImageView) hub.findViewById(R.id.dv_dl_thumb)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void passportSavesNumberAndPagesHubShowsFirstPageThatExistsAndClearDeletes() throws Exception {
        PassportActivity pp = open(hub, R.id.dv_pp_memo, PassportActivity.class);
        type(pp, R.id.et_pp_number, "C01X00T47");
        // Only pages 2 and 4 get photos, so pages 1, 3 and 5 stay empty.
        TestUtil.takePhoto(pp, R.id.bPassport2, Color.BLUE);
        TestUtil.takePhoto(pp, R.id.bPassport4, Color.RED);
        pp.findViewById(R.id.ivPassport1).performClick();
        // No dialog has been shown in this test yet, so null means tapping an empty page opened
        // none.
        assertNull("no page 1 photo, nothing to enlarge", ShadowDialog.getLatestDialog());
        pp.findViewById(R.id.ivPassport4).performClick();
        assertEquals('R', colour(ShadowDialog.getLatestDialog().findViewById(R.id.dialogImage)));
        ShadowDialog.getLatestDialog().dismiss();

        save(pp, R.id.toolbar_Passport, R.id.bt_menu_pp_save);
        back(hub, pp, true);
        assertEquals("Data saved", ShadowToast.getTextOfLatestToast());
        assertEquals("C01X00T47", text(hub, R.id.dv_pp_memo));
        // Blue is page 2's photo, the first page that has one.
        assertEquals('B', colour(hub.findViewById(R.id.dv_pp_thumb)));
        assertEquals("[passport_data, ppPage2Thumbnail, ppPage4Thumbnail]", files("DV"));

        pp = open(hub, R.id.dv_pp_memo, PassportActivity.class);
        assertEquals("Edit", text(pp, R.id.tvPassportActivityTitle));
        assertEquals("C01X00T47", text(pp, R.id.et_pp_number));
        menu(pp, R.id.toolbar_Passport, R.id.bt_menu_pp_clear);
        assertEquals("Data deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", files("DV"));
        back(hub, pp, true);
        assertEquals("", text(hub, R.id.dv_pp_memo));
    }

    @Test
    public void notesListAToZRefuseEmptyAndDuplicateTitlesRenameAndSwipeAway() throws Exception {
        SecuredNoteEntries list = open(hub, R.id.dv_sn_memo, SecuredNoteEntries.class);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recycler_view_notes);
        // Titles are entered out of order and in mixed case to test the list's sorting.
        for (String title : new String[] {"cherry", "Banana", "apple pie"}) {
            AddSecuredNoteActivity add = addNote(list, title);
            save(add, R.id.toolbar_SecuredNote, R.id.bt_menu_sn_save);
            back(list, add, true);
            assertEquals("Data saved", ShadowToast.getTextOfLatestToast());
        }
        // Plain String order would put "Banana" before "apple pie", so this order shows the list
        // sorts ignoring case.
        assertEquals("[apple pie, Banana, cherry]", titles(rv));

        AddSecuredNoteActivity add = addNote(list, "");
        // menu() rather than save(): a refused save never finishes the screen, so waiting for it
        // would fail.
        menu(add, R.id.toolbar_SecuredNote, R.id.bt_menu_sn_save);
        assertEquals(add.getString(R.string.note_title_empty), ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_sn_title, "apple pie");
        menu(add, R.id.toolbar_SecuredNote, R.id.bt_menu_sn_save);
        assertEquals(add.getString(R.string.note_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // Position 1 is "Banana" in the sorted list.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        AddSecuredNoteActivity edit = openNext(list, AddSecuredNoteActivity.class);
        assertEquals("Banana", text(edit, R.id.et_sn_title));
        type(edit, R.id.et_sn_title, "date");
        save(edit, R.id.toolbar_SecuredNote, R.id.bt_menu_sn_save);
        back(list, edit, false);
        // The renamed note moves to its new place in the sorted list.
        assertEquals("[apple pie, cherry, date]", titles(rv));

        ItemTouchHelper helper = null;
        // The ItemTouchHelper is found among the RecyclerView's item decorations, read by
        // reflection from the support library's field.
        for (Object decoration : ReflectionHelpers.<List<?>>getField(rv, "mItemDecorations")) {
            if (decoration instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) decoration;
            }
        }
        // Calling the callback's onSwiped directly stands in for the finger drag used in the card
        // tests.
        ReflectionHelpers.<ItemTouchHelper.Callback>getField(helper, "mCallback")
                .onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        assertEquals("[cherry, date]", titles(rv));
        // The swipe removes "apple pie" from disk, and only the two remaining notes' data files
        // are left.
        assertEquals("[cherry_data, date_data]", files("SN"));
        // The list is not finishing, so no result is delivered; the hub's pause and resume recount
        // the notes.
        back(hub, list, false);
        assertEquals("2 notes", text(hub, R.id.dv_sn_memo));
    }

    @Test
    public void photoIsSavedWithItsPictureListedRefusedTwiceAndClearDeletes() throws Exception {
        SecuredPhotosEntries list = open(hub, R.id.dv_sp_memo, SecuredPhotosEntries.class);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recycler_view_entries);
        AddSecuredPhotoActivity add = addPhoto(list, rv);
        menu(add, R.id.toolbar_SecuredPhoto, R.id.bt_menu_sp_save);
        // The title is checked before anything else, with no photo taken yet.
        assertEquals(add.getString(R.string.sp_title_empty), ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_title, "my cat");
        TestUtil.takePhoto(add, R.id.bFront, Color.RED);
        save(add, R.id.toolbar_SecuredPhoto, R.id.bt_menu_sp_save);
        back(list, add, true);
        assertEquals("Data saved", ShadowToast.getTextOfLatestToast());
        assertEquals("[my cat]", titles(rv));
        // The picture file name is built from the title as typed, space included, while the data
        // file name has the space replaced by an underscore.
        assertEquals("[my catthumbnail_front, my_cat_data]", files("SP"));
        back(hub, list, false);
        assertEquals("1 photo", text(hub, R.id.dv_sp_memo));

        // The list is still open behind the hub, so a second add starts from it.
        add = addPhoto(list, rv);
        type(add, R.id.et_title, "my cat");
        menu(add, R.id.toolbar_SecuredPhoto, R.id.bt_menu_sp_save);
        assertEquals(add.getString(R.string.sp_name_exists), ShadowToast.getTextOfLatestToast());
        // A refused save leaves the screen open.
        assertFalse(add.isFinishing());

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        AddSecuredPhotoActivity edit = openNext(list, AddSecuredPhotoActivity.class);
        assertEquals("my cat", text(edit, R.id.et_title));
        // The edit screen reloads the saved red photo.
        assertEquals('R', colour(edit.findViewById(R.id.ivFront)));
        menu(edit, R.id.toolbar_SecuredPhoto, R.id.bt_menu_sp_clear);
        assertEquals("Data deleted", ShadowToast.getTextOfLatestToast());
        // Clearing deletes both the data file and the picture file.
        assertEquals("[]", files("SP"));
        back(list, edit, false);
        assertEquals("[]", titles(rv));
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsShown() throws Exception {
        DriverLicenseActivity dl = TestUtil.takePhotoWhileRecreated(
                Robolectric.buildActivity(DriverLicenseActivity.class).setup(), R.id.bDlBack, Color.BLUE);
        assertEquals('B', colour(dl.findViewById(R.id.ivDlBack)));
        PassportActivity pp = TestUtil.takePhotoWhileRecreated(
                Robolectric.buildActivity(PassportActivity.class).setup(), R.id.bPassport3, Color.RED);
        assertEquals('R', colour(pp.findViewById(R.id.ivPassport3)));
        // Only the photo screen needs an extra to start in new-entry mode; the licence and
        // passport screens are built without one.
        AddSecuredPhotoActivity sp = TestUtil.takePhotoWhileRecreated(Robolectric.buildActivity(AddSecuredPhotoActivity.class,
                new Intent().putExtra("setupNewSecuredPhoto", true)).setup(), R.id.bFront, Color.BLUE);
        assertEquals('B', colour(sp.findViewById(R.id.ivFront)));
    }

    /** Clicks the hub row holding the given view (the row's layout onClick opens the screen). */
    private static <T extends Activity> T open(Activity from, int inRow, Class<T> screen) {
        View row = from.findViewById(inRow);
        // Climbs from the given view to the first clickable ancestor, the row whose click starts
        // the screen.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        return openNext(from, screen);
    }

    private static AddSecuredNoteActivity addNote(SecuredNoteEntries list, String title) {
        list.findViewById(R.id.fabAddNote).performClick();
        AddSecuredNoteActivity add = openNext(list, AddSecuredNoteActivity.class);
        type(add, R.id.et_sn_title, title);
        return add;
    }

    private static AddSecuredPhotoActivity addPhoto(SecuredPhotosEntries list, RecyclerView rv) {
        ((ViewGroup) rv.getParent()).getChildAt(1).performClick(); // the add button
        return openNext(list, AddSecuredPhotoActivity.class);
    }

    private static void menu(Activity activity, int toolbar, int item) {
        // The item is taken from the toolbar's menu and passed to onOptionsItemSelected, as a tap
        // on it would do.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(toolbar)).getMenu().findItem(item));
        idle();
    }

    /** Taps save and waits for the save task to finish the screen. */
    private static void save(Activity activity, int toolbar, int item) throws InterruptedException {
        // Used only where the save is expected to start; a refused save would make the wait below
        // fail.
        menu(activity, toolbar, item);
        TestUtil.waitUntilFinishing(activity);
    }

    /** Returns from a finished screen: its result (if it was started for one), then onResume. */
    private static void back(Activity to, Activity from, boolean forResult) {
        // The child's start intent lets the parent match the result to its request.
        if (forResult) {
            shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
                    shadowOf(from).getResultIntent());
        }
        // Pausing then resuming runs the screen's onResume, which reloads what it shows.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(to);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String titles(RecyclerView rv) {
        idle();
        List<String> titles = new ArrayList<>();
        // Every adapter position must already be laid out, or no view holder is found for it.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.tvItemName)).getText().toString());
        }
        return titles.toString();
    }

    /** The plain files of a vault folder, sorted. */
    private static String files(String feature) {
        TreeSet<String> names = new TreeSet<>();
        // Only plain files are kept, so subfolders are left out; the TreeSet sorts the names and
        // prints them as "[a, b]".
        for (File file : new FileHelper(RuntimeEnvironment.getApplication()).getDirectory(feature).listFiles()) {
            if (file.isFile()) {
                names.add(file.getName());
            }
        }
        return names.toString();
    }

    /** 'R' or 'B' for the colour at the centre of the picture an ImageView shows. */
    private static char colour(View view) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        // The centre pixel is read; a one-colour picture has the same colour there as everywhere.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Thresholds rather than exact values allow small shifts from JPEG compression: a red
        // pixel near (255, 0, 0) gives 'R', a blue one 'B', anything else '?'.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60 ? 'R'
                : Color.blue(pixel) > 200 && Color.red(pixel) < 60 ? 'B' : '?';
    }
}
