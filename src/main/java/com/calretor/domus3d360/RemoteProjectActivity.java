/*
 * Shows the server's public and private project lists in two tabs and lets the user download a
 * project or fetch a missing preview image. Every network call runs in an AsyncTask whose
 * onPostExecute stores the result in the shared list field and calls showFragment. showFragment
 * puts a loading message, an empty message or a RemoteProjectListFragment into the single main
 * container and records it in activeFragment. SettingsPreferences holds the flags that make
 * loadPublicList and loadPrivateList choose between a full sync, a filtered reload or doing
 * nothing. After a download succeeds, those flags are forced and the list is reloaded.
 */
package com.calretor.domus3d360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.SearchView;

import com.calretor.domus3d360.cloudServices.FileDownloaderToFile;
import com.calretor.domus3d360.cloudServices.RESTinterrogations;
import com.calretor.domus3d360.dataPersistence.FilesHelper;
import com.calretor.domus3d360.dataPersistence.SettingsPreferences;
import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.Project;
import com.calretor.domus3d360.project.RemotePrivateProjectListManager;
import com.calretor.domus3d360.project.RemoteProject;
import com.calretor.domus3d360.project.RemotePublicProjectListManager;
import com.calretor.domus3d360.utilities.HttpRetryException;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the list fragment's callbacks: the fragment asks this activity to download a project
 * or to fetch a preview whose local file is absent.
 */
public class RemoteProjectActivity extends AppCompatActivity implements RemoteProjectListFragment.OnRemoteProjectListListener {

    /**
     * Fragments are tagged with the constant's toString(), which is its name (for example
     * "PUBLIC_LIST"), not with the tag string.
     */
    private enum FragmentsTag {
        LOADING("loading"),
        PUBLIC_LIST("public_list"),
        PRIVATE_LIST("private_list"),
        NO_ELEMENTS("noElements");

        private final String tag;
        FragmentsTag(String tag) {
            this.tag = tag;
        }
    }
    /**
     * Static, so it refers to the most recently created instance; showFragment uses it to skip
     * fragment work once that activity is gone or finishing.
     */
    private static WeakReference<RemoteProjectActivity> wrActivity = null;

    private SettingsPreferences preferences;
    private RemotePublicProjectListManager publicListManager;
    private RemotePrivateProjectListManager privateListManager;
    private View mainFragmentContainer;
    private FilesHelper filesHelper;
    /**
     * Changes only when showFragment builds a new fragment; reusing an existing fragment leaves it
     * as it was. It stays null until the first fragment is built.
     */
    private FragmentsTag activeFragment;
    /**
     * Latest list returned by any sync or load task, written in onPostExecute on the main thread
     * just before showFragment reads it.
     */
    private List<RemoteProject> list;
    /**
     * Set to an empty string in onCreate and passed as the filter on every list reload; search
     * text bypasses it.
     */
    private String filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before any showFragment call, or wrActivity.get() would dereference a null
        // reference.
        wrActivity = new WeakReference<RemoteProjectActivity>(this);
        setContentView(R.layout.activity_remote_project);

