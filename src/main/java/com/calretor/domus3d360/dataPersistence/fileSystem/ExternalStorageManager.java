/*
 * Supplies the app-specific folder on external storage as the root for AbstractFilesManager, and
 * answers its readable and writable checks from the current media state. Each check reads the
 * state again through getExternalStorageState. That method maps mounted to WRITEABLE, mounted
 * read-only to READ_ONLY and every other state to NOT_AVAILABLE.
 */
package com.calretor.domus3d360.dataPersistence.fileSystem;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ExternalStorageManager extends AbstractFilesManager implements FilesManager {

    private final Context context;

    public enum StorageState {
        NOT_AVAILABLE,
        WRITEABLE,
        READ_ONLY
    }

    public ExternalStorageManager(Context context) {
        this.context = context;
    }

    public StorageState getExternalStorageState() {
        StorageState state = StorageState.NOT_AVAILABLE;
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            state = StorageState.WRITEABLE;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            state = StorageState.READ_ONLY;
        }

        return state;
    }

    @Override
    public boolean isStorageWritable() {
        return getExternalStorageState() == StorageState.WRITEABLE;
    }

    @Override
    public boolean isStorageReadable() {
        return getExternalStorageState() != StorageState.NOT_AVAILABLE;
    }

    @Override
    public File getFolder() {
       // getExternalFilesDir(null) gives the app's top-level external files folder, and it can be
       // null when external storage is not available.
       return context.getExternalFilesDir(null);
    }
}
