/*
 * Tests the local project list after every public project of the stub cloud has been downloaded.
 * It covers rows and search, the settings drawer, the details pane with each attachment viewer,
 * the tablet layout, deletion, and a project without attachments. Before each test, the cloud and
 * device storage are set up, the three public projects are downloaded, and the activity is built
 * fresh. The helpers grid, shown, details and open read rows through the grid's adapter and tap
 * them. After each tap they run the main looper, so fragments, dialogs and started intents are in
 * place before the checks.
 */
package com.calretor.domus3d360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calretor.domus3d360.dataPersistence.Preferences;
import com.calretor.domus3d360.dataPersistence.SettingsPreferences;
import com.calretor.domus3d360.imageGallery.fullscreenSlider.FullScreenViewActivity;
import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.RemotePublicProjectListManager;
import com.calretor.domus3d360.vision3d.fullscreen.Vision3dActivity;
import com.calretor.domus3dviewer.navigation3d.UnityPlayerActivity;
import com.calretor.domus3dviewer.panostereo.CardboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalProjectsTest {

    /**
     * Built anew for each test in openLocalList.
     */
    private LocalProjectActivity activity;

    @Before
    public void openLocalList() {
        Screens.cloud();
        Screens.device();
        // Downloading before the activity is built means the grid has its three rows at the first
        // layout.
        Screens.downloadPublicProjects(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(LocalProjectActivity.class).setup().get();
        Screens.idle();
    }

    private GridView grid() {
        return (GridView) activity.findViewById(R.id.projectListGrid);
    }

    private List<String> shown() {
        return Screens.projectsShown(activity);
    }

    /**
     * Finds the row by its description in the order shown and clicks its Details button. It
     * returns the view of the fragment tagged "DETAIL".
     */
    private View details(String description) {
        grid().getAdapter().getView(shown().indexOf(description), null, grid()).findViewById(R.id.local_list_details).performClick();
        Screens.idle();
        return activity.getSupportFragmentManager().findFragmentByTag("DETAIL").getView();
    }

    /** Taps the attachment row named so and returns the activity it starts. */
    private Intent open(View details, String name) {
        ListView attachments = (ListView) details.findViewById(R.id.projectProperties_files);
        for (int i = 0; i < attachments.getAdapter().getCount(); i++) {
            View row = attachments.getAdapter().getView(i, null, attachments);
            if (Screens.texts(row).contains(name)) {
                row.performClick();
                Screens.idle();
                // Returns null when the tap started no activity, for instance when a choice dialog
                // opens instead, as the virtual tour does on a phone.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no attachment " + name);
    }

    @Test
    public void listShowsRowsAndSearchFiltersByDescriptionCompanyOrCustomer() {
        // The default order of the three projects. A row shows the description, the company
        // prefixed with "by", and the Details button label.
        assertEquals(Arrays.asList("Bright living room", "Guest bathroom", "Modern kitchen"), shown());
        View row = grid().getAdapter().getView(2, null, grid());
        assertEquals(Arrays.asList("Modern kitchen", "by Example Tiles", "Details"), Screens.texts(row));
        assertNotNull(((ImageView) row.findViewById(R.id.adapter_local_logo)).getDrawable());

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // "sample" and "bia" each match a project whose description lacks them, so other fields
        // are searched too. "ki" keeps only Bright living room and drops Modern kitchen, so the
        // filter is not a plain substring test on descriptions.
        search.setQuery("kitchen", false);
        Screens.idle();
        assertEquals(Arrays.asList("Modern kitchen"), shown());
        search.setQuery("sample", false);
        Screens.idle();
        assertEquals(Arrays.asList("Guest bathroom"), shown());
        search.setQuery("bia", false);
        Screens.idle();
        assertEquals(Arrays.asList("Bright living room"), shown());
        search.setQuery("ki", false);
        Screens.idle();
        assertEquals(Arrays.asList("Bright living room"), shown());
        // Clearing the query and iconifying the search view brings all three rows back.
        search.setQuery("", false);
        search.setIconified(true);
        Screens.idle();
        assertEquals(3, shown().size());
    }

    @Test
    public void settingsDrawerReordersAndStoresSettings() {
        // openSettings presses home, then runs 50 frames of 20 ms so the drawer animation ends
        // before its views are clicked. It is called again before each order choice.
        Screens.openSettings(activity);
        ((RadioButton) activity.findViewById(R.id.settings_order_date)).performClick();
        Screens.idle();
        // Ordered by date, then ordered by popularity: each choice reorders the grid at once.
        assertEquals(Arrays.asList("Guest bathroom", "Modern kitchen", "Bright living room"), shown());
        Screens.openSettings(activity);
        ((RadioButton) activity.findViewById(R.id.settings_order_popular)).performClick();
        Screens.idle();
        assertEquals(Arrays.asList("Bright living room", "Modern kitchen", "Guest bathroom"), shown());

        SettingsPreferences settings = new SettingsPreferences(activity);
        TextView quality = (TextView) activity.findViewById(R.id.settings_navigation_speedDescription);
        SeekBar speed = (SeekBar) activity.findViewById(R.id.settings_navigation_speed);
        // Seek bar positions 0, 1 and 2 show Low, Medium and High quality. The position is stored
        // right away as the navigation quality, which is 2 here.
        speed.setProgress(2);
        assertEquals("High quality", quality.getText().toString());
        assertEquals(2, settings.getNavigationQuality());
        speed.setProgress(1);
        assertEquals("Medium quality", quality.getText().toString());
        speed.setProgress(0);
        assertEquals("Low quality", quality.getText().toString());
        // Each click turns its stored flag on, as both checks show.
        activity.findViewById(R.id.settings_navigation_switchJoystick).performClick();
        activity.findViewById(R.id.settings_navigation_customShader).performClick();
        assertTrue(settings.getSwitchJoystick());
        assertTrue(settings.getCustomShader());

        // Feedback starts a SENDTO mail intent with a fixed address and subject. The body is three
        // blank lines followed by a "Sent from" line.
        activity.findViewById(R.id.settings_feedback).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertEquals("Feedback on 3D Project Viewer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("\n\n\nSent from 3D Project Viewer", mail.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.settings_credits).performClick();
        Intent credits = shadowOf(activity).getNextStartedActivity();
        // The credits intent is built into a real CreditsActivity so its version text can be read.
        Activity creditsActivity = Robolectric.buildActivity(CreditsActivity.class, credits).setup().get();
        assertEquals("Version 2.4 build 017", ((TextView) creditsActivity.findViewById(R.id.creditsVersion)).getText().toString());

        // A stored login, so the check after clearing shows that the cache clear also logs out.
        new Preferences(activity).setLogin("demo", "secret");
        activity.findViewById(R.id.settings_clearCache).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Confirming removes the DS3D360 database and the login, and resets settings: the joystick
        // flag is back to false.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getDatabasePath("DS3D360").exists());
        assertFalse(new Preferences(activity).isLogged());
        assertFalse(settings.getSwitchJoystick());
    }

    @Test
    public void detailsShowTheProjectAndEachAttachmentOpensItsViewer() {
        View details = details("Modern kitchen");
        assertEquals("Modern kitchen", ((TextView) details.findViewById(R.id.projectProperties_projectName)).getText().toString());
        assertEquals("Example Tiles", ((TextView) details.findViewById(R.id.projectProperties_projectAuthor)).getText().toString());
        // One line holds the last update date and the project size in MB.
        assertEquals("Last update 3/5/26 (0.0MB)",
                ((TextView) details.findViewById(R.id.projectProperties_projectDetails)).getText().toString());
        assertNotNull(((ImageView) details.findViewById(R.id.projectProperties_image)).getDrawable());
        ListView attachments = (ListView) details.findViewById(R.id.projectProperties_files);
        List<String> names = new ArrayList<>();
        // Texts of every attachment row, collected in list order. The image gallery row carries
        // its picture count in parentheses.
        for (int i = 0; i < attachments.getAdapter().getCount(); i++) {
            names.addAll(Screens.texts(attachments.getAdapter().getView(i, null, attachments)));
        }
        assertEquals(Arrays.asList("3D navigation", "3D vision", "Brochure", "Floor plan", "Notes", "Virtual tour",
                "Walkthrough", "Image gallery(2)"), names);

        // Attachments of Modern kitchen live under projects/K1/P1/att/ in the external files
        // folder.
        String storage = activity.getExternalFilesDir(null).getPath() + "/projects/K1/P1/att/";
        // PDF, video and text attachments open with ACTION_VIEW through a content URI of the app's
        // FileProvider, typed with the file's MIME type. device() clears the provider's cached
        // roots so this test's folders resolve.
        for (String[] viewed : new String[][]{{"Brochure", "application/pdf"}, {"Walkthrough", "video/mp4"}, {"Notes", "text/plain"}}) {
            Intent view = open(details, viewed[0]);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(viewed[1], view.getType());
            assertEquals("content", view.getData().getScheme());
            assertEquals("com.calretor.domus3d360.provider", view.getData().getAuthority());
        }
        Intent layout = open(details, "Floor plan");
        assertEquals(WebViewerActivity.class.getName(), layout.getComponent().getClassName());
        assertEquals("file://", layout.getStringExtra("connection_mode"));
        assertEquals(storage + "layout.html", layout.getStringExtra("connection_url"));

        // On a phone the tour opens a dialog first. Positive starts CardboardActivity with the
        // tour folder, negative starts the web viewer at tour/krpano.html, and neutral only closes
        // the dialog.
        assertNull(open(details, "Virtual tour"));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Intent cardboard = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardboardActivity.class.getName(), cardboard.getComponent().getClassName());
        assertEquals(storage + "tour", cardboard.getStringExtra("path"));
        open(details, "Virtual tour");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(storage + "tour/krpano.html", web.getStringExtra("connection_url"));
        open(details, "Virtual tour");
        choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.idle();
        assertFalse(choice.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 3D navigation passes navigation.bin to UnityPlayerActivity under "path". 3D vision
        // passes the vision folder to Vision3dActivity under "VISION3D_PATH".
        Intent unity = open(details, "3D navigation");
        assertEquals(UnityPlayerActivity.class.getName(), unity.getComponent().getClassName());
        assertEquals(storage + "navigation.bin", unity.getStringExtra("path"));
        Intent vision = open(details, "3D vision");
        assertEquals(Vision3dActivity.class.getName(), vision.getComponent().getClassName());
        assertEquals(storage + "vision", vision.getStringExtra("VISION3D_PATH"));

        Intent gallery = open(details, "Image gallery(2)");
        // The gallery intent is built into the slider; its ViewPager is the content view's first
        // child, with two pages, starting at page 0.
        FullScreenViewActivity slider = Robolectric.buildActivity(FullScreenViewActivity.class, gallery).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) slider.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(1);
        Screens.idle();
        assertEquals(1, pager.getCurrentItem());
        // Every page the pager has created shows a drawable.
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertNotNull(((ImageView) pager.getChildAt(i)).getDrawable());
        }

        // Closing removes the DETAIL fragment, and the grid still lists all three projects.
        details.findViewById(R.id.projectProperties_close).performClick();
        Screens.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DETAIL"));
        assertEquals(3, shown().size());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletDetailsOpenInTheSidePaneAndTheTourInTheWebViewer() {
        // With the sw600dp qualifier, details appear in the visible side pane next to the grid,
        // which keeps all three rows.
        details("Modern kitchen");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detailsFragment).getVisibility());
        assertNotNull(activity.findViewById(R.id.detailsFragment).findViewById(R.id.projectProperties_projectName));
        assertEquals(3, shown().size());

        // On a tablet the tour skips the dialog and opens the web viewer directly, with the
        // javascript, overview, files and viewport extras all true.
        Intent tour = open(activity.findViewById(R.id.detailsFragment), "Virtual tour");
        assertEquals(WebViewerActivity.class.getName(), tour.getComponent().getClassName());
        assertTrue(tour.getStringExtra("connection_url").endsWith("/projects/K1/P1/att/tour/krpano.html"));
        for (String option : new String[]{"javascript", "overview", "files", "viewport"}) {
            assertTrue(option, tour.getBooleanExtra(option, false));
        }
    }

    @Test
    public void deleteAsksThenRemovesTheFolderAndGivesTheProjectBackToTheCloudList() {
        // Delete asks first; confirming removes the projects/K1/P1 folder and the row, shows a
        // toast, and puts P1 first in the public list manager's list again.
        View details = details("Modern kitchen");
        details.findViewById(R.id.projectProperties_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        assertFalse(new File(activity.getExternalFilesDir(null), "projects/K1/P1").exists());
        assertEquals(Arrays.asList("Bright living room", "Guest bathroom"), shown());
        assertEquals("Project deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("P1", new RemotePublicProjectListManager(activity).get().get(0).getProject_id());
    }

    @Test
    public void detailsOfAProjectWithoutAttachmentsListNone() {
        // A project built in memory with no files or attachments, handed straight to
        // onLocalProjectInfoClick, so its details open without a grid row.
        activity.onLocalProjectInfoClick(new LocalProject("P9", "K1", "V1", "C1", "Example Tiles", "companies\\C1\\logo.png", "",
                "Empty room", "2026-01-01 00:00:00", "2026-01-01 00:00:00", "0", "1", 0, 0, 0, 0, "projects/K1/P9/preview.jpg"));
        Screens.idle();
        View details = activity.getSupportFragmentManager().findFragmentByTag("DETAIL").getView();
        assertEquals("Empty room", ((TextView) details.findViewById(R.id.projectProperties_projectName)).getText().toString());
        // Its attachment list has no rows.
        assertEquals(0, ((ListView) details.findViewById(R.id.projectProperties_files)).getAdapter().getCount());
    }
}
