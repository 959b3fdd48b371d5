/*
 * Hosts the list of locally stored projects and, beside it or in place of it, the properties of
 * one selected project. A layout that contains the detailsFragment side bar is treated as a
 * tablet, where list and details show together; on a phone the details replace the list in
 * mainFragment. Lists load on a background LoadLocalProject task, but only while Preferences flags
 * a local update, so creation, deletion, token download and order changes force that flag and a
 * reload follows. The selected project id survives recreation through the saved state bundle and
 * is reopened on resume.
 */
package com.calretor.domus3d360;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.calretor.domus3d360.cloudServices.RESTinterrogations;
import com.calretor.domus3d360.dataPersistence.FilesHelper;
import com.calretor.domus3d360.dataPersistence.Preferences;
import com.calretor.domus3d360.dataPersistence.SettingsPreferences;
import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.LocalProjectListManager;
import com.calretor.domus3d360.utilities.HttpRetryException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;

public class LocalProjectActivity extends AppCompatActivity implements
        LocalProjectListFragment.OnLocalProjectListFragmentListener,
        ProjectPropertiesFragment.OnProjectPropertiesListener,
        SettingsFragment.OnGuiUpdateListener
{
    /**
     * Static weak reference to the latest created instance; showFragment checks it so a finishing
     * activity commits no fragment transactions, while the static field does not keep the activity
     * alive.
     */
    private static WeakReference<LocalProjectActivity> wrActivity = null;
    private Preferences preferences;
    private LocalProjectListManager listManager;
    private List<LocalProject> list;
    private SettingsFragment settingsFragment;
    private DrawerLayout mDrawerLayout;
    /**
     * Supplies the sort order whose enum name is passed to every list load.
     */
    private SettingsPreferences orderBypreferences;
    private static final String KEY_SELECTED_PROJECT_ID = "key_selected_project_id";
    /**
     * Id of the project shown in the phone detail view, null while the list is shown; tablet opens
     * clear it again, so only phone selections are saved and reopened.
     */
    private String projectId = null;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Request code for TokenActivity, matched again in onActivityResult.
     */
    private static final int KEY_TOKEN = 1;

    /**
     * Fragments are found by tag through toString(), which for these constants is the constant
     * name (for example "DETAIL"), not the tag field.
     */
    private enum FragmentTag
    {
        LOADING("loading"),
        LIST("list"),
        NO_ELEMENTS("noElements"),
        DETAIL("detail");

        private final String tag;

        FragmentTag(String tag)
        {
            this.tag = tag;
        }

    }

    /**
     * Activities launchActivity can start; REMOTE_PUBLIC opens RemoteProjectActivity.
     */
    private enum ActivityTag
    {
        REMOTE_PUBLIC("remote_list")
        ;

        private final String tag;

        ActivityTag(String tag)
        {
            this.tag = tag;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        wrActivity = new WeakReference<>(this);
        setContentView(R.layout.activity_local_project);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        preferences = new Preferences(this);
        orderBypreferences = new SettingsPreferences(this);
        listManager = new LocalProjectListManager(this);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            public void onDrawerClosed(View view)
            {
            }

            // A fresh SettingsFragment replaces the drawer content on every opening; a failed
            // commit is ignored and the drawer keeps what it showed.
            public void onDrawerOpened(View drawerView)
            {
                settingsFragment = new SettingsFragment();
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.drawer_left, settingsFragment).commit();
                } catch (Exception e) {}
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Marks the local list as stale so the loadList call in the first onResume actually starts
        // a load.
        preferences.forceLocalUpdate();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs before onResume, so the restored id is already set when onResume decides what to
        // show.
        projectId = savedInstanceState.getString(KEY_SELECTED_PROJECT_ID);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // A null id is not stored; after restore getString then yields null, which means the list
        // is shown.
        if(projectId != null)
            outState.putString(KEY_SELECTED_PROJECT_ID, projectId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Looks up the project for a remembered id; a null or empty id gives null without touching the
     * list manager.
     */
    private LocalProject getProjectFromResume(String projectId)
    {
        LocalProject localProject = null;
        if(projectId != null && !projectId.isEmpty())
        {
            localProject = listManager.getOneById(projectId);
        }
        return localProject;
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        LocalProject projectToOpen = getProjectFromResume(projectId);
        // Tablet: the list is always loaded and a remembered project opens in the side bar without
        // a back-stack entry. Phone: only one of the two is shown.
        if(getTabletSideBar() != null)
        {
            loadList();
            if(projectToOpen != null)
            {
                openLocalProject(projectToOpen, false);
            }
        }
        else
        {
            if(projectToOpen == null)
            {
                loadList();
            }
            else
            {
                openLocalProject(projectToOpen, false);
            }
            try
            {
                getTabletSideBar().setVisibility(View.GONE);
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.local_list_menu,menu);

        // get the search item, search view, and set up an IME option and listener for the search text
        MenuItem searchViewItem  = menu.findItem(R.id.action_search);
        // The search field is the action view of the search menu item; IME_FLAG_NO_EXTRACT_UI
        // keeps the keyboard from taking the full screen in landscape.
        SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(
                searchViewItem);
        int options = searchViewAndroidActionBar.getImeOptions();
        searchViewAndroidActionBar.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s) {return true;}

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Shorter texts start no search, so typing "ab" keeps the current list while "abc"
                // starts a filtered load in the current local order.
                if (newText.length() >= 3)
                {
                    new LoadLocalProject().execute(newText, orderBypreferences.getLocalOrder().name());
                }
                return true;
            }
        });
        searchViewAndroidActionBar.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Closing the search reloads with a null filter, so the whole list comes back in
                // the current order.
                new LoadLocalProject().execute(null, orderBypreferences.getLocalOrder().name() );
                return false;
            }
        });

        MenuItem downloadPublic = menu.findItem(R.id.menu_localList_downloadPublic);
        downloadPublic.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                launchActivity(ActivityTag.REMOTE_PUBLIC);
                return true;
            }
        });
        MenuItem downloadToken = menu.findItem(R.id.menu_localList_downloadToken);
        downloadToken.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // The local update is forced at once, so the onResume that follows TokenActivity's
                // return reloads the list through loadList.
                startActivityForResult(new Intent(LocalProjectActivity.this,TokenActivity.class), KEY_TOKEN);
                preferences.forceLocalUpdate();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When the token returns
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case KEY_TOKEN :
                // if the token is not valid
                if (resultCode != Activity.RESULT_OK) {Toast.makeText(this,getString(R.string.TOKEN_NOT_EXIST), Toast.LENGTH_SHORT).show();}
                break;
        }
    }

    @Override
    public void onDeleteClicked(final LocalProject project)
    {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.DELETE))
                .setMessage( getString(R.string.DELETE_PROJECTS))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Deletion runs in the background; the PROJECT_DELETED toast shows at once
                        // on confirm, and RemoveLocalProject shows a second toast only if deletion
                        // succeeds.
                        new RemoveLocalProject(getBaseContext()).execute(project);
                        Toast.makeText(LocalProjectActivity.this,getString(R.string.PROJECT_DELETED) ,Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onCloseClicked(LocalProject project)
    {
        // Clearing the id keeps onResume from reopening the closed project.
        projectId = null;
        if(isTablet())
        {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(FragmentTag.DETAIL.toString());
            if(fragment != null)
            {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        else { onBackPressed();}
    }

    @Override
    public void onRenameClicked(LocalProject project)
    {

    }

    @Override
    public void onContactDesignerClicked(LocalProject project)
    {

    }

    @Override
    public boolean canIOpenCardBoardViewer()
    {
        // True only when the layout has the tablet side bar, the same test as isTablet.
        RelativeLayout displaySideBar = getTabletSideBar();
        if(displaySideBar != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onLocalProjectInfoClick(LocalProject project)
    {
        // A tapped project gets a back-stack entry on phones, so Back returns to the list.
        openLocalProject(project, true);
    }

    private void openLocalProject(LocalProject project, boolean addToBackStack)
    {
        Log.d("progetto", project.getProject_id());
        projectId = project.getProject_id();
        FragmentManager fm = getSupportFragmentManager();

        ProjectPropertiesFragment fr = ProjectPropertiesFragment.get(project);
        if(isTablet())
        {
            // On a tablet the id is cleared right after being set, so a tablet never reopens a
            // project from saved state or on resume.
            projectId = null;
            getTabletSideBar().setVisibility(View.VISIBLE);
            fm.beginTransaction().replace(R.id.detailsFragment, fr, FragmentTag.DETAIL.toString()).commit();
        }
        else
        {
            // Opens from onResume or a finished load pass false, so restoring a project does not
            // stack a second entry.
            if(addToBackStack)
            {
                FragmentTransaction tr = fm.beginTransaction();
                tr.replace(R.id.mainFragment, fr, FragmentTag.DETAIL.toString());
                tr.addToBackStack(null);
                tr.commit();
            }
            else
            {
                fm.beginTransaction().replace(R.id.mainFragment, fr, FragmentTag.DETAIL.toString()).commit();
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
    * It manages Activity Drawer and menu buttons
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle gets the item first; if it does not handle it, the home button acts as
        // Back.
        if (mDrawerToggle.onOptionsItemSelected(item)) { return true;}

        switch (item.getItemId())
        {
            /**
             * If toolbar clicks "BACK"
             */
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back always drops the selection and removes any detail fragment before popping, so a
        // tablet side bar is emptied too.
        projectId = null;

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FragmentTag.DETAIL.toString());
        if(fragment != null)
        {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        // With no back-stack entry the default behaviour runs, which finishes the activity.
        if(fm.getBackStackEntryCount() > 0)
        {
            Log.i("MainActivity", "popping backstack");
            fm.popBackStack();
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        }
        else
        {
            Log.i("MainActivity", "nothing on backstack, calling super");
            super.onBackPressed();
        }
    }

    @Override
    public void onLocalProjectLikeClick(final LocalProject project)
    {
        // Rates each project on a background thread. On HTTP 401 it logs in again with the stored
        // login, stores the new authentication and retries once. That retry shows no toast, and
        // other response codes, or a refused retry, end without a message.
        new AsyncTask<LocalProject,Void,Void>()
        {
            @Override
            protected Void doInBackground(LocalProject... projects)
            {
                // execute passes a single project, but every element given is handled the same
                // way.
                for (int i = 0; i < projects.length; i++)
                {
                    try
                    {
                        RESTinterrogations.rateProject(preferences.getUsername(),
                                                                    preferences.getAuthentication(),
                                                                    projects[i]);
                        // Toasts must be shown from the UI thread
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(LocalProjectActivity.this, getString(R.string.RATED), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    catch (HttpRetryException e)
                    {
                        if (e.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                        {
                            // The new authentication is stored before the retry, which reads it
                            // back from preferences.
                            preferences.setAuthentication(RESTinterrogations.login(preferences.getLogin()));
                            try
                            {
                                RESTinterrogations.rateProject(preferences.getUsername(),
                                                                        preferences.getAuthentication(),
                                                                        projects[i]);
                            }
                            catch (HttpRetryException retryError) {}
                        }
                    }
                }
                return null;
            }
        }.execute(project);
    }

    @Override
    public void setOrder(SettingsPreferences.Order order)
    {
        // Called by SettingsFragment when the order changes; while a project is open the list is
        // not reloaded and the new order applies at the next load.
        LocalProject projectToOpen = getProjectFromResume(projectId);
        if(projectToOpen == null)
        {
            // loadList only starts a load when an update is flagged, so the flag is forced first.
            preferences.forceLocalUpdate();
            loadList();
        }
    }

    private void showFragment(FragmentTag tag)
    {
        Activity activity = wrActivity.get();
        if(activity != null && ! activity.isFinishing())
        {
            FragmentManager fm = getSupportFragmentManager();
            // An existing fragment under the tag is reused; only a missing one is created below.
            Fragment fr = fm.findFragmentByTag(tag.toString());
            Bundle bundle = new Bundle();
            if(fr == null)
            {
                switch(tag)
                {
                    case LOADING:
                        fr = new MessageFragment();
                        bundle.putString("message", getString(R.string.WAIT));
                        fr.setArguments(bundle);
                    break;
                    case NO_ELEMENTS:
                        fr = new MessageFragment();
                        bundle.putString("message", getString(R.string.NO_PROJECTS_FOUND));
                        fr.setArguments(bundle);
                    break;
                    case LIST:
                        // Creating a list fragment calls updatedLocal; with a null or empty list,
                        // checkListPresence opens RemoteProjectActivity and nothing is committed,
                        // so the loading message stays.
                        preferences.updatedLocal();
                        if(checkListPresence()) { fr = LocalProjectListFragment.newInstance(list);}
                    break;
                }
            }

            if(fr != null)
            {
                // A reused list fragment gets the new list only while preferences still report
                // that a local update is needed.
                if (tag == FragmentTag.LIST && preferences.needsLocalUpdate())
                {
                    if (fr instanceof LocalProjectListFragment)
                        ((LocalProjectListFragment) fr).setProjects(list);
                }
                try
                {
                    // commit throws IllegalStateException once the state has been saved; the
                    // exception is logged and the screen keeps its current fragment.
                    fm.beginTransaction().replace(R.id.mainFragment,fr,tag.toString()).commit();
                }
                catch(IllegalStateException e)
                {
                    e.printStackTrace();
                    Log.e("REMOTE_PROJECT_ACTIVITY","ERRORE IGNORABILE",e);
                }
            }
        }
    }




    private void launchActivity(ActivityTag tag)
    {
        Intent intent = null;
        switch (tag)
        {
            case REMOTE_PUBLIC:
                intent = new Intent(this, RemoteProjectActivity.class);

                break;
        }
        if(intent!=null) {startActivity(intent);}
    }


    public void loadList()
    {
        // Without a flagged local update nothing is loaded, so callers that change data force the
        // flag first.
        if (preferences.needsLocalUpdate())
        {
            new LoadLocalProject().execute(null, orderBypreferences.getLocalOrder().name());
        }
    }

    /**
     * Has a side effect: a null or empty list opens RemoteProjectActivity so projects can be
     * downloaded, and false is returned.
     */
    public boolean checkListPresence()
    {
        if(list!=null && !list.isEmpty()){return true;}
        else
        {
            launchActivity(ActivityTag.REMOTE_PUBLIC);
            return false;
        }
    }

    /**
    * Loads the local projects in the background, optionally filtered by a search text and ordered
    */
    private class LoadLocalProject extends AsyncTask<String, Integer, List<LocalProject>>
    {
        @Override
        protected void onPreExecute()
        {
            showFragment(FragmentTag.LOADING);
        }

        @Override
        protected List<LocalProject> doInBackground(String... params)
        {
            // Every caller here passes two values, the search text (null for no filter) and the
            // order name; any other count loads the unfiltered list.
            if(params.length!=2){ return  listManager.get() ;}
            else { return listManager.get(params[0], params[1]);}

        }

        @Override
        protected void onPostExecute(List<LocalProject> localProjects)
        {
            // A null result shows the no-projects message; an empty but non-null list goes on to
            // showFragment(LIST), which sends the user to remote projects instead.
            if(localProjects == null)
            {
                showFragment(FragmentTag.NO_ELEMENTS);
            }
            else
            {
                list = localProjects;
                LocalProject projectToOpen = getProjectFromResume(projectId);
                // Same tablet and phone choice as onResume, now using the freshly loaded list.
                if(getTabletSideBar() != null)
                {
                    showFragment(FragmentTag.LIST);
                    if(projectToOpen != null)
                    {
                        openLocalProject(projectToOpen, false);
                    }
                }
                else
                {
                    if(projectToOpen == null)
                    {
                        showFragment(FragmentTag.LIST);
                    }
                    else
                    {
                        openLocalProject(projectToOpen, false);
                    }
                }
            }
        }

    }

    /**
     * Null when the current layout has no detailsFragment, which is the whole tablet test.
     */
    private RelativeLayout getTabletSideBar()
    {
        return findViewById(R.id.detailsFragment);
    }

    private boolean isTablet()
    {
        RelativeLayout displaySideBar = getTabletSideBar();
        if(displaySideBar != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private class RemoveLocalProject extends AsyncTask<LocalProject,Void,Boolean>
    {
        private Context mContext;
        private FilesHelper filesHelper;

        public RemoveLocalProject(Context  context)
        {

            mContext = context;
            filesHelper = new FilesHelper(mContext);
        }

        /**
         * Deletes the children first, recursing into folders, then the folder itself. Only that
         * last delete decides the result: a missing path gives false, an unlistable one gives true
         * without being deleted, and failures inside subfolders are ignored.
         */
        private boolean deleteDirectory(File path)
        {
            if( path.exists() )
            {
                File[] files = path.listFiles();
                if (files == null) { return true;}
                for(int i=0; i<files.length; i++)
                {
                    if(files[i].isDirectory()) { deleteDirectory(files[i]);}
                    else { files[i].delete();}
                }
            }
            return( path.delete() );
        }

        @Override
        protected Boolean doInBackground(LocalProject... params)
        {
            File storageFolder = filesHelper.getManager().getFolder();
            for (int i = 0; i < params.length; i++)
            {
                File folder = params[i].getFolder();
                // The folder's absolute path is appended under the storage folder, so storage /s
                // and folder /p give /s/p.
                File dir = new File(storageFolder,folder.getAbsolutePath());
                boolean deleted = deleteDirectory(dir);
                // The deletion result is only logged; the task fails only when the list manager
                // refuses to remove a project, and then the remaining projects are skipped.
                Log.w("Delete Check", "File deleted: " + dir + " /myFile " + deleted);

                if(!listManager.removeProject(params[i])){ return false; }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // A false result leaves the screen unchanged and shows no message.
            if(success)
            {
                // Both local and remote lists are marked stale, so the loadList call below
                // actually reloads.
                preferences.forceLocalUpdate();
                preferences.forceRemoteUpdate();
                // On a phone Back closes the detail view, which also clears projectId.
                if(!isTablet()) { onBackPressed();}
                else
                {
                    projectId = null;
                    getTabletSideBar().setVisibility(View.GONE);
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentTag.DETAIL.toString());
                    if(fragment != null) { getSupportFragmentManager().beginTransaction().remove(fragment).commit();}

                }
                loadList();
                Toast.makeText(LocalProjectActivity.this, R.string.DELETED_PROJECTS, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
