/*
 * Manages the user's private remote projects. Listings come from the local database. update
 * fetches the remote list over REST, stores entries not already downloaded and fetches any missing
 * preview images. downloadProject retrieves a full project, stores it as local and starts
 * downloading its files. Both operations stop early when storage is not writable.
 */
package com.calretor.domus3d360.project;

import android.content.Context;
import android.util.Log;

import com.calretor.domus3d360.cloudServices.FileDownloaderToFile;
import com.calretor.domus3d360.cloudServices.RESTinterrogations;
import com.calretor.domus3d360.dataPersistence.FilesHelper;

import java.util.List;

public class RemotePrivateProjectListManager extends ProjectListManager<RemoteProject> {

    private Context context;
    /**
     * A separate FilesHelper from the base class's, used here for storage checks and handed to the
     * downloaders.
     */
    private FilesHelper filesHelper;

    public RemotePrivateProjectListManager(Context context) {
        super(context);
        this.context = context;
        filesHelper = new FilesHelper( context );
    }

    @Override
    public List<RemoteProject> get() {
        return getQueries().getRemotePrivateProjects();
    }

    @Override
    public List<RemoteProject> get(String filter, String orderBy) {
        return getQueries().getRemotePrivateProjects(filter, orderBy);
    }

    @Override
    public RemoteProject getOneById(String projectId) {
        // Always returns null; this manager offers no lookup by id.
        return null;
    }

    /**
     * Update list of private projects.
     *  - Store new projects
     *  - Download preview image
     */
    public List<RemoteProject> update( String username, String authentication ) {
        // 0. Check if storage is writable

        if (!filesHelper.getManager().isStorageWritable()) {
            Log.e("REMOTE_LIST_MANAGER", "Can't write in storage");
            return null;
        }

        // 1. Download list of project from RemotePrivateCloud
        List<LocalProject> downloadedProjects = getQueries().getLocalProjects();
        // The local list is read before the network call. A null remote list ends the update with
        // null and stores nothing.
        List<RemoteProject> remoteList = RESTinterrogations.downloadPrivateProjectList( username, authentication );

        if ( remoteList == null ) return null;

        // 2. Iterate over the new list of projects and store the ones not downloaded yet
        for ( RemoteProject remoteProject : remoteList ) {
            // A remote entry is skipped when the local list contains a LocalProject built from it,
            // as decided by that class's equals.
            if ( downloadedProjects != null && downloadedProjects.contains( new LocalProject(remoteProject) ) ) {
                continue;
            } else {
                getQueries().putRemotePrivateProject( remoteProject );
                // 3. Download preview image
                if ( !filesHelper.getManager().openFile( remoteProject.getLocalPreview() ).exists() ) {
                    // The preview is fetched only if its local file does not exist yet, so
                    // repeated updates do not download it again.
                    new FileDownloaderToFile( new LocalProject( remoteProject ), filesHelper, context ).downloadPrivatePreview(username, authentication);
                }
            }

        }

        // Returns the stored private list re-read from the database, which also includes entries
        // saved by earlier updates.
        return get();
    }

    public boolean downloadProject( String username, String authentication, Project project ) {
        if ( !filesHelper.getManager().isStorageWritable() ) {
            Log.e("REMOTE_LIST_MANAGER", "Can't write in storage");
            return false;
        }

        // A null result means nothing is stored and false is returned.
        LocalProject localProject = RESTinterrogations.downloadPrivateProject( username, authentication, project );
        if (localProject != null) {
            getQueries().putLocalProject(localProject);

            // download
            FileDownloaderToFile downloader = new FileDownloaderToFile( localProject, filesHelper, context);
            // True is returned once the record is stored and the download has been called; the
            // download's own outcome is not checked here.
            downloader.download( username, authentication );
            return true;
        } else {
            return false;
        }
    }
}
