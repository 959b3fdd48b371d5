/*
 * Resolves paths against a storage root that a subclass supplies through getFolder, and builds
 * file streams, image reads and recursive deletes on that root. openFile joins the relative path
 * to the root and creates missing parent directories, and both stream openers and readImage go
 * through it. The stream openers first check the subclass's readable or writable flag and throw
 * FileNotFoundException when it is false. A failure to open the stream itself is only printed, and
 * null is returned.
 */
package com.calretor.domus3d360.dataPersistence.fileSystem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AbstractFilesManager implements FilesManager{


    /**
     * A null or empty path gives null; otherwise the result is root plus path. For example, root R
     * and "p/a.jpg" give R/p/a.jpg, with R/p created.
     */
    @Override
    public File openFile(String filePath) {
        File projectFile = null;
        if(filePath != null && !filePath.isEmpty()) {
            File absoluteFilePath = new File(getAbsoluteFolderPath(),filePath);
            projectFile = openAbsFile(absoluteFilePath);
        }
        return projectFile;
    }

    private File openAbsFile(File absFilePath) {
       absFilePath.getParentFile().mkdirs();
        return absFilePath;
    }

    @Override
    public FileInputStream openFileInput(String filePath) throws FileNotFoundException {
        FileInputStream f = null;
        // Checked before openFile, so no directories are created on unreadable storage.
        if(!isStorageReadable())
            throw new FileNotFoundException("External folder is not readable");
        try {
            f = new FileInputStream(openFile(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return f;
    }

    @Override
    public FileOutputStream openFileOutput(String filePath) throws FileNotFoundException {
        if(!isStorageWritable())
            throw new FileNotFoundException("External folder is not writeable");
        FileOutputStream fos = null;
        try {
            File accessFile = openFile(filePath);
            // Creates the file or truncates an existing one.
            fos = new FileOutputStream(accessFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fos;
    }

    @Override
    public String getAbsoluteFolderPath() {
        return getFolder().getAbsolutePath();
    }

    @Override
    public Bitmap readImage(String filePath) throws FileNotFoundException {
        Bitmap image = null;
        FileInputStream iStream = openFileInput(filePath);
        image = BitmapFactory.decodeStream(iStream);
        try {
            iStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    public void deleteRecursive(String dirOrFile) {
        deleteRecursiveAbs(new File(getAbsoluteFolderPath(), dirOrFile));
    }

    private void deleteRecursiveAbs(File absoluteDirOrFile) {
        // Children go first because File.delete fails on a non-empty directory; failed deletes are
        // ignored.
        if (absoluteDirOrFile.isDirectory())
            for (File child : absoluteDirOrFile.listFiles())
                deleteRecursiveAbs(child);
        absoluteDirOrFile.delete();
    }

}
