/*
 * Tests two flows of the local project list under Robolectric against the stub cloud: typing a
 * share token into TokenActivity to download its project, and tapping like on a downloaded project
 * so the cloud's rating count rises. Before each test, the stub cloud is started if it is not
 * already running, and device storage is prepared with AsyncTasks run inline. tokenResult drives
 * the whole round trip: menu item, token screen, then the result back to the list. Each assertion
 * therefore sees the code LocalProjectActivity receives.
 */
package com.calretor.domus3d360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.calretor.domus3d360.cloudServices.RESTinterrogations;
import com.calretor.domus3d360.dataPersistence.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CloudTokenAndLikeTest {

    @Before
    public void device() {
        Screens.cloud();
        Screens.device();
    }

    /**
     * Opens the token screen through the list's menu and types the token. It presses the button
     * and runs the main looper so the check can finish. Then it passes TokenActivity's result code
     * back to the list with receiveResult and returns that code. getNextStartedActivityForResult
     * consumes the pending intent, so each call needs its own menu tap.
     */
    private int tokenResult(LocalProjectActivity activity, String token) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.menu_localList_downloadToken, 0);
        // The same intent builds TokenActivity and is given to receiveResult, so the result
        // answers the request the list made.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        TokenActivity tokenActivity = Robolectric.buildActivity(TokenActivity.class, intent).setup().get();
        ((EditText) tokenActivity.findViewById(R.id.token_field)).setText(token);
        tokenActivity.findViewById(R.id.token_btn).performClick();
        Screens.idle();
        int result = shadowOf(tokenActivity).getResultCode();
        shadowOf(activity).receiveResult(intent, result, null);
        return result;
    }

    @Test
    public void tokenDownloadsItsProjectAndAnUnknownOneIsRefused() {
        ActivityController<LocalProjectActivity> controller = Robolectric.buildActivity(LocalProjectActivity.class).setup();
        LocalProjectActivity activity = controller.get();
        Screens.idle();

        // An empty token and an unknown one both end cancelled with the same toast. The reset in
        // between means the second check can only pass on a newly shown toast.
        assertEquals(Activity.RESULT_CANCELED, tokenResult(activity, ""));
        assertEquals("The token does not exist", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertEquals(Activity.RESULT_CANCELED, tokenResult(activity, "NO-SUCH-TOKEN"));
        assertEquals("The token does not exist", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A known token ends OK with no toast, and its attachment is written under
        // projects/K4/P5/att in the external files folder.
        assertEquals(Activity.RESULT_OK, tokenResult(activity, "SHARE-1234"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(new File(activity.getExternalFilesDir(null), "projects/K4/P5/att/brochure.pdf").isFile());
        // The test expects the new project "Shared loft" in the list once the activity has been
        // paused and resumed.
        controller.pause().resume();
        Screens.idle();
        assertTrue(Screens.texts(activity.findViewById(R.id.mainFragment)).contains("Shared loft"));
    }

    @Test
    public void likeOnALocalProjectIsCountedByTheCloud() {
        // Logs in with valid credentials and stores the token the stub cloud returns. The public
        // projects are then downloaded so the grid has rows, and before holds the cloud's current
        // rating count for K1/P2.
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        preferences.setLogin("demo", "secret");
        preferences.setAuthentication(RESTinterrogations.login(preferences.getLogin()));
        Screens.downloadPublicProjects(RuntimeEnvironment.getApplication());
        int before = Screens.cloud().ratings("K1", "P2");

        LocalProjectActivity activity = Robolectric.buildActivity(LocalProjectActivity.class).setup().get();
        Screens.idle();
        GridView grid = (GridView) activity.findViewById(R.id.projectListGrid);
        // The like on row 0, "Bright living room", is expected to raise the count kept for K1/P2.
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Bright living room", Screens.texts(row).get(0));
        View like = row.findViewById(R.id.local_list_like);
        assertEquals(View.VISIBLE, like.getVisibility());
        like.performClick();
        Screens.idle();

        assertEquals("Thanks for your like!", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, Screens.cloud().ratings("K1", "P2"));

        // A stale token whose stored login is refused too: the like ends with no message.
        ShadowToast.reset();
        preferences.setLogin("demo", "changed");
        preferences.setAuthentication("stale-token");
        like.performClick();
        Screens.idle();
        assertEquals(0, ShadowToast.shownToastCount());
        // The count is unchanged at before + 1, so the refused like adds nothing.
        assertEquals(before + 1, Screens.cloud().ratings("K1", "P2"));
    }
}
