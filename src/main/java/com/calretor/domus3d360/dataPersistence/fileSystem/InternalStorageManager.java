/*
 * Uses the app's private internal files folder as the root for AbstractFilesManager; both storage
 * checks always return true, so the stream openers never throw for storage state.
 */
package com.calretor.domus3d360.dataPersistence.fileSystem;

import android.content.Context;

import java.io.File;

public class InternalStorageManager  extends AbstractFilesManager implements FilesManager {

    private final Context context;

    public InternalStorageManager(Context context) {
        this.context = context;
    }

    @Override
    public boolean isStorageWritable() {
        return true;
    }

    @Override
    public boolean isStorageReadable() {
        return true;
    }

    @Override
    public File getFolder() {
        return context.getFilesDir();
    }

}
