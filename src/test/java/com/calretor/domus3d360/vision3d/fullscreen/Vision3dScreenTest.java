/*
 * Drives Vision3dActivity under Robolectric on a downloaded kitchen project. It covers loading
 * each area's default variant, surviving recreation, closing on missing files or extras, tapping
 * an area to pick a variant, and the toolbar's marker, description and mail actions. Each test
 * runs the Screens calls in @Before, then starts the activity on the project's vision folder.
 * Results are read from the scene fragment's layers: child 0 is the drawn picture, child 1 the
 * marker and child 2 the description labels.
 */
package com.calretor.domus3d360.vision3d.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calretor.domus3d360.R;
import com.calretor.domus3d360.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Vision3dScreenTest {

    /**
     * These are the RGB values the picture is expected to show. assertColorAt compares only red,
     * green and blue, so they need no alpha byte.
     */
    private static final int OAK = 0xC8A165, WALNUT = 0x5C4033, IVORY = 0xF2EEE6, BACKGROUND = 0xB0B0B0;

    private File visionFolder;

    @Before
    public void downloadTheKitchen() {
        Screens.cloud();
        Screens.device();
        Screens.downloadPublicProjects(RuntimeEnvironment.getApplication());
        // The tests expect room/ROOM1 under this folder to hold marker.png and default.jpg, since
        // deleting them must succeed.
        visionFolder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "projects/K1/P1/att/vision");
    }

    private ActivityController<Vision3dActivity> start() {
        // VISION3D_PATH carries the folder to open. The closing test shows the activity is
        // expected to finish when this extra is absent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Vision3dActivity.class)
                .putExtra("VISION3D_PATH", visionFolder.getPath());
        // setup() takes the activity through create, start, resume and visible. Every test calls
        // Screens.idle() after such a step and after each tap.
        ActivityController<Vision3dActivity> controller = Robolectric.buildActivity(Vision3dActivity.class, intent).setup();
        Screens.idle();
        return controller;
    }

    private Vision3dActivity open() {
        return start().get();
    }

    private static D3dVisionSceneFragment scene(Vision3dActivity activity) {
        return (D3dVisionSceneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sceneContainer);
    }

    private static ViewGroup layers(Vision3dActivity activity) {
        return (ViewGroup) scene(activity).getView();
    }

    /** The picture's colour at x, y of its 64 x 48 pixels, near enough for JPEG. */
    private static void assertColorAt(Vision3dActivity activity, int x, int y, int expected) {
        // The picture is child 0 of the layers, an ImageView holding a BitmapDrawable. x and y are
        // bitmap pixels, not view pixels.
        Bitmap picture = ((BitmapDrawable) ((ImageView) layers(activity).getChildAt(0)).getDrawable()).getBitmap();
        int actual = picture.getPixel(x, y);
        // The distance is the sum of the three channel differences, and anything under 30 passes.
        // For example, OAK C8A165 against an actual C4A46A gives 4 + 3 + 5 = 12, a pass.
        int distance = Math.abs(Color.red(actual) - Color.red(expected)) + Math.abs(Color.green(actual) - Color.green(expected))
                + Math.abs(Color.blue(actual) - Color.blue(expected));
        // Masking with 0xFFFFFF drops alpha, so the message shows six hex digits.
        assertTrue(String.format("%06X at %d,%d, expected %06X", actual & 0xFFFFFF, x, y, expected), distance < 30);
    }

    private static void tap(Vision3dActivity activity, float xOfWidth, float yOfHeight) {
        View root = layers(activity);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN is sent, at a fraction of the layer view's size. tap(0.1f, 0.9f) on
        // a 1000 x 800 view lands at 100, 720. The screen is expected to react to the down event
        // alone.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                xOfWidth * root.getWidth(), yOfHeight * root.getHeight(), 0));
        Screens.idle();
    }

    private static RecyclerView strip(Vision3dActivity activity) {
        View list = activity.findViewById(R.id.fragmentContainer);
        // Gives null when fragmentContainer is not in the layout. Otherwise it gives the cardView
        // inside it, which holds the variants.
        return list == null ? null : (RecyclerView) list.findViewById(R.id.cardView);
    }

    @Test
    public void loadsTheRoomWithTheDefaultVariantOfEachArea() {
        Vision3dActivity activity = open();
        assertFalse(activity.isFinishing());
        // Top left is expected to show the ivory wall and bottom left the default oak floor.
        // Bottom right, in neither area, shows the background.
        assertColorAt(activity, 5, 5, IVORY);
        assertColorAt(activity, 5, 40, OAK);
        assertColorAt(activity, 60, 40, BACKGROUND);
        assertEquals(View.VISIBLE, layers(activity).getChildAt(1).getVisibility());
    }

    @Test
    public void aRecreatedScreenReloadsTheRoomAndItsAreas() {
        ActivityController<Vision3dActivity> controller = start();
        // recreate() destroys and rebuilds the activity. The new one must have reloaded the room
        // and its areas, so tapping the floor still lists two variants.
        controller.recreate();
        Screens.idle();
        Vision3dActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        assertColorAt(activity, 5, 40, OAK);
        tap(activity, 0.1f, 0.9f);
        assertEquals(2, strip(activity).getAdapter().getItemCount());
    }

    @Test
    public void missingMarkerBackgroundOrExtrasCloseTheScreen() {
        File images = new File(visionFolder, "room/ROOM1");
        // Each step removes one more file, so the second open lacks both marker.png and
        // default.jpg. ShadowToast.reset() clears the last toast, so the final message check
        // concerns only the third open.
        assertTrue(new File(images, "marker.png").delete());
        assertTrue(open().isFinishing());
        assertEquals("The 3D vision project could not be loaded", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertTrue(new File(images, "default.jpg").delete());
        assertTrue(open().isFinishing());
        ShadowToast.reset();
        // There is no intent here, so the activity starts without VISION3D_PATH.
        assertTrue(Robolectric.buildActivity(Vision3dActivity.class).setup().get().isFinishing());
        assertEquals("The 3D vision project could not be loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensTheAreasVariantsAndAChoiceIsDrawnInThatArea() {
        Vision3dActivity activity = open();
        tap(activity, 0.1f, 0.9f);
        RecyclerView strip = strip(activity);
        assertEquals(2, strip.getAdapter().getItemCount());
        // The strip must be measured and laid out by hand before it has children. Child 1 is then
        // the second variant, walnut.
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 200);
        strip.getChildAt(1).performClick();
        Screens.idle();
        assertColorAt(activity, 5, 40, WALNUT);
        assertColorAt(activity, 5, 5, IVORY);
        // Choosing a variant is expected to hide the marker.
        assertEquals(View.GONE, layers(activity).getChildAt(1).getVisibility());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.nav_cart));
        // After nav_cart, the labels are expected to name the newly chosen walnut variant.
        assertTrue(Screens.texts(layers(activity)).contains("Walnut floor"));

        // Tapping bottom right, outside both areas, closes the strip. rgb(250, 10, 0) is no exact
        // area key, yet the test expects the two-variant strip back, so a near colour must still
        // match an area.
        tap(activity, 0.9f, 0.9f);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        activity.selectedColor(Color.rgb(250, 10, 0));
        Screens.idle();
        assertEquals(2, strip(activity).getAdapter().getItemCount());
    }

    @Test
    public void toolbarTogglesMarkerAndDescriptionsAndMailsTheResult() {
        Vision3dActivity activity = open();
        View marker = layers(activity).getChildAt(1);
        // Each nav_finger press flips the marker between GONE and VISIBLE.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.nav_finger));
        assertEquals(View.GONE, marker.getVisibility());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.nav_finger));
        assertEquals(View.VISIBLE, marker.getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.nav_cart));
        ViewGroup texts = (ViewGroup) layers(activity).getChildAt(2);
        // There is one label for each area. Views report 0 before layout, so Screens.settle runs
        // before the sizes are read. Each label must then be under half the layer's width and
        // height.
        assertEquals(2, texts.getChildCount());
        assertTrue(Screens.texts(texts).contains("Oak floor"));
        Screens.settle(activity);
        View label = texts.getChildAt(0);
        assertTrue(label.getWidth() > 0 && label.getWidth() < texts.getWidth() / 2);
        assertTrue(label.getHeight() > 0 && label.getHeight() < texts.getHeight() / 2);
        // A second nav_cart press removes the labels rather than adding more.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.nav_cart));
        assertEquals(0, texts.getChildCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.nav_mail));
        // The mail is an ACTION_SEND intent. Its body holds one line per chosen variant and ends
        // with a signature.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("My 3D vision with 3D Project Viewer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("F-OAK - Oak floor - Classic\n"));
        assertTrue(body, body.contains("W-IVO - Ivory wall - Colours\n"));
        assertTrue(body, body.endsWith("Sent from 3D Project Viewer"));
        Uri picture = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is sent as a Uri whose authority is the app package plus ".provider". The
        // screenshot file behind it must exist under room/ROOM1, be non-empty and decode as a
        // bitmap.
        assertEquals("com.calretor.domus3d360.provider", picture.getAuthority());
        File screenshot = new File(visionFolder, "room/ROOM1/calretor3DVision.jpg");
        assertTrue(screenshot.length() > 0);
        assertNotNull(android.graphics.BitmapFactory.decodeFile(screenshot.getPath()));
    }
}
