/*
 * Holds a single FilesManager, an ExternalStorageManager created from the given context, and
 * returns that same instance on every getManager call.
 */
package com.calretor.domus3d360.dataPersistence;

import android.content.Context;

import com.calretor.domus3d360.dataPersistence.fileSystem.ExternalStorageManager;
import com.calretor.domus3d360.dataPersistence.fileSystem.FilesManager;

public class FilesHelper {
    private FilesManager filesManager = null;

    public FilesHelper(Context context) {
        filesManager = new ExternalStorageManager(context);
    }

    public FilesManager getManager() {
        return this.filesManager;
    }
}
