package com.calretor.domus3d360.cloudServices;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Class to download any file from server.
 */
public abstract class FileDownloader {
    
    /**
     * Downloads a file from a server znd write it to a destination stream provided by the impletation
     * @param urlToConnect the url to connect to
     * @param connectionMethod the connection method to server
     * @param authentication the authentication string requested by server <code>null</code> if not needed
     * @param parameters needed by server <code>null</code> if not needed
     * @param pathToSave the path where to store
     * @return the status code of the operation or{@code -1} if the local file can't be created
     */
    protected int downloadFile(String urlToConnect, ConnectionManager.Method connectionMethod, String authentication, Map<String, String> parameters, String pathToSave) {
        HttpURLConnection httpUrlConnection = null;
        // -1 is returned only when doBefore fails. Every other path returns responseCode.
        int retval = -1;
        // Stays 0 if opening the connection or reading the status throws, and is set back to 0 if
        // reading or saving the body throws, so 0 means no whole answer was received.
        int responseCode = 0;
        try {
            httpUrlConnection = ConnectionManager.openConnection(urlToConnect, connectionMethod, authentication, parameters);

            responseCode = httpUrlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // doBefore must open the destination. On false nothing is read and -1 is returned,
                // while doAfter still runs from finally.
                if (doBefore(pathToSave)) {

                    InputStream input = httpUrlConnection.getInputStream();

                    byte[] buffer = new byte[4096];
                    int bytesRead = -1;

                    // The buffer is reused on each loop, so doInline must consume bytes 0 to
                    // bytesRead before returning. The last chunk is usually shorter than 4096.
                    while ((bytesRead = input.read(buffer)) != -1) {
                        doInline(buffer, 0, bytesRead);
                    }
                } else {
                    Log.e("FILE_DOWNLOADER", "Problem initializing the destination stream");
                   return retval;
                }
            } else {
                Log.d("CONNECTION", "Connection error: " + responseCode);
            }
        } catch (IOException e) {
            // A read or write failure after a 200 status must not pass for a complete file.
            e.printStackTrace();
            responseCode = 0;
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            // Runs on every path, even when doBefore failed or was never called. Implementations
            // must cope with a destination that was never opened.
            doAfter();
        }
        retval = responseCode;
        return retval;
    }

    /**
     * Extracts a zip file
     * @param password the password if exists
     * @param zipPath the path tho the zip file to be exracted
     * @param unzipPath the path of the folder where to extract
     * @return {@code true} if ok or <code> false</code> if not
     */
     protected boolean unzip(String password, String zipPath, String unzipPath) {
         boolean success = true;
         try {

             ZipFile zipFile = new ZipFile(zipPath);

             if (password != null) {
                 zipFile.setPassword(password);
             }

             // All entries are checked before anything is written. One entry outside unzipPath
             // aborts the whole extraction and returns false.
             checkEntriesInside(zipFile, unzipPath);
             zipFile.extractAll(unzipPath);

         } catch (Exception e) {
             e.printStackTrace();
             success = false;
         }
        return success;
    }

    /**
     * Same as unzip, but no password is ever set.
     */
    protected boolean unzipVision3d(String zipPath, String unzipPath) {
        boolean success = true;
        try {
            ZipFile zipFile = new ZipFile(zipPath);
            checkEntriesInside(zipFile, unzipPath);
            zipFile.extractAll(unzipPath);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. With base /data/out, an entry "../x"
     * becomes /data/x and is rejected.
     */
    private static void checkEntriesInside(ZipFile zipFile, String unzipPath) throws Exception {
        File baseDir = new File(unzipPath).getCanonicalFile();
        String basePath = baseDir.getPath();
        for (Object header : zipFile.getFileHeaders()) {
            String name = ((FileHeader) header).getFileName();
            String targetPath = new File(baseDir, name).getCanonicalPath();
            // The separator is appended so a sibling such as /data/outX does not pass as lying
            // inside /data/out.
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new IOException("Zip entry outside destination folder: " + name);
            }
        }
    }

    protected abstract  boolean doBefore(String pathToSave);

    protected abstract void doInline(byte[] buffer, int start, int bytesRead) throws IOException;

    protected abstract void doAfter();

    protected abstract String getStorageAbsolutePath();

    protected abstract AssetManager getAssets();

}
