/*
 * Holds one project row built from the cloud list and exposes it through getters, plus a few
 * derived values: a local preview path, a storage folder, a logo file wrapper, a size in megabytes
 * and a parsed modification date. A downloading flag starts false, and this class only ever
 * switches it on. Identity rests on keycode, project id and variant id alone, and hashCode uses
 * the same three, so rows can be found in lists and in hashed collections.
 */
package com.calretor.domus3d360.project;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * A project row of the cloud list. Two projects are equal when keycode, project_id and variant id
 * match, whatever their subclass, so a LocalProject equals its remote row.
 */
public class RemoteProject implements Project {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String project_id;
    private String keycode;
    private String projectVariantId;
    private String companyId;
    private String companyName;
    private String companyLogo;
    private String customerName;
    private String description;
    private String projectDate;
    private String modificationDate;
    private String projectSize;
    private String projectType;
    private int projectUpdated;
    private int defaultNavigationQuality;
    private int rating;
    private int nDownloads;
    private String preview;
    /**
     * Only startDownload changes this, and nothing here resets it, so a row stays marked until a
     * new object is built.
     */
    private boolean downloading = false;

    public RemoteProject(String project_id, String keycode, String projectVariantId, String companyId, String companyName,
                         String companyLogo, String customerName, String description, String projectDate, String modificationDate,
                         String projectSize, String projectType,
                         int projectUpdated,
                         int defaultNavigationQuality,
                         int rating, int nDownloads, String preview) {
        this.project_id = project_id;
        this.keycode = keycode;
        this.projectVariantId = projectVariantId;
        this.companyId = companyId;
        this.companyName = companyName;
        this.companyLogo = companyLogo;
        this.customerName = customerName;
        this.description = description;
        this.projectDate = projectDate;
        this.modificationDate = modificationDate;
        this.projectSize = projectSize;
        this.projectType = projectType;
        this.projectUpdated = projectUpdated;
        this.defaultNavigationQuality = defaultNavigationQuality;
        this.rating = rating;
        this.nDownloads = nDownloads;
        this.preview = preview;
    }

    @Override
    public String getProject_id() {
        return project_id;
    }

    @Override
    public String getKeycode() {
        return keycode;
    }

    @Override
    public String getProjectVariantId() {
        return projectVariantId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getDescription() {
        return description;
    }

    public String getProjectDate() {
        return projectDate;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public String getProjectSize() {
        return projectSize;
    }

    public String getProjectType() {
        return projectType;
    }

    public int getProjectUpdated() {
        return projectUpdated;
    }

    public int getDefaultNavigationQuality() {
        return defaultNavigationQuality;
    }

    public int getRating() {
        return rating;
    }

    public int getnDownloads() {
        return nDownloads;
    }

    public String getPreview() {
        return preview;
    }

    /**
     * The preview's server path with forward slashes, relative to the storage folder.
     */
    public String getLocalPreview() {
        // preview must not be null; for example att\preview.jpg becomes att/preview.jpg.
        return preview.replace("\\", "/");
    }

    /**
     * Rooted at "/", so it can be joined to the storage folder: /projects/<keycode>/<project_id>.
     */
    public File getFolder() {
        return new File("/projects/" + keycode + "/" + project_id);
    }

    public ProjectFile getCompanyLogoFile() {
        // The logo path is wrapped with an empty hash and zeros for the other numbers, so it can
        // be passed wherever a ProjectFile is expected.
        return new ProjectFile(companyLogo, "", 0, 0, 0);
    }

    /**
     * The size is stored in bytes; this gives megabytes with one decimal for display.
     */
    public String getProjectSizeMB() {
        // projectSize must hold a whole number, or parseLong throws NumberFormatException, null
        // included. For example 5242880 / 1048576 = 5.0 gives "5.0", and any size under 52429
        // bytes shows "0.0". Locale.US keeps the decimal mark a dot.
        return String.format(Locale.US, "%.1f", Long.parseLong(projectSize) / (1024.0 * 1024.0));
    }

    /**
     * Null when the date is not in the yyyy-MM-dd HH:mm:ss form.
     */
    public Date getParsedModificationDate() {
        try {
            // A new formatter is made on each call because SimpleDateFormat keeps parse state and
            // is not thread-safe. Text after a valid date is ignored, and a null date throws
            // instead of returning null.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(modificationDate);
        } catch (ParseException e) {
            return null;
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void startDownload() {
        downloading = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because instanceof is used instead of getClass, equality holds across subclasses. Any
        // subclass that overrides equals must keep these three keys for the relation to stay
        // symmetric.
        if (!(o instanceof RemoteProject)) return false;
        RemoteProject other = (RemoteProject) o;
        // Objects.equals lets two null ids match. Every other field, such as description or
        // rating, is ignored, so a row with edited details still equals the old one.
        return Objects.equals(keycode, other.keycode) && Objects.equals(project_id, other.project_id)
                && Objects.equals(projectVariantId, other.projectVariantId);
    }

    @Override
    public int hashCode() {
        // Uses the same three keys as equals, so rows that are equal also hash alike.
        return Objects.hash(keycode, project_id, projectVariantId);
    }
}
