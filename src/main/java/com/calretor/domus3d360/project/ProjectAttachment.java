/*
 * An attachment of a project, stored with a raw integer type plus project number, name, variant,
 * description, two file paths and a modification date. The FileType enum is not stored:
 * getFileType parses the integer on each call, and the FileType constructor converts through
 * formatFileType first. File paths are normalised to forward slashes whenever they are set.
 */
package com.calretor.domus3d360.project;

public class ProjectAttachment {
    /**
     * Conversion to and from stored integers goes through the V_ constants and the two switches
     * below, not through typeVal. A new type therefore has to be added to the enum, given a
     * constant and added to both switches.
     */
    public enum FileType {
        NOTYPE(0),
        PAPERLAYOUT(1),
        VIRTUALTOUR(2),
        VIRTUALNAVVIDEO(3),
        VIRTUALNAVIMAGE(4),
        LASTVIRTUALNAVIMAGE(5),
        INFODOC(6),
        PROTOBUFNAVDATA(7),
        VISION3D(8),
        GALLERY(100);

        private int typeVal;
        private FileType( int typeVal ) { this.typeVal = typeVal; }
    }

    /**
     * No constant exists for NOTYPE; it is reached only through the default branches.
     */
    private static final int V_PAPERLAYOUT = 1;
    private static final int V_VIRTUALTOUR = 2;
    private static final int V_VIRTUALNAVVIDEO = 3;
    private static final int V_VIRTUALNAVIMAGE = 4;
    private static final int V_LASTVIRTUALNAVIMAGE = 5;
    private static final int V_INFODOC = 6;
    private static final int V_PROTOBUFNAVDATA = 7;
    private static final int V_VISION3D = 8;
    private static final int V_GALLERY = 100;

    /**
     * The raw stored value, which may hold integers that match no enum entry.
     */
    private int type;
    private int projectNumber;
    private String name;
    private String variant;
    private String description;
    private String filePath1;
    private String filePath2;
    private String modificationDate;

    /**
     * Any value without a case, such as 0 or 9, maps to NOTYPE.
     */
    private static FileType parseFileType( int intType ) {
        FileType type;

        switch ( intType ) {
            case V_PAPERLAYOUT:
                type = FileType.PAPERLAYOUT;
                break;

            case V_VIRTUALTOUR:
                type = FileType.VIRTUALTOUR;
                break;

            case V_VIRTUALNAVVIDEO:
                type = FileType.VIRTUALNAVVIDEO;
                break;

            case V_VIRTUALNAVIMAGE:
                type = FileType.VIRTUALNAVIMAGE;
                break;

            case V_LASTVIRTUALNAVIMAGE:
                type = FileType.LASTVIRTUALNAVIMAGE;
                break;

            case V_INFODOC:
                type = FileType.INFODOC;
                break;

            case V_PROTOBUFNAVDATA:
                type = FileType.PROTOBUFNAVDATA;
                break;

            case V_VISION3D:
                type = FileType.VISION3D;
                break;

            case V_GALLERY:
                type = FileType.GALLERY;
                break;

            default:
                type = FileType.NOTYPE;
                break;
        }

        return type;
    }

    /**
     * NOTYPE falls to the default and gives -1, not 0. So an attachment built with FileType.NOTYPE
     * stores -1, and getFileType still reads it back as NOTYPE.
     */
    private static int formatFileType( FileType fileType ) {
        int type;

        switch ( fileType ) {
            case PAPERLAYOUT:
                type = V_PAPERLAYOUT;
                break;

            case VIRTUALTOUR:
                type = V_VIRTUALTOUR;
                break;

            case VIRTUALNAVVIDEO:
                type = V_VIRTUALNAVVIDEO;
                break;

            case VIRTUALNAVIMAGE:
                type = V_VIRTUALNAVIMAGE;
                break;

            case LASTVIRTUALNAVIMAGE:
                type = V_LASTVIRTUALNAVIMAGE;
                break;

            case INFODOC:
                type = V_INFODOC;
                break;

            case PROTOBUFNAVDATA:
                type = V_PROTOBUFNAVDATA;
                break;

            case VISION3D:
                type = V_VISION3D;
                break;

            case GALLERY:
                type = V_GALLERY;
                break;

            default:
                type = -1;
                break;
        }

        return type;
    }

    public ProjectAttachment(int type, int projectNumber, String name, String variant, String description, String filePath1,
                             String filePath2, String modificationDate) {
        this.type = type;
        this.projectNumber = projectNumber;
        this.name = name;
        this.variant = variant;
        this.description = description;
        // The setters are used so that both paths are normalised; paths must be non-null because
        // replace is called on them.
        this.setFilePath1(filePath1);
        this.setFilePath2(filePath2);
        this.modificationDate = modificationDate;
    }

    public ProjectAttachment(FileType type, int projectNumber, String name, String variant, String description, String filePath1,
                             String filePath2, String modificationDate) {
        this( formatFileType(type), projectNumber, name, variant, description, filePath1, filePath2, modificationDate );
    }

    public int getType() {
        return type;
    }

    /**
     * Parsed from the integer on each call, so it reflects any later setType.
     */
    public FileType getFileType() {
        return parseFileType( getType() );
    }

    /**
     * Any integer is accepted; values without a match read back as NOTYPE.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(int projectNumber) {
        this.projectNumber = projectNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    public String getFilePath1() {
        return filePath1;
    }

    public void setFilePath1(String filePath1) {
        // Backslashes become forward slashes, so "tours\\a.zip" is stored as "tours/a.zip".
        this.filePath1 = filePath1.replace("\\","/");
    }

    public String getFilePath2() {
        return filePath2;
    }

    public void setFilePath2(String filePath2) {
        this.filePath2 = filePath2.replace("\\","/");
    }

}
