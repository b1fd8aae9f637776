/*
 * Checks under Robolectric that FileHelper gives vault records, pictures and the PIN back through
 * its own getters, while the bytes on disk show no plain text, no JPEG header and no Base64 of
 * either. It also checks that missing, renamed, overwritten, shortened or altered files read back
 * as null or an empty string. Each test gets a new FileHelper from setUp. The helpers file, plain,
 * read and write reach straight into a feature's directory so the tests can inspect and damage
 * what was stored.
 */
package com.melravel.fullsecurity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 13: records, pictures and the PIN are kept encrypted on disk (FileHelper + Encryption). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG decoding
public class StorageTest {

    private Context context;
    private FileHelper files;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        files = new FileHelper(context);
    }

    @Test
    public void aRecordReadsBackButIsNotPlainOnDisk() throws Exception {
        files.getDirectory(FileHelper.digitalVaultFeature); // made when the vault hub opens, before any note
        JSONObject note = new JSONObject().put("name", "My bank").put("note", "PIN of the safe is 4711");
        // The reads below expect the file My_bank_data, so the title "My bank" is stored with its
        // blank turned into an underscore and "_data" appended.
        assertTrue(files.storeJsonObject(note, FileHelper.digitalVaultSecuredNote));

        // Read back by its file name, as the entry lists do
        JSONObject read = files.getJsonObject("My_bank", FileHelper.digitalVaultSecuredNote);
        assertEquals("PIN of the safe is 4711", read.getString("note"));
        // and by its title, blanks and all, as it was stored
        assertEquals("My bank", files.getJsonObject(" My bank", FileHelper.digitalVaultSecuredNote).getString("name"));
        // plain() appends the Base64-decoded form, so a store that only Base64-encodes would still
        // expose the words.
        String onDisk = plain(read(file(FileHelper.digitalVaultSecuredNote, "My_bank_data")));
        // The file content is the assertion message, so a failure prints what was on disk.
        // Checking for "note" also catches a plain JSON key.
        assertFalse(onDisk, onDisk.contains("4711") || onDisk.contains("note"));
    }

    @Test
    public void aPictureReadsBackButIsNotAPlainJpegOnDisk() throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        assertTrue(files.savePicture(photo, "dl_front", FileHelper.digitalVaultFeature));

        Bitmap read = files.getPicture("dl_front", FileHelper.digitalVaultFeature);
        assertEquals(64, read.getWidth());
        assertEquals(48, read.getHeight());
        byte[] onDisk = Files.readAllBytes(file(FileHelper.digitalVaultFeature, "dl_front").toPath());
        assertTrue(onDisk.length > 2);
        // FF D8 is the JPEG start-of-image marker. Masking with 0xff is needed because Java bytes
        // are signed and would never equal 0xff.
        assertFalse((onDisk[0] & 0xff) == 0xff && (onDisk[1] & 0xff) == 0xd8);
        // The bytes FF D8 FF encode in Base64 to text starting "/9j/".
        assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).startsWith("/9j/")); // nor its Base64
    }

    @Test
    public void theSavedPinMatchesOnlyTheSamePinTypedAgain() throws Exception {
        assertTrue(files.savePin("1357"));
        Encryption encryption = new Encryption(context);
        // A fresh Encryption on the same context gives the stored value, so encrypting the same
        // PIN with the same label must yield the same text every time.
        assertEquals(encryption.encrypt("1357", "PIN"), files.getSavedPin());
        assertFalse(encryption.encrypt("1358", "PIN").equals(files.getSavedPin()));
        assertFalse(plain(files.getSavedPin()).contains("1357"));
    }

    @Test
    public void missingWrongOrDamagedFilesReadAsNothing() throws Exception {
        String vault = FileHelper.digitalVaultFeature;
        // With nothing saved yet, the PIN reads as an empty string, while absent records and
        // pictures read as null.
        assertEquals("", files.getSavedPin());
        assertNull(files.getJsonObject("nothing_here", vault));
        assertNull(files.getPicture("nothing_here", vault));

        files.storeJsonObject(new JSONObject().put("name", "passport").put("number", "X123"), vault);
        // A record under another name is sealed with another key
        Files.copy(file(vault, "passport_data").toPath(), file(vault, "driver_license_data").toPath());
        assertNull(files.getJsonObject("driver_license", vault));
        write(file(vault, "passport_data"), "not a sealed record".getBytes(StandardCharsets.UTF_8));
        assertNull(files.getJsonObject("passport", vault));

        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        files.savePicture(photo, "pp_page1", vault);
        byte[] sealed = Files.readAllBytes(file(vault, "pp_page1").toPath());
        // Dropping the last 5 bytes must give null, not a partial or broken picture.
        write(file(vault, "pp_page1"), Arrays.copyOf(sealed, sealed.length - 5));
        assertNull(files.getPicture("pp_page1", vault));
        // A changed byte anywhere: before the last two blocks a CBC padding check cannot notice it
        for (int damage = 0; damage < 32; damage++) {
            byte[] damaged = sealed.clone();
            // The index runs from 16 up to below length minus 48. With a length of 1088, for
            // example, it steps by 1024/32 = 32 through 16, 48, …, 1008. Multiplying before
            // dividing keeps that spread exact. XOR with 1 + damage (1 to 32) is never zero, so
            // the chosen byte always changes.
            damaged[16 + damage * (sealed.length - 64) / 32] ^= (byte) (1 + damage);
            write(file(vault, "pp_page1"), damaged);
            assertNull(files.getPicture("pp_page1", vault));
        }
    }

    private File file(String feature, String name) {
        // Goes through getDirectory, so the path is the same folder FileHelper itself writes to.
        return new File(files.getDirectory(feature), name);
    }

    /** The text as stored and, in case it is only Base64, decoded too. */
    private static String plain(String stored) {
        // ISO_8859_1 maps each decoded byte to one char, so no byte is lost or replaced when
        // searching the text.
        return stored + new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.ISO_8859_1);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // FileOutputStream replaces the file's old content, so the damaged bytes are all that the
        // next read sees.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
