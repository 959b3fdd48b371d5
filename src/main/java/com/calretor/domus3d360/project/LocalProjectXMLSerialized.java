/*
 * Builds an XML DOM describing a local project for the panorama viewer. The root "project" holds a
 * "preview" path and a "panos" list with one "pano" per VIRTUALTOUR attachment. Each pano has
 * "panosx", "panodx" and "description" children. Stored paths are made relative to the project
 * folder by cutting off its prefix. If the XML builder cannot be configured, null is returned.
 */
package com.calretor.domus3d360.project;

import android.content.Context;

import com.calretor.domus3d360.dataPersistence.FilesHelper;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LocalProjectXMLSerialized {
    private Context mContext;
    private FilesHelper filesHelper;

    public LocalProjectXMLSerialized (Context context) {
        mContext = context;
        filesHelper = new FilesHelper( mContext );
    }

    public Document toXml(LocalProject project) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        }
        // This folder's path is the prefix stripped from every path written into the document.
        File projectFolder = project.getFolder();

        Document document = docBuilder.newDocument();

        Element projectData = document.createElement("project");
        document.appendChild(projectData);

        Element previewImage = document.createElement("preview");
        // The preview is stored relative to the project folder, not as the absolute local path.
        previewImage.appendChild(document.createTextNode(getRelativePath(projectFolder, new File(project.getLocalPreview()))));
        projectData.appendChild(previewImage);

        Element panos = document.createElement("panos");
        projectData.appendChild(panos);

        // Only virtual tour attachments become pano entries; every other type is skipped.
        for( ProjectAttachment attachment : project.getAttachments() ) {
            if( attachment.getFileType() == ProjectAttachment.FileType.VIRTUALTOUR ) {
                Element pano = serializePano(project, projectFolder, attachment, document);
                panos.appendChild(pano);
            }
        }

        return document;
    }


    /**
     * Drops as many leading characters as the folder path has, assuming the file path starts with
     * it. For example, folder "/a/p" and file "/a/p/img.jpg" give "/img.jpg", which keeps its
     * leading slash.
     */
    private String getRelativePath(File folder, File file) {
        return  file.getPath().substring(folder.getPath().length());
    }

    private Element serializePano(LocalProject project, File projectFolder, ProjectAttachment attachment, Document doc) {

        // The attachment is rewrapped as the virtual tour subclass so the cardboard folder can be
        // derived from its first file path.
        ProjectAttachmentVirtualTour panoAttachment = new ProjectAttachmentVirtualTour(attachment);

        // Both image names are fixed inside the cardboard folder: the "_r0" file feeds the dx
        // entry and the plain one feeds the sx entry.
        String eyeDXPath = panoAttachment.getCardboardPath() + "/pano_complete_r0.jpg";
        String eyeSXPath = panoAttachment.getCardboardPath() + "/pano_complete0.jpg";
        String eyeDXRelativePath = getRelativePath(projectFolder, new File(eyeDXPath));
        String eyeSXRelativePath = getRelativePath(projectFolder, new File(eyeSXPath));

        // Existence is checked at the full path under the files manager's root folder, while the
        // XML keeps only the project-relative form.
        File eyedx = new File(filesHelper.getManager().getFolder() + "/" + eyeDXPath );

        Element pano = doc.createElement("pano");

        Element panosx = doc.createElement("panosx");
        panosx.appendChild(doc.createTextNode(eyeSXRelativePath));
        pano.appendChild(panosx);

        Element panodx = doc.createElement("panodx");
        // When the dx image is absent, panodx repeats the sx path, so both entries always carry a
        // path.
        if (eyedx.exists()) {
            panodx.appendChild(doc.createTextNode(eyeDXRelativePath));
        } else {
            panodx.appendChild(doc.createTextNode(eyeSXRelativePath));
        }
        pano.appendChild(panodx);

        Element description = doc.createElement("description");
        description.appendChild(doc.createTextNode(attachment.getName()));
        pano.appendChild(description);

        return pano;
    }

}
