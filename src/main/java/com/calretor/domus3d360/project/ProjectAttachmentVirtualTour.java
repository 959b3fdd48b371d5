/*
 * Reads the first file path of a virtual tour attachment as the tour's zip file. From it, it
 * derives the extracted folder (the zip path without extension), the krpano.html entry file inside
 * that folder, and the cardboard image folder.
 */
package com.calretor.domus3d360.project;

import java.io.File;

public class ProjectAttachmentVirtualTour extends ProjectAttachment {
    private static final String FILENAME_KRPANO = "krpano.html";

    public ProjectAttachmentVirtualTour(int projectNumber, String name, String variant, String description,
                                        String filePath1, String filePath2, String modificationDate) {
        super( FileType.VIRTUALTOUR, projectNumber, name, variant, description, filePath1, filePath2, modificationDate );
    }

    /**
     * Copies every field, including the raw type, so the result keeps the source's type even if it
     * is not VIRTUALTOUR.
     */
    public ProjectAttachmentVirtualTour( ProjectAttachment entry ) {
        super( entry.getType(), entry.getProjectNumber(), entry.getName(), entry.getVariant(), entry.getDescription(),
                entry.getFilePath1(), entry.getFilePath2(), entry.getModificationDate());
    }

    public String getVirtualTourZip() {
        return getFilePath1();
    }

    /**
     * For example, "tours/house.zip" gives "tours/house". A name like ".zip" has its dot at 0 and
     * is kept whole. For a bare "house.zip" the parent is null and File treats it as absent,
     * giving "house".
     */
    public String getVirtualTourFolder() {
        String zipName = new File( getVirtualTourZip() ).getName();

        // Remove file extension
        int pos = zipName.lastIndexOf(".");
        if (pos > 0) {
            zipName = zipName.substring(0, pos);
        }

        return new File( new File( getVirtualTourZip() ).getParent() , zipName ).getPath();
    }

    public String getVirtualTourExecutionFile() {
        return new File( getVirtualTourFolder(), FILENAME_KRPANO ).getPath();
    }

    /**
     * The cardboard images sit directly in the tour folder, so this is the same path as the tour
     * folder.
     */
    public String getCardboardPath() {
        return new File( getVirtualTourFolder() ).getPath();
    }

}
