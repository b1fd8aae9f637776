package com.melravel.fullsecurity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Small helpers the tests share: the main looper, the PIN pad, the next started screen, a camera
 * answer, the wait for a save task, a PNG.
 */
final class TestUtil {

    private TestUtil() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the pad's digit buttons (found by their android:tag) as a user would. */
    static void typePin(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            findByTag(activity.getWindow().getDecorView(), String.valueOf(digit)).performClick();
        }
        idle();
    }

    private static View findByTag(View view, String tag) {
        if (view instanceof Button && tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByTag(group.getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen an activity started last, opened the way Android would open it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return activity;
    }

    /** Draws the activity's window into target/screenshots/NAME.png. */
    static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Waits for a screen's save task (a real background thread) to finish the screen. */
    static void waitUntilFinishing(Activity activity) throws InterruptedException {
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("the screen did not finish", activity.isFinishing());
    }

    /**
     * Taps a camera button and answers the camera intent it starts, as a camera app would, with a
     * JPEG of one colour written to its EXTRA_OUTPUT.
     */
    static void takePhoto(Activity activity, int button, int colour) throws IOException {
        Intent started = startCamera(activity, button, colour);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * The same, but Android recreates the screen while the camera app is in front (a turn of the
     * device, or the process reclaimed): the answer reaches a new screen made from the saved
     * state, before it is resumed and laid out. Returns the new screen.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T takePhotoWhileRecreated(ActivityController<T> screen, int button, int colour)
            throws IOException {
        Intent started = startCamera(screen.get(), button, colour);
        Bundle state = new Bundle();
        screen.pause().saveInstanceState(state).stop().destroy();
        ActivityController<T> again = Robolectric.buildActivity((Class<T>) screen.get().getClass(),
                screen.get().getIntent()).create(state).start().restoreInstanceState(state).postCreate(state);
        shadowOf(again.get()).receiveResult(started, Activity.RESULT_OK, null);
        again.resume().visible();
        idle();
        return again.get();
    }

    /** Taps a camera button; a camera app writes a JPEG of one colour to the intent's EXTRA_OUTPUT. */
    private static Intent startCamera(Activity activity, int button, int colour) throws IOException {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "test.camera";
        camera.activityInfo.name = "test.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.findViewById(button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return started;
    }

    /**
     * The device's media provider: for an app targeting SDK 23, Android has it scan the camera's
     * file:// output and puts the Uri it answers in the intent; this one answers the file's Uri.
     */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
