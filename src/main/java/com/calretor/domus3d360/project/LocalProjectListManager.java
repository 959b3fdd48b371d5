/*
 * Serves downloaded projects from the local database through the inherited query object. Removing
 * a project deletes both its database record and its folder on storage.
 */
package com.calretor.domus3d360.project;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class LocalProjectListManager extends ProjectListManager<LocalProject> {

    public LocalProjectListManager(Context context) {
        super(context);
    }

    @Override
    public List<LocalProject> get() {
        return getQueries().getLocalProjects();
    }

    @Override
    public List<LocalProject> get(String filter, String orderBy) {
        return getQueries().getLocalProjects(filter, orderBy);
    }

    /**
     * Any exception from the lookup is caught and logged, and null is returned in its place.
     */
    @Override
    public LocalProject getOneById(String projectId) {
        LocalProject project = null;
        try {
            project = getQueries().getOneLocalProjectById(projectId);
        } catch (Exception e) {
            Log.e("LOCAL_LIST_MANAGER", "Can't read project " + projectId, e);
        }

        return project;
    }

    /**
     * The database row is deleted before the folder tree at the project's folder path. The method
     * returns true without checking either step.
     */
    public boolean removeProject( LocalProject project ) {
        getQueries().deleteLocalProject(project);
        getFilesManager().deleteRecursive( getFilesManager().openFile( project.getFolder().getPath() ).getPath() );

        return true;
    }

}
