package com.calretor.domus3d360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.view.menu.MenuBuilder;
import android.widget.GridView;
import android.widget.SearchView;

import com.calretor.domus3d360.project.RemoteProject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudListTest {

    private RemoteProjectActivity activity;

    @Before
    public void openCloudList() {
        Screens.cloud();
        Screens.device();
        activity = Robolectric.buildActivity(RemoteProjectActivity.class).setup().get();
        Screens.idle();
    }

    private List<String> shown() {
        GridView grid = (GridView) activity.findViewById(R.id.projectListGrid);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((RemoteProject) grid.getAdapter().getItem(i)).getDescription());
        }
        return names;
    }

    @Test
    public void publicTabSyncsRowsOrdersAndSearches() {
        assertEquals(3, shown().size());
        File storage = activity.getExternalFilesDir(null);
        assertTrue(new File(storage, "projects/K1/P1/preview.jpg").isFile());
        GridView grid = (GridView) activity.findViewById(R.id.projectListGrid);
        List<String> row = Screens.texts(grid.getAdapter().getView(0, null, grid));
        assertTrue(row.toString(), row.containsAll(Arrays.asList("by Example Tiles", "5", "2")));

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.menu_remoteList_order_dateAdded, 0);
        Screens.idle();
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
        search.setIconified(true);
        Screens.idle();
        assertEquals(3, shown().size());
    }
}
