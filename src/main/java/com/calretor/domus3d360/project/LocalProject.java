/*
 * A project held on the device: it keeps every field of a remote project and adds a list of local
 * files and a list of attachments. Attachments start as an empty list, while files stay null until
 * setFiles or the first non-empty addFile. The copy constructor reads each getter of a
 * RemoteProject to build a local one with no files or attachments. Attachments can be read whole
 * or with one file type filtered out.
 */
package com.calretor.domus3d360.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalProject extends RemoteProject implements Project {

    /**
     * Null until setFiles or a non-empty addFile, so getFiles can return null.
     */
    List<ProjectFile> files;
    /**
     * setAttachments replaces this reference, so later addAttachment calls add into the caller's
     * list.
     */
    List<ProjectAttachment> attachments = new ArrayList<ProjectAttachment>();

    public LocalProject(String project_id, String keycode, String projectVariantId, String companyId, String companyName,
                        String companyLogo, String customerName, String description, String projectDate, String modificationDate,
                        String projectSize, String projectType,
                        int projectUpdated,
                        int defaultNavigationQuality,
                        int rating, int nDownloads, String preview) {
        super(project_id, keycode, projectVariantId, companyId, companyName, companyLogo, customerName, description, projectDate, modificationDate,
                projectSize, projectType,
                projectUpdated, defaultNavigationQuality,
                rating, nDownloads, preview);
    }

    /**
     * Copies the remote fields through the main constructor. Files stay null and attachments stay
     * empty.
     */
    public LocalProject(RemoteProject project) {
        this( project.getProject_id(), project.getKeycode(), project.getProjectVariantId(),
                project.getCompanyId(), project.getCompanyName(), project.getCompanyLogo(),
                project.getCustomerName(), project.getDescription(),
                project.getProjectDate(), project.getModificationDate(),
                project.getProjectSize(),
                project.getProjectType(),
                project.getProjectUpdated(),
                project.getDefaultNavigationQuality(),
                project.getRating(), project.getnDownloads(), project.getPreview() );
    }

    public List<ProjectAttachment> getAttachments() {
        return attachments;
    }

    /**
     * Builds a new list of the attachments whose parsed type differs from filterOut; for example,
     * filtering VIRTUALTOUR out of [VIRTUALTOUR, GALLERY] gives [GALLERY]. Raw types with no match
     * parse to NOTYPE, so passing NOTYPE drops them.
     */
    public List<ProjectAttachment> getAttachments( ProjectAttachment.FileType filterOut ) {
        List<ProjectAttachment> filteredAttachment = new ArrayList<ProjectAttachment>();
        for ( ProjectAttachment attachment : getAttachments() ) {
            if ( attachment.getFileType() != filterOut ) {
                filteredAttachment.add(attachment);
            }
        }

        return filteredAttachment;
    }

    public void setAttachments(List<ProjectAttachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * A call with no arguments wraps an empty array and adds nothing.
     */
    public void addAttachment( ProjectAttachment... fileAttachments ) {
        addAttachment(Arrays.asList(fileAttachments));
    }

    public void addAttachment( List<ProjectAttachment> attachments ) {
        // A null or empty list leaves the current attachments untouched.
        if ( attachments == null || attachments.isEmpty() )
            return;

        for ( int i=0; i<attachments.size(); i++ ) {
            this.attachments.add(attachments.get(i));
        }
    }

    public List<ProjectFile> getFiles() {
        return files;
    }

    public void setFiles(List<ProjectFile> files) {
        this.files = files;
    }

    public void addFile( ProjectFile... projectFiles ) {
        addFile(Arrays.asList(projectFiles));
    }

    public void addFile( List<ProjectFile> files ) {
        if ( files == null || files.isEmpty() ) return;

        // The list is created here on first use, because the field starts null.
        if ( this.files == null )
            this.files = new ArrayList<ProjectFile>();

        for ( int i=0; i<files.size(); i++ ) {
            this.files.add( files.get(i) );
        }
    }

}
