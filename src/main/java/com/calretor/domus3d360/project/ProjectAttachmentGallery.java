/*
 * Groups image attachments under one GALLERY attachment. It collects the non-empty file paths of
 * its members, except the project preview, as relative or absolute paths. Its size and displayed
 * name are derived from that collected list.
 */
package com.calretor.domus3d360.project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectAttachmentGallery extends ProjectAttachment {

    private List<ProjectAttachment> images;
    private String projectPreview;

    public ProjectAttachmentGallery( int projectNumber, String name, String projectPreview ) {
        // Empty strings rather than null are passed so the base path setters can normalise them.
        super( FileType.GALLERY, projectNumber, name, "", "", "", "", "" );
        images = new ArrayList<ProjectAttachment>();
        this.projectPreview = projectPreview;
    }

    public ArrayList<String> getImagePaths() {
        ArrayList<String> imagePaths = new ArrayList<String>();

        for (ProjectAttachment elem : images) {
            // Each member contributes up to two paths. Empty paths and any path equal to the
            // project preview are skipped, and duplicates are kept.
            if ( !elem.getFilePath1().isEmpty() && !elem.getFilePath1().equals( projectPreview ) )
                imagePaths.add(elem.getFilePath1());

            if ( !elem.getFilePath2().isEmpty() && !elem.getFilePath2().equals( projectPreview ) )
                imagePaths.add(elem.getFilePath2());
        }

        return imagePaths;
    }

    public ArrayList<String> getAbsoluteImagePaths( String absoluteFolder ) {
        ArrayList<String> relativePaths = getImagePaths();
        // Each relative path is joined to absoluteFolder by the File constructor and then made
        // absolute.
        ArrayList<String> absolutePaths = new ArrayList<String>( relativePaths.size() );
        for ( String relative : relativePaths ) {

            absolutePaths.add(
                    new File( absoluteFolder , relative ).getAbsolutePath()
            );

        }

        return absolutePaths;
    }

    public void add( ProjectAttachment image ) {
        images.add(image);
    }

    /**
     * The path list is recomputed on every call, so the count follows later add calls.
     */
    public int size() {
        return getImagePaths().size();
    }

    @Override
    public String getName() {
        // A gallery named "Photos" with three image paths reports "Photos(3)".
        return super.getName() + "(" + size() + ")";
    }

}
