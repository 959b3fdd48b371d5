/*
 * Contract for a storage root plus file access under it: availability checks, opening files and
 * streams by path relative to getFolder, image decoding and recursive deletion.
 */
package com.calretor.domus3d360.dataPersistence.fileSystem;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public interface FilesManager {
    boolean isStorageWritable();
    boolean isStorageReadable();
    File openFile(String filePath);
    FileInputStream openFileInput(String filePath) throws FileNotFoundException;
    FileOutputStream openFileOutput(String filePath) throws FileNotFoundException;
    String getAbsoluteFolderPath();
    Bitmap readImage(String filePath) throws FileNotFoundException;
    void deleteRecursive(String dirOrFile);
    File getFolder();
}
