/*
 * Robolectric tests of the cloud account flow against the stub cloud: signing in and out from the
 * settings drawer, the private tab's sign-in prompt and its listing, and a stored login that the
 * cloud refuses. Each test drives real activities with clicks, calls Screens.idle between steps,
 * and checks toasts, preferences, the grid adapter and files under external storage.
 */
package com.calretor.domus3d360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.calretor.domus3d360.dataPersistence.Preferences;
import com.calretor.domus3d360.project.LocalProjectListManager;
import com.calretor.domus3d360.project.RemoteProject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    @Before
    public void device() {
        // Runs before every test, in this order, so each test starts from the same setup.
        Screens.cloud();
        Screens.device();
    }

    /**
     * Builds a fresh login activity from the given intent, fills both fields and clicks the
     * button; the returned activity lets the caller check whether it finished.
     */
    private LoginActivity signIn(Intent intent, String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        Screens.idle();
        return login;
    }

    @Test
    public void signInFromSettingsDrawerStoresTokenAndSignOutClearsIt() {
        LocalProjectActivity activity = Robolectric.buildActivity(LocalProjectActivity.class).setup().get();
        Screens.idle();
        Screens.openSettings(activity);
        TextView login = (TextView) activity.findViewById(R.id.settings_login);
        assertEquals("Sign in", login.getText().toString());
        login.performClick();
        // The settings entry starts the login screen for a result, and that intent is reused for
        // every attempt below.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("signin", signIn.getStringExtra("action"));

        signIn(signIn, "demo", "wrong");
        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        // Empty credentials fail just as wrong ones do, and neither leaves the user logged in.
        signIn(signIn, "", "");
        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        Preferences preferences = new Preferences(activity);
        assertFalse(preferences.isLogged());

        LoginActivity done = signIn(signIn, "demo", "secret");
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());
        assertTrue(done.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        assertTrue(preferences.isAuthenticated());
        // A successful sign-in also flags the private list for syncing.
        assertTrue(preferences.needsSyncPrivateRemote());
        // Robolectric does not deliver the result by itself, so it is passed back by hand; only
        // then does the label turn to Sign out.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        assertEquals("Sign out", login.getText().toString());

        login.performClick();
        Intent signOut = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Signing out completes while the login activity is being set up, with no field input.
        Robolectric.buildActivity(LoginActivity.class, signOut).setup();
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.isLogged());
    }

    @Test
    public void privateTabAsksSignInThenListsOwnProjectsRetryingAStaleToken() {
        RemoteProjectActivity activity = Robolectric.buildActivity(RemoteProjectActivity.class).setup().get();
        Screens.idle();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        // With no stored login, selecting the private tab opens the login screen instead.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Preferences preferences = new Preferences(activity);
        preferences.setLogin("demo", "secret");
        // A stored login with an outdated token; the test expects this token to be replaced.
        preferences.setAuthentication("stale-token");
        // Switching away and back selects the private tab again, so it loads again.
        tabs.getTabAt(0).select();
        Screens.idle();
        tabs.getTabAt(1).select();
        Screens.idle();
        GridView grid = (GridView) activity.findViewById(R.id.projectListGrid);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Private villa", ((RemoteProject) grid.getAdapter().getItem(0)).getDescription());
        assertNotEquals("stale-token", preferences.getAuthentication());

        // Clicking a freshly built row view starts the download of that project.
        grid.getAdapter().getView(0, null, grid).performClick();
        Screens.idle();
        File storage = activity.getExternalFilesDir(null);
        assertTrue(new File(storage, "projects/K3/P4/att/brochure.pdf").isFile());
        assertTrue(new File(storage, "projects/K3/P4/preview.jpg").isFile());
        assertEquals("Private villa", new LocalProjectListManager(activity).getOneById("P4").getDescription());
    }

    @Test
    public void aStoredLoginTheCloudRefusesShowsNoPrivateProjectsAndDownloadsNothing() {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        // Stored before the activity is built, with a password the cloud refuses.
        preferences.setLogin("demo", "changed");
        preferences.setAuthentication("stale-token");
        RemoteProjectActivity activity = Robolectric.buildActivity(RemoteProjectActivity.class).setup().get();
        Screens.idle();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        Screens.idle();
        // The refused login leaves only the empty-list message in the main fragment.
        assertEquals(Arrays.asList("No projects found"), Screens.texts(activity.findViewById(R.id.mainFragment)));

        preferences.setLogin("demo", "secret");
        // The right password plus a forced sync loads the private list, so the grid has a row to
        // tap.
        preferences.forceRemotePrivateSync();
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        Screens.idle();
        // The login is made invalid again after the list has loaded, so the tap's download is
        // expected to fail and leave no files.
        preferences.setLogin("demo", "changed");
        preferences.setAuthentication("stale-token");
        GridView grid = (GridView) activity.findViewById(R.id.projectListGrid);
        grid.getAdapter().getView(0, null, grid).performClick();
        Screens.idle();
        assertFalse(new File(activity.getExternalFilesDir(null), "projects/K3/P4/att/brochure.pdf").exists());
    }
}
