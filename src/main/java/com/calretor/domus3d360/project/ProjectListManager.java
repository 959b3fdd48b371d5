/*
 * Base for project list managers. It builds a database query object and a files helper from the
 * context once, at construction, and exposes them to subclasses. Subclasses supply the full
 * listing, a filtered and ordered listing, and a lookup by id.
 */
package com.calretor.domus3d360.project;

import android.content.Context;

import com.calretor.domus3d360.dataPersistence.FilesHelper;
import com.calretor.domus3d360.dataPersistence.fileSystem.FilesManager;
import com.calretor.domus3d360.dataPersistence.sqlite.DBHelper;
import com.calretor.domus3d360.dataPersistence.sqlite.structure.Queries;

import java.util.List;

public abstract class ProjectListManager<P extends Project> {

    private Queries queries;
    private FilesHelper filesHelper;

    public ProjectListManager(Context context) {
        // Each manager creates its own DBHelper and keeps only the query object taken from it.
        queries = new DBHelper( context ).getQueries();
        filesHelper = new FilesHelper( context );
    }

    protected Queries getQueries() {
        return queries;
    }

    protected FilesManager getFilesManager() {
        return filesHelper.getManager();
    }

    public abstract List<P> get();
    public abstract List<P> get(String filter, String orderBy);
    public abstract P getOneById( String projectId );

}
