/*
 * Robolectric tests of the public cloud list. Before each test the stub cloud and device are set
 * up, the remote project activity is built, Screens.idle is called, and the external storage
 * folder is kept for file checks. The tests cover the synced rows and their previews, sorting
 * through the options menu, search filtering, a full project download after a tap, and ordering
 * and taps after a pause and resume.
 */
package com.calretor.domus3d360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.GridView;
import android.widget.SearchView;

import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.LocalProjectListManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudPublicListTest {

    /**
     * Kept so that a test can drive the activity's lifecycle, as the pause test does.
     */
    private ActivityController<RemoteProjectActivity> controller;
    private RemoteProjectActivity activity;
    private File storage;

    @Before
    public void openCloudList() {
        Screens.cloud();
        Screens.device();
        controller = Robolectric.buildActivity(RemoteProjectActivity.class).setup();
        activity = controller.get();
        Screens.idle();
        storage = activity.getExternalFilesDir(null);
    }

    private List<String> shown() {
        return Screens.projectsShown(activity);
    }

    private void tap(String description) {
        GridView grid = (GridView) activity.findViewById(R.id.projectListGrid);
        // indexOf gives -1 for a description that is not shown, so callers must pass a listed one.
        int position = shown().indexOf(description);
        // The row view is built fresh from the adapter and clicked, and Screens.idle runs before
        // the test checks any files.
        grid.getAdapter().getView(position, null, grid).performClick();
        Screens.idle();
    }

    @Test
    public void publicTabSyncsRowsOrdersAndSearches() {
        assertEquals(3, shown().size());
        assertTrue(new File(storage, "projects/K1/P1/preview.jpg").isFile());
        GridView grid = (GridView) activity.findViewById(R.id.projectListGrid);
        List<String> row = Screens.texts(grid.getAdapter().getView(0, null, grid));
        // The size reads 0.0 MB, which means the listed size is under 52429 bytes.
        assertTrue(row.toString(), row.containsAll(Arrays.asList("by Example Tiles", "5", "2", "0.0 MB")));

        // A detached MenuBuilder is filled by the activity, so menu actions can be fired by id
        // without a toolbar.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.menu_remoteList_order_dateAdded, 0);
        Screens.idle();
        // Each order item re-sorts the same three rows, so each assertion checks the whole
        // sequence.
        assertEquals(Arrays.asList("Guest bathroom", "Modern kitchen", "Bright living room"), shown());
        menu.performIdentifierAction(R.id.menu_remoteList_order_like, 0);
        Screens.idle();
        assertEquals(Arrays.asList("Bright living room", "Modern kitchen", "Guest bathroom"), shown());
        menu.performIdentifierAction(R.id.menu_remoteList_order_recent, 0);
        Screens.idle();
        assertEquals(Arrays.asList("Bright living room", "Guest bathroom", "Modern kitchen"), shown());

        SearchView search = (SearchView) menu.findItem(R.id.action_search_remote).getActionView();
        search.setQuery("kit", false);
        Screens.idle();
        assertEquals(Arrays.asList("Modern kitchen"), shown());
        search.setQuery("ba", false);
        Screens.idle();
        assertEquals(Arrays.asList("Modern kitchen"), shown());
        search.setQuery("", false);
        // Clearing the query and collapsing the view brings back all three rows.
        search.setIconified(true);
        Screens.idle();
        assertEquals(3, shown().size());
    }

    @Test
    public void tapOnPublicProjectDownloadsItAllAndMovesItToTheLocalList() throws Exception {
        tap("Modern kitchen");

        String project = "projects/K1/P1/";
        // Each listed file must land in the project folder built from keycode K1 and project id
        // P1.
        for (String file : new String[]{"preview.jpg", "att/brochure.pdf", "att/layout.html", "att/walkthrough.mp4",
                "att/island.jpg", "att/navigation.bin", "att/notes.txt", "att/projectInfo.xml"}) {
            assertTrue(file, new File(storage, project + file).isFile());
        }
        // The company logo is stored outside the project folder, under companies.
        assertTrue(new File(storage, "companies/C1/logo.png").isFile());
        File tour = new File(storage, project + "att/tour");
        assertTrue(new File(tour, "hotspots/hotspot-512.png").isFile());
        String krpano = new String(Files.readAllBytes(new File(tour, "krpano.xml").toPath()), "UTF-8");
        assertTrue(krpano.contains("onstart=\"startup();\""));
        assertTrue(krpano.contains("<action name=\"showpic\">"));
        // The stored tour XML keeps the startup hook and the showpic action but has no plugin
        // element.
        assertFalse(krpano.contains("<plugin"));
        for (String pano : new String[]{"pano_complete0.jpg", "pano_complete_r0.jpg"}) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(tour, pano).getPath(), size);
            // inJustDecodeBounds reads only the size without loading pixels; both panos must
            // measure 6144 by 1024.
            assertEquals(pano, 6144, size.outWidth);
            assertEquals(1024, size.outHeight);
        }
        assertTrue(new File(storage, project + "att/vision/room/TalkImage.xml").isFile());
        String info = new String(Files.readAllBytes(new File(storage, project + "att/projectInfo.xml").toPath()), "UTF-8");
        assertTrue(info, info.contains("<preview>preview.jpg</preview>"));
        // projectInfo.xml must point at paths relative to the project folder.
        assertTrue(info, info.contains("<panosx>att/tour/pano_complete0.jpg</panosx><panodx>att/tour/pano_complete_r0.jpg</panodx>"));

        // A downloaded project leaves the public list, since the sync skips rows already held
        // locally.
        assertFalse(shown().contains("Modern kitchen"));
        LocalProject local = new LocalProjectListManager(activity).getOneById("P1");
        assertEquals("Modern kitchen", local.getDescription());
        assertEquals(10, local.getAttachments().size());
    }

    @Test
    public void afterAPauseTheListStillTakesOrdersAndTaps() {
        // The menu orders and the grid's click handling must still work after a pause and resume.
        controller.pause().resume();
        Screens.idle();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.menu_remoteList_order_dateAdded, 0);
        Screens.idle();
        assertEquals(Arrays.asList("Guest bathroom", "Modern kitchen", "Bright living room"), shown());
        tap("Guest bathroom");
        // Guest bathroom has keycode K2 and project id P3, so its files land under projects/K2/P3.
        assertTrue(new File(storage, "projects/K2/P3/att/brochure.pdf").isFile());
    }
}
