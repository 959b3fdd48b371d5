/*
 * Checks the first start of the local project list with nothing downloaded. There is an action
 * bar, the main fragment shows only a "No projects found" text, and each of the two download menu
 * items starts its own screen.
 */
package com.calretor.domus3d360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.view.menu.MenuBuilder;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalProjectActivityStartTest {

    @Test
    public void startShowsNoProjectsMessageAndMenuOpensCloudAndToken() {
        Screens.device();
        LocalProjectActivity activity = Robolectric.buildActivity(LocalProjectActivity.class).setup().get();
        Screens.idle();

        assertNotNull(activity.getSupportActionBar());
        // The main fragment's view is itself the TextView: in the empty state the fragment shows a
        // bare message instead of a grid.
        TextView message = (TextView) activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment).getView();
        assertEquals("No projects found", message.getText().toString());

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivity takes started intents in order, so each check sees the intent
        // from the item just tapped.
        menu.performIdentifierAction(R.id.menu_localList_downloadPublic, 0);
        assertEquals(RemoteProjectActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.menu_localList_downloadToken, 0);
        assertEquals(TokenActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
