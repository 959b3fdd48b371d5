/*
 * The get methods read public project rows through the base class's queries. update fetches the
 * cloud list, stores each row that is not already held locally and then returns the database list.
 * downloadProject fetches one project's data, stores it as a local project and starts its file
 * download. Both of these writing methods first check that storage is writable.
 */
package com.calretor.domus3d360.project;

import android.content.Context;
import android.util.Log;

import com.calretor.domus3d360.cloudServices.FileDownloaderToFile;
import com.calretor.domus3d360.cloudServices.RESTinterrogations;
import com.calretor.domus3d360.dataPersistence.FilesHelper;

import java.util.List;

/**
 * Lists remote public projects from the database and syncs them with the cloud list.
 */
public class RemotePublicProjectListManager extends ProjectListManager<RemoteProject> {

    private Context context;
    private FilesHelper filesHelper;

    public RemotePublicProjectListManager(Context context) {
        super(context);
        this.context = context;
        filesHelper = new FilesHelper( context );
    }

    @Override
    public List<RemoteProject> get() {
        return getQueries().getRemotePublicProjects();
    }

    @Override
    public List<RemoteProject> get(String filter, String orderBy) {
        return getQueries().getRemotePublicProjects(filter, orderBy);
    }

    @Override
    public RemoteProject getOneById(String projectId) {
        return getQueries().getOneRemoteProjectById(projectId);
    }

    /**
     * Update list of public projects.
     *  - Store new projects
     *  - Download preview image
     */
    public List<RemoteProject> update() {
        if (!filesHelper.getManager().isStorageWritable()) {
            Log.e("REMOTE_LIST_MANAGER", "Can't write in storage");
            // Returns null rather than an empty list, so callers must tell a storage failure apart
            // from an empty cloud list.
            return null;
        }

        List<LocalProject> downloadedProjects = getQueries().getLocalProjects();
        List<RemoteProject> remoteList = RESTinterrogations.downloadPublicProjectList();

        for ( RemoteProject remoteProject : remoteList ) {
            // contains relies on RemoteProject.equals, so a project already stored locally,
            // matched on keycode, project id and variant id, is skipped entirely: no row is
            // written and no preview is fetched.
            if ( downloadedProjects != null && downloadedProjects.contains( remoteProject ) ) {
                continue;
            }
            getQueries().putRemoteProject( remoteProject );
            // The preview is downloaded only when its file is missing, so existing previews are
            // reused across syncs.
            if ( !filesHelper.getManager().openFile( remoteProject.getLocalPreview() ).exists() ) {
                new FileDownloaderToFile( new LocalProject( remoteProject ), filesHelper, context ).downloadPublicPreview();
            }
        }

        return get();
    }

    /**
     * False if storage is not writable or the project data download returns null.
     */
    public boolean downloadProject( Project project ) {
        if ( !filesHelper.getManager().isStorageWritable() ) {
            Log.e("REMOTE_LIST_MANAGER", "Can't write in storage");
            return false;
        }

        LocalProject localProject = RESTinterrogations.downloadPublicProject( project );
        if (localProject == null) {
            return false;
        }
        getQueries().putLocalProject(localProject);
        new FileDownloaderToFile( localProject, filesHelper, context ).download();
        return true;
    }
}
