package com.calretor.domus3d360.project;

import android.content.Context;

import com.calretor.domus3d360.cloudServices.FileDownloaderToFile;
import com.calretor.domus3d360.cloudServices.RESTinterrogations;
import com.calretor.domus3d360.dataPersistence.FilesHelper;
import com.calretor.domus3d360.dataPersistence.sqlite.DBHelper;

/**
 * Downloads a project shared through a token and stores it among the local projects.
 */
public class TokenProjectManager {

    private Context context;
    private FilesHelper filesHelper;

    public TokenProjectManager(Context context) {
        this.context = context;
        filesHelper = new FilesHelper( context );
    }

    /**
     * False when storage is not writable or the server knows no project for the token.
     */
    public boolean download( String token ) {
        if ( !filesHelper.getManager().isStorageWritable() ) {
            return false;
        }

        LocalProject project = RESTinterrogations.downloadTokenProject( token );
        if ( project == null ) {
            return false;
        }
        new DBHelper( context ).getQueries().putTokenProject( project );
        new FileDownloaderToFile( project, filesHelper, context ).download( token );
        return true;
    }
}