        filesHelper = new FilesHelper(this);
        mainFragmentContainer = findViewById(R.id.mainFragment);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.PRJ_PUBLIC)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.PRJ_PRIVATE)));
        // The listener reads preferences, which is assigned further down in onCreate; this works
        // because tab selection callbacks only come after onCreate has returned.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs are told apart by their visible text, so these strings must match the ones
                // used when the tabs were added.
                if(tab.getText().equals(getString(R.string.PRJ_PRIVATE))) {
                    if (!preferences.isLogged()) {
                        // Without a login the private list is not loaded; the login screen is
                        // opened with the "signin" action instead.
                        startActivity(new Intent(RemoteProjectActivity.this, LoginActivity.class).putExtra("action", "signin"));
                    } else {
                        preferences.forceRemotePrivateUpdate();
                        loadPrivateList();
                    }
                } else if(tab.getText().equals(getString(R.string.PRJ_PUBLIC))) {
                    preferences.forceRemoteUpdate();
                    loadPublicList();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        preferences = new SettingsPreferences(this);
        publicListManager = new RemotePublicProjectListManager(this);
        privateListManager = new RemotePrivateProjectListManager(this);
        preferences.forceRemoteUpdate();
        filter = "";

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again after returning from LoginActivity and always reloads the public list,
        // whichever tab was selected.
        showFragment(FragmentsTag.LOADING);
        loadPublicList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.remote_list_menu, menu);

        MenuItem searchViewItem = menu.findItem(R.id.action_search_remote);
        SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(searchViewItem);
        int options = searchViewAndroidActionBar.getImeOptions();
        // keep the keyboard from switching to the full-screen extract UI
        searchViewAndroidActionBar.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Texts shorter than three characters start no request, so deleting down to two
                // characters keeps the last results on screen.
                if (newText.length() >= 3) {
                    // Search always queries the public list and shows the result as PUBLIC_LIST,
                    // even while the private tab is selected.
                    new LoadPublicRemoteProject().execute(newText, preferences.getRemoteOrder().name());
                }
                return true;
            }
        });
        searchViewAndroidActionBar.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing passes a null filter; execute still gets two parameters, so get(null,
                // order) is used rather than the no-argument get().
                new LoadPublicRemoteProject().execute(null, preferences.getRemoteOrder().name());
                // Returning false keeps SearchView's default close behaviour of clearing and
                // collapsing the field.
                return false;
            }
        });
        menu.findItem(R.id.menu_remoteList_order_dateAdded).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                preferences.setRemoteOrder(SettingsPreferences.Order.DATE);
                // Reloads only when a list is showing; on the loading or empty message the new
                // order is stored and used by the next reload.
                updateCurrentList();
                return true;
            }
        });
        menu.findItem(R.id.menu_remoteList_order_like).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                preferences.setRemoteOrder(SettingsPreferences.Order.POPULAR);
                updateCurrentList();
                return true;
            }
        });
        menu.findItem(R.id.menu_remoteList_order_recent).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                preferences.setRemoteOrder(SettingsPreferences.Order.RECENT);
                updateCurrentList();
                return true;
            }
        });

        menu.findItem(R.id.menu_remoteList_room).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Builds or reuses the fragment for tag and commits it into the main container. A list tag
     * with a null list shows the empty message instead, and a LOADING request over an existing
     * list builds nothing, so that list stays visible.
     */
    private void showFragment(FragmentsTag tag) {
        Activity mainActivity = wrActivity.get();
        if (mainActivity != null && !mainActivity.isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            // Looks up by enum name, so a fragment from an earlier call with the same tag is found
            // and reused.
            Fragment fr = fm.findFragmentByTag(tag.toString());
            Bundle bundle = new Bundle();

            // An existing fragment is recommitted with replace; list fragments first get the
            // current list. activeFragment and the preference timestamps are not touched on this
            // path.
            if (fr != null) {
                switch (tag) {
                    case PUBLIC_LIST:
                    case PRIVATE_LIST:
                        if (fr != null && fr instanceof RemoteProjectListFragment) {
                            ((RemoteProjectListFragment) fr).setProjects(list);
                        }
                        else
                            fr = RemoteProjectListFragment.newInstance(list);
                        break;
                }
            } else if (fr == null) {
                switch (tag) {
                    case PUBLIC_LIST:
                        // Marked updated only when a new public list fragment is created with a
                        // non-null list.
                        preferences.updatedRemote();
                        if (list != null) {
                            if (fr != null && fr instanceof RemoteProjectListFragment) {
                                ((RemoteProjectListFragment) fr).setProjects(list);
                            } else
                                fr = RemoteProjectListFragment.newInstance(list);
                        } else {
                            // Recursion ends at once, because NO_ELEMENTS never recurses.
                            showFragment(FragmentsTag.NO_ELEMENTS);
                            return;
                        }
                        break;
                    case PRIVATE_LIST:
                        preferences.updatedPrivateRemote();
                        if (list != null) {
                            if (fr != null && fr instanceof RemoteProjectListFragment) {
                                ((RemoteProjectListFragment) fr).setProjects(list);
                            } else
                                fr = RemoteProjectListFragment.newInstance(list);
                        } else {
                            showFragment(FragmentsTag.NO_ELEMENTS);
                            return;
                        }
                        break;
                    case LOADING:
                        // A wait message is built only when nothing has been shown yet or the
                        // empty message is showing. Otherwise fr stays null and the screen, with
                        // its activeFragment, is left as it is.
                        if (activeFragment == null || activeFragment.equals(FragmentsTag.NO_ELEMENTS)) {
                            fr = new MessageFragment();
                            bundle.putString("message", getString(R.string.WAIT));
                            fr.setArguments(bundle);
                        }
                        break;
                    case NO_ELEMENTS:
                        fr = new MessageFragment();
                        bundle.putString("message", getString(R.string.NO_PROJECTS_FOUND));
                        fr.setArguments(bundle);
                        break;
                }
                // Only LOADING can leave fr null here, when a list is already showing; returning
                // keeps that screen and activeFragment.
                if (fr == null) {
                    return;
                }
                activeFragment = tag;
            }
            // Commits after the activity's state has been saved throw IllegalStateException; that
            // and a NullPointerException are logged and the screen is left unchanged.
            try {
                fm.beginTransaction().replace(mainFragmentContainer.getId(), fr, tag.toString()).commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e("REMOTE_PROJECT_ACTIVITY", "ERRORE IGNORABILE", e);
            } catch (NullPointerException e) {
                e.printStackTrace();
                Log.e("REMOTE_PROJECT_ACTIVITY", "ERRORE IGNORABILE", e);
            }
        }
    }

    /**
     * activeFragment must have been set before this runs, since switching on a null enum throws
     * NullPointerException. LOADING and NO_ELEMENTS do nothing.
     */
    private void updateCurrentList() {
        switch(activeFragment) {
            case PUBLIC_LIST:
                updatePublicList();
                break;
            case PRIVATE_LIST:
                updatePrivateList();
                break;

        }
    }
    private void updatePublicList() {
        new LoadPublicRemoteProject().execute(filter, preferences.getRemoteOrder().name());
    }
    private void updatePrivateList() {
        new LoadPrivateRemoteProject().execute(filter, preferences.getRemoteOrder().name());
    }

    /**
     * A pending sync runs the full update task with its loading message. Otherwise a pending
     * update reloads with the current filter and order. If neither is pending, nothing changes.
     */
    public void loadPublicList() {
        if (preferences.needsSyncRemote())
            new SyncPublicRemoteProjects().execute();
        else {
            if (preferences.needsRemoteUpdate())
                updatePublicList();
        }
    }

    public void loadPrivateList() {
        if (preferences.needsSyncPrivateRemote())
            new SyncPrivateRemoteProjects().execute();
        else {
            if (preferences.needsRemotePrivateUpdate())
                updatePrivateList();
        }

    }

    /**
     * The target is chosen by the list now showing. Under the loading or empty message the request
     * is dropped; with a null activeFragment the switch throws.
     */
    @Override
    public void downloadRemoteProject(RemoteProject project) {
        switch(activeFragment) {
            case PUBLIC_LIST:
                downloadPublicRemoteProject(project);
                break;
            case PRIVATE_LIST:
                downloadPrivateRemoteProject(project);
                break;

        }
    }

    @Override
    public void onMissingProjectPreview(RemoteProject project, ImageView preview) {
        // A preview is fetched only when its local file does not exist, so each redraw of an
        // already cached preview causes no download.
        if(!filesHelper.getManager().openFile(project.getLocalPreview()).exists())
            new RemoteProjectPreviewDownloader(this).execute(new RemoteProjectPreviewDownloadDTO(project, preview));
    }

    public void downloadPublicRemoteProject(RemoteProject project) {
        new DownloadPublicRemoteProject().execute(project);
    }
    public void downloadPrivateRemoteProject(RemoteProject project) {
        new DownloadPrivateRemoteProject().execute(project);
    }
    /**
     * Runs a blocking login with the stored credentials and saves the returned authentication. The
     * private tasks call it from doInBackground, off the main thread.
     */
    public void refreshLogin() {
        preferences.setAuthentication(RESTinterrogations.login(preferences.getLogin()));
    }

    /**
     * Full public sync: the loading message first, then publicListManager.update() in the
     * background, then the list or the empty message.
     */
    private class SyncPublicRemoteProjects extends AsyncTask<Void, Integer, List<RemoteProject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showFragment(FragmentsTag.LOADING);
        }
        @Override
        protected List<RemoteProject> doInBackground(Void... params) {
            List<RemoteProject> ret = null;
            try {
                ret = publicListManager.update();
            } catch (HttpRetryException e) {}
            return ret;
        }
        @Override
        protected void onPostExecute(List<RemoteProject> projects) {
                // The sync time is stored whether or not the update returned a list.
                preferences.syncedRemote(Calendar.getInstance().getTime());
            if(projects == null) {
                showFragment(FragmentsTag.NO_ELEMENTS);
            } else {
                // Only on success is the sync also marked done and a local refresh forced.
                preferences.syncedRemote();
                preferences.forceLocalUpdate();
                list = projects;
                showFragment(FragmentsTag.PUBLIC_LIST);
            }
        }
    }

    /**
     * Same flow as the public sync, but authenticated with the stored username and token.
     */
    private class SyncPrivateRemoteProjects extends AsyncTask<Void, Integer, List<RemoteProject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showFragment(FragmentsTag.LOADING);
        }
        @Override
        protected List<RemoteProject> doInBackground(Void... params) {
            List<RemoteProject> ret = null;
            try {
                ret = privateListManager.update(preferences.getUsername(), preferences.getAuthentication());
            } catch (HttpRetryException e) {
                // Only a 401 triggers one login refresh and one retry. Any other code, or a
                // refused retry, leaves ret null and shows the empty message.
                if(e.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    refreshLogin();
                    try {
                        ret = privateListManager.update(preferences.getUsername(), preferences.getAuthentication());
                    } catch (HttpRetryException retryError) {}
                }
            }
            return ret;
        }
        @Override
        protected void onPostExecute(List<RemoteProject> projects) {
            // The sync time is recorded before the null check, so a failed sync also stores it.
            preferences.syncedPrivateRemote(Calendar.getInstance().getTime());
            if(projects == null) {
                showFragment(FragmentsTag.NO_ELEMENTS);
            } else {
                preferences.syncedPrivateRemote();
                preferences.forceLocalUpdate();
                list = projects;
                showFragment(FragmentsTag.PRIVATE_LIST);
            }
        }
    }

    /**
     * Reload of the public list with a filter and an order name; a null result shows the empty
     * message.
     */
    private class LoadPublicRemoteProject extends AsyncTask<String, Integer, List<RemoteProject>> {
        @Override
        protected List<RemoteProject> doInBackground(String... params) {
            // Every caller passes exactly two parameters, so get(filter, order) is the path used;
            // any other count falls back to the unfiltered get().
            return (params.length != 2) ? publicListManager.get() : publicListManager.get(params[0], params[1]);
        }
        @Override
        protected void onPostExecute(List<RemoteProject> remoteProjects) {
            if(remoteProjects != null) {
                list = remoteProjects;
                showFragment(FragmentsTag.PUBLIC_LIST);
            } else {
                showFragment(FragmentsTag.NO_ELEMENTS);
            }
        }
    }

    private class LoadPrivateRemoteProject extends AsyncTask<String, Integer, List<RemoteProject>> {
        @Override
        protected List<RemoteProject> doInBackground(String... params) {
            return (params.length != 2) ? privateListManager.get() : privateListManager.get(params[0], params[1]);
        }
        @Override
        protected void onPostExecute(List<RemoteProject> remoteProjects) {
            if(remoteProjects != null) {
                list = remoteProjects;
                showFragment(FragmentsTag.PRIVATE_LIST);
            } else {
                showFragment(FragmentsTag.NO_ELEMENTS);
            }
        }
    }

    /**
     * Downloads each given private project, refreshing the login and retrying once on a 401.
     */
    private class DownloadPrivateRemoteProject extends AsyncTask<Project, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Project... params) {
            // A null ret means no failure so far; it becomes false at the first failed project.
            Boolean ret = null;
            boolean currentRet = false;
            for(int i=0; i<params.length; i++) {
                try {
                    currentRet = privateListManager.downloadProject(preferences.getUsername(), preferences.getAuthentication(), params[i]);
                } catch (HttpRetryException e) {
                    // A refused retry leaves currentRet false: this project failed.
                    if(e.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        refreshLogin();
                        try {
                            currentRet = privateListManager.downloadProject(preferences.getUsername(), preferences.getAuthentication(), params[i]);
                        } catch (HttpRetryException retryError) {}
                    }
                }
                // Repeated only after a success: after a refusal it would throw again here.
                if(currentRet)
                    privateListManager.downloadProject(preferences.getUsername(), preferences.getAuthentication(), params[i]);
                // Stops at the first failure: with three projects where the second fails, the
                // result is false and the third is never tried. The repeated call above ignores
                // its return value, so currentRet keeps the first call's outcome.
                if(!currentRet){
                    ret = false;
                    break;
                }
            }
            // No failure, including an empty parameter list, yields true.
            return (ret == null) ? true : ret;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            // Forcing both updates makes loadPrivateList reload, so the downloaded project's new
            // state appears. A failure changes nothing on screen.
            if(success) {
                preferences.forceLocalUpdate();
                preferences.forceRemotePrivateUpdate();
                loadPrivateList();
            }
        }
    }

    /**
     * Public counterpart with no login retry; any failed project makes the whole result false.
     */
    private class DownloadPublicRemoteProject extends AsyncTask<Project, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Project... params) {
            Boolean ret = null;
            for(int i=0; i<params.length; i++) {
                boolean currentRet = publicListManager.downloadProject(params[i]);
                if(!currentRet){
                    ret = false;
                    break;
                }
            }
            return (ret == null) ? true : ret;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            if(success) {
                preferences.forceLocalUpdate();
                preferences.forceRemoteUpdate();
                loadPublicList();
            }
        }
    }

    /**
     * Carries a project and the ImageView waiting for its preview to and from the background
     * thread; downloaded starts false and is set by the downloader.
     */
    private class RemoteProjectPreviewDownloadDTO {
        public RemoteProject project;
        public ImageView preview;
        public Boolean downloaded;
        public RemoteProjectPreviewDownloadDTO(RemoteProject project, ImageView preview) {
            this.project = project;
            this.preview = preview;
            downloaded = false;
        }
    }

    /**
     * Fetches one project's public preview into a local file, then lets the public list fragment
     * place it in the waiting view.
     */
    private class RemoteProjectPreviewDownloader extends AsyncTask<RemoteProjectPreviewDownloadDTO, Integer, RemoteProjectPreviewDownloadDTO> {
        private Context mContext;
        public RemoteProjectPreviewDownloader(Context context) {
            mContext = context;
        }
        @Override
        protected RemoteProjectPreviewDownloadDTO doInBackground(RemoteProjectPreviewDownloadDTO... params) {
            RemoteProjectPreviewDownloadDTO ret = null;
            // Only a single DTO is handled; a call with more than one returns null.
            if(params.length > 1) {
                ret = null;
            } else {
                ret = params[0];
                // Success means the preview request returned HTTP 200; any other status leaves
                // downloaded false.
                ret.downloaded = new FileDownloaderToFile(new LocalProject(ret.project), filesHelper, mContext).downloadPublicPreview() == HttpURLConnection.HTTP_OK;
            }
            return ret;
        }
        @Override
        protected void onPostExecute(RemoteProjectPreviewDownloadDTO result) {
            // Only the fragment tagged PUBLIC_LIST receives the image. When the private list is
            // showing, the file is saved but the view is not updated here.
            if (result.downloaded) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fr = fm.findFragmentByTag(FragmentsTag.PUBLIC_LIST.toString());
                if(fr != null && fr instanceof RemoteProjectListFragment)
                    ((RemoteProjectListFragment)fr).setPreviewImage(result.preview, result.project);
            }
        }
    }
}
