/*
 * Saves a downloaded project's files to app storage, then records the project's details as XML
 * beside them. The stream hooks match FileDownloader's: downloadFile opens the destination with
 * doBefore, passes each chunk of up to 4096 bytes it reads to doInline, and calls doAfter in its
 * finally block to close it. The output field is the state these hooks share. Each download
 * overload runs the inherited download first and only then writes projectInfo.xml.
 */
package com.calretor.domus3d360.cloudServices;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.calretor.domus3d360.dataPersistence.FilesHelper;
import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.LocalProjectXMLSerialized;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class FileDownloaderToFile extends DomusProjectDownloader {

    private static final String TAG_FILE="FILE";
    private FilesHelper filesHelper;
    /**
     * Opened by doBefore and written by doInline. It stays null until an open succeeds, which is
     * why doAfter checks it before closing.
     */
    private FileOutputStream output;
    private Context context;

    /**
     * filesHelper supplies the storage manager for both the output stream and the folder path.
     * context supplies the assets and the XML serializer.
     */
    public FileDownloaderToFile(LocalProject project, FilesHelper filesHelper,Context context) {
        super(project);
        this.filesHelper=filesHelper;
        this.context=context;
    }

    @Override
    protected boolean doBefore(String pathToSave) {
        boolean result=true;
        try {
            // pathToSave goes to the files manager's openFileOutput. If the target can't be
            // opened, this returns false and downloadFile returns -1 without reading the body.
            output=filesHelper.getManager().openFileOutput(pathToSave);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result=false;
        }
        return result;
    }

    @Override
    protected void doAfter() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG_FILE, "Can't close output stream");
            }
        }
    }

    @Override
    protected void doInline(byte[] buffer, int start, int bytesRead) throws IOException {
        // A write error is logged and passed on, so downloadFile stops and reports the failure.
        try {
            output.write(buffer, 0, bytesRead);
        } catch (IOException e) {
            Log.d(TAG_FILE, "Can't write line");
            throw e;
        }
    }


    @Override
    protected String getStorageAbsolutePath(){
        return filesHelper.getManager().getAbsoluteFolderPath();
    }

    @Override
    protected AssetManager getAssets(){
        return context.getAssets();
    }

    @Override
    public void download() {
        // projectInfo.xml is written whenever the inherited download returns normally, using the
        // inherited project field; the same holds for the other two overloads.
        super.download();
        configGearProjectInfo(project);
    }

    @Override
    public void download(String authentication) {
        super.download(authentication);
        configGearProjectInfo(project);
    }
    
    @Override
    public void download(String username, String authentication) {
        super.download(username, authentication);
        configGearProjectInfo(project);
    }

    /**
     * Turns the project into a DOM and writes it with a default transformer to <storage
     * folder>/projects/<keycode>/<project_id>/att/projectInfo.xml. For keycode abc and id 7 that
     * is .../projects/abc/7/att/projectInfo.xml. A failed transform is only printed, so the caller
     * gets no signal.
     */
    public void configGearProjectInfo(LocalProject downloadedProject){
        LocalProjectXMLSerialized localProjectXMLSerialized = new LocalProjectXMLSerialized(context);
        Document doc = localProjectXMLSerialized.toXml(downloadedProject);
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(filesHelper.getManager().getAbsoluteFolderPath()+"/projects/"+downloadedProject.getKeycode() + "/" + downloadedProject.getProject_id() + "/att/projectInfo.xml"));
            Log.d("PATH PROJECTINFO.XML",filesHelper.getManager().getAbsoluteFolderPath()+"/projects/"+downloadedProject.getKeycode() + "/" + downloadedProject.getProject_id() + "/att/projectInfo.xml");
            transformer.transform(source, result);
        } catch (TransformerException tfe) {
            tfe.printStackTrace();
        }
    }

}
