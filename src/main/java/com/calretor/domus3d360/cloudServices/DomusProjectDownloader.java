/*
 * Fetches a project's preview image, company logo and files from the server at
 * DomusServer.SERVER_URL into local storage, then prepares its virtual-tour and 3D attachments.
 * Each entry point picks a path prefix: empty for a public project, "username/" for an owner, or
 * "tokens/<token>/" for a shared token. The shared builders then add "Token " in front of any
 * credential and hand URL, method, credential and destination to the inherited downloadFile. After
 * the requests, configAttachments unzips each tour or 3D zip under the storage path. Tour folders
 * also receive the bundled navigation assets, text inserted into krpano.xml, removal of its plugin
 * elements, and stitched cube-face strips written as pano_complete images.
 */
package com.calretor.domus3d360.cloudServices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.ProjectAttachment;
import com.calretor.domus3d360.project.ProjectAttachmentVirtualTour;
import com.calretor.domus3d360.project.ProjectFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Downloads contents of a project from the cloud to the device
 */
public abstract class DomusProjectDownloader extends FileDownloader {

    /**
     * Asset folder copied, with all its subfolders, into every virtual-tour folder by
     * configPano360, before the tour XML is edited.
     */
    private static final String BASE_DOC_NAVIGATION_FOLDER = "baseDocNavigation3D";

    /**
     * Key handed to the inherited unzip for virtual-tour archives only; 3D archives go through
     * unzipVision3d, which takes no key.
     */
    private static final String ZIP_ENCRYPTION_KEY = "ZIP_ENCRYPTION_KEY_PLACEHOLDER";


    /**
     * Platform path separator, used both for storage paths and for building asset paths in
     * copyAssetFolder.
     */
    private static final String FILES_SEPARATOR = File.separator;

    /**
     * Project whose preview, company logo, file list and attachments are read by every download
     * and configuration method; it is set once by the constructor.
     */
    protected LocalProject project;

    /**
     * Main constructor.
     *
     * @param project To be downloaded.
     */
    public DomusProjectDownloader(LocalProject project) {
        // Nothing is fetched here; one of the download methods must be called afterwards.
        this.project = project;
    }

    /**
     * Downloads preview and files of the project.
     */
    public void download() {
        // Both arguments null select the public branch of download(String, String).
        download(null, null);
    }

    /**
     * Downloads preview and files of the project.
     *
     * @param username       Project owner's username. If empty it is a public project.
     * @param authentication Project owner's token authentication. If empty it is a public project.
     */
    public void download(String username, String authentication) {
        // An empty username also counts as public, and then authentication is ignored even if it
        // was given.
        if (username == null || username.isEmpty()) {
            downloadPublicPreview();
            downloadPublicFiles();
        } else {
            downloadPrivatePreview(username, authentication);
            downloadPrivateFiles(username, authentication);
        }

        // The logo and the attachment setup run after either branch, so they happen for public and
        // private projects alike.
        downloadCompanyPreview();
        // Attachment setup runs only after every file request has been issued.
        configAttachments();
    }

    /**
     * Downloads preview and files of the project.
     *
     * @param token to access private project.
     */
    public void download(String token) {
        // A null or empty token does nothing at all: no preview, files, logo or attachment setup.
        if (token != null && !token.isEmpty()) {
            // The token travels only in the path, as "tokens/<token>/"; no credential is sent with
            // these requests.
            downloadTokenPreview(token);
            downloadTokenFiles(token);
            downloadCompanyPreview();
            configAttachments();
        }
    }

    /**
     * Downloads public preview of the project.
     *
     * @return Operation result.
     */
    public int downloadPublicPreview() {
        // A null prefix and credential give an empty path prefix and a request with no credential.
        return downloadPreview(null, null);
    }

    /**
     * Downloads public files of the project.
     */
    private void downloadPublicFiles() {
        downloadFiles(null, null);
    }

    /**
     * Downloads private preview of the project.
     *
     * @param username       Project owner's username.
     * @param authentication Project owner's token authentication.
     * @return Operation result.
     */
    public int downloadPrivatePreview(String username, String authentication) {
        // The trailing slash is needed because downloadPreview puts P_RESOURCES straight after the
        // prefix with no separator; for example, "ana" gives
        // SERVER_URL/P_PROJECTS/ana/P_RESOURCES/P_IMAGES.
        return downloadPreview(username + "/", authentication);
    }

    /**
     * Downloads private files of the project.
     *
     * @param username       Project owner's username.
     * @param authentication Project owner's token authentication.
     */
    private void downloadPrivateFiles(String username, String authentication) {
        downloadFiles(username + "/", authentication);
    }


    /**
     * Downloads preview of the project through an access token.
     *
     * @param token to access private project.
     * @return Operation result.
     */
    public int downloadTokenPreview(String token) {
        // The token prefix ends in "/" for the same reason as the username prefix, and the
        // credential stays null.
        return downloadPreview("tokens/" + token + "/", null);
    }

    /**
     * Downloads files of the project through an access token.
     * @param token to access private project.
     */
    private void downloadTokenFiles(String token) {
        downloadFiles("tokens/" + token + "/", null);
    }

    /**
     * Download preview of the project.
     *
     * @param username       Path prefix of the project owner. If null it is a public project.
     * @param authentication Project owner's token authentication. If null it is a public project.
     * @return Operation result.
     */
    public int downloadPreview(String username, String authentication) {
        // Requested image height, sent as a query parameter; the company logo asks for 300
        // instead.
        String height = "120";
        // A null prefix becomes empty, so a public URL reads
        // SERVER_URL/P_PROJECTS/P_RESOURCES/P_IMAGES.
        if (username == null) {
            username = "";
        }

        // A credential is sent as "Token <value>"; null stays null and means no credential.
        if (authentication != null) {
            authentication = "Token " + authentication;
        }

        // The preview path is percent-encoded except for slashes, the image is saved to the
        // project's local preview path, and the inherited downloadFile's result is returned
        // unchanged.
        return downloadFile(DomusServer.SERVER_URL + DomusServer.SEPARATOR + DomusServer.P_PROJECTS + DomusServer.SEPARATOR + username +
                DomusServer.P_RESOURCES + DomusServer.SEPARATOR + DomusServer.P_IMAGES + "?path=" + Uri.encode(project.getPreview(), "/") + "&height=" +
                height, ConnectionManager.Method.GET, authentication, null, project.getLocalPreview());
    }

    /**
     * Downloads company logo.
     */
    private int downloadCompanyPreview() {

        // The logo is requested at height 300, larger than the 120 used for the project preview.
        String height = "300";
        // The logo path is encoded as a query value (a backslash becomes %5C, a space %20); only
        // "/" stays as it is. The logo is always requested without authentication.
        return downloadFile(DomusServer.SERVER_URL + DomusServer.SEPARATOR + DomusServer.P_COMPANIES + DomusServer.SEPARATOR +
                project.getCompanyId() + DomusServer.SEPARATOR + DomusServer.P_RESOURCES + DomusServer.SEPARATOR + DomusServer.P_IMAGES + "?path=" +
                Uri.encode(project.getCompanyLogoFile().getPath(), "/") + "&height=" +
                height, ConnectionManager.Method.GET, null, null, project.getCompanyLogoFile().getLocalPath());
    }

    /**
     * Downloads files of the project.
     *
     * @param username       Path prefix of the project owner. If null it is a public project.
     * @param authentication Project owner's token authentication. If null it is a public project.
     * @return Always 0.
     */
    private int downloadFiles(String username, String authentication) {

        // Same normalisation as downloadPreview: a null prefix becomes "" and any credential gets
        // the "Token " prefix.
        if (username == null) {
            username = "";
        }

        if (authentication != null) {
            authentication = "Token " + authentication;
        }

        // Files are requested one by one in list order. Each result is dropped, so a failed file
        // neither stops the loop nor changes the return value.
        for (ProjectFile elem : project.getFiles()) {
            downloadFile(elem, username, authentication);
        }
        return 0;
    }

    /**
     * Download individual file of the project.
     *
     * @param projectFile    File to be downloaded.
     * @param username       Path prefix of the project owner. Empty for a public project.
     * @param authentication Project owner's token authentication. If null it is a public project.
     * @return Operation result.
     */
    private int downloadFile(ProjectFile projectFile, String username, String authentication) {

        // Only the file's server path and local path are used.
        return downloadFileFromServer(projectFile.getPath(), projectFile.getLocalPath(), username, authentication);
    }

    /**
     * Downloads file from server.
     *
     * @return 1 if the download was requested, 0 if source or destination is missing.
     */
    private int downloadFileFromServer(String sourceFile, String destinationFile, String
            username, String authentication) {
        // A null or empty source or destination skips the file and returns 0; otherwise 1 is
        // returned, whatever the download itself reports.
        if (sourceFile != null && !sourceFile.isEmpty() && destinationFile != null &&
                !destinationFile.isEmpty()) {

            // The source path is encoded as a query value, as the preview and logo paths are.
            downloadFile(DomusServer.SERVER_URL + DomusServer.SEPARATOR + DomusServer.P_PROJECTS + DomusServer.SEPARATOR +
                    username + DomusServer.P_RESOURCES + DomusServer.SEPARATOR + DomusServer.P_FILES + "?path=" + Uri.encode(sourceFile, "/"), ConnectionManager.Method
                    .GET, authentication, null, destinationFile);
        } else return 0;

        return 1;
    }

    /**
     * Config 360 and 3d visions files
     */
    private void configAttachments() {
        // A null or empty attachment list does nothing, and types other than VIRTUALTOUR and
        // VISION3D are skipped. Both handled types are wrapped in ProjectAttachmentVirtualTour to
        // get their zip path and folder name.
        if (project.getAttachments() != null && !project.getAttachments().isEmpty()) {
            for (ProjectAttachment entry : project.getAttachments()) {
                if (entry.getFileType() == ProjectAttachment.FileType.VIRTUALTOUR) {
                    configPano360(new ProjectAttachmentVirtualTour(entry));
                } else if (entry.getFileType() == ProjectAttachment.FileType.VISION3D) {
                    configVision3d(new ProjectAttachmentVirtualTour(entry));
                }
            }
        }
    }

    /**
     * Unzip dom file.
     *
     * @param pano PanoProject to be unzipped.
     */
    private void configVision3d(ProjectAttachmentVirtualTour pano) {
        // The zip path and the target folder are both resolved under the storage path; for
        // example, zip "a/b.zip" is read from <storage>/a/b.zip. mkdirs creates the folder and any
        // missing parents, and leaves an existing folder alone.
        File fileZip = new File(pano.getVirtualTourZip());
        File unzipFolder = new File(getStorageAbsolutePath(), pano.getVirtualTourFolder());
        unzipFolder.mkdirs();

        File storedZip = new File(getStorageAbsolutePath(), fileZip.getPath());
        unzipVision3d(storedZip.getPath(), unzipFolder.getPath());
    }

    /**
     * Process pano360.
     *
     * @param pano PanoProject to be processed.
     */
    private void configPano360(ProjectAttachmentVirtualTour pano) {
        // Paths are resolved under the storage path just as in configVision3d.
        File fileZip = new File(pano.getVirtualTourZip());
        File unzipFolder = new File(getStorageAbsolutePath(), pano.getVirtualTourFolder());
        unzipFolder.mkdirs();

        File storedZip = new File(getStorageAbsolutePath(), fileZip.getPath());
        // The steps run in a fixed order: unzip, copy the assets into the same folder, patch
        // krpano.xml's bytes, then parse. The parse below therefore reads the file as
        // correctNavigationFiles left it.
        unzip(ZIP_ENCRYPTION_KEY, storedZip.getPath(), unzipFolder.getPath());

        // The copy's boolean result is not checked. The destination is the tour folder name as
        // given, not joined with the storage path.
        copyAssetFolder(BASE_DOC_NAVIGATION_FOLDER, pano.getVirtualTourFolder());
        correctNavigationFiles(unzipFolder);
        try {
            File fXmlFile = new File(unzipFolder.getPath() + "/krpano.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Features must be set on the factory before newDocumentBuilder is called, since the
            // builder takes the factory's settings when it is made.
            disableExternalEntities(dbFactory);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);

            // normalize merges adjacent text nodes, so each element holds at most one text node
            // per run of text.
            doc.getDocumentElement().normalize();

            // getElementsByTagName returns a live list: walked from the end, so that each removal
            // leaves the indices still to come in place.
            NodeList panoLogos = doc.getElementsByTagName("plugin");
            for (int i = panoLogos.getLength() - 1; i >= 0; i--) {
                Node logo = panoLogos.item(i);
                logo.getParentNode().removeChild(logo);
            }

            // The file is written back before the faces are read. The stored XML loses every
            // plugin element, while the face lookup below keeps using the same in-memory document.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            Result output = new StreamResult(new File(unzipFolder.getPath() + "/krpano.xml"));
            Source input = new DOMSource(doc);
            transformer.transform(input, output);

            // Faces are matched by position: the i-th right, left, up, down, front and back
            // elements, in document order, form one cube. The loop runs once for each right
            // element.
            NodeList nRight = doc.getElementsByTagName("right");
            NodeList nLeft = doc.getElementsByTagName("left");
            NodeList nTop = doc.getElementsByTagName("up");
            NodeList nBottom = doc.getElementsByTagName("down");
            NodeList nFront = doc.getElementsByTagName("front");
            NodeList nBack = doc.getElementsByTagName("back");

            for (int i = 0; i < nRight.getLength(); i++) {
                // item(i) is null past the end of a list, so an index where any of the six face
                // lists runs short is skipped.
                if (!(nRight.item(i) == null
                        || nLeft.item(i) == null
                        || nTop.item(i) == null
                        || nBottom.item(i) == null
                        || nFront.item(i) == null
                        || nBack.item(i) == null)) {

                    Element eElementRight = (Element) nRight.item(i), eElementLeft = (Element) nLeft.item(i),
                            eElementTop = (Element) nTop.item(i), eElementBottom = (Element) nBottom.item(i),
                            eElementFront = (Element) nFront.item(i), eElementBack = (Element) nBack.item(i);

                    // Backslashes in each url become forward slashes, and the url is taken
                    // relative to the unzip folder.
                    File right = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementRight.getAttribute("url").replace("\\", "/"));
                    File left = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementLeft.getAttribute("url").replace("\\", "/"));
                    File top = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementTop.getAttribute("url").replace("\\", "/"));
                    File bottom = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementBottom.getAttribute("url").replace("\\", "/"));
                    File front = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementFront.getAttribute("url").replace("\\", "/"));
                    File back = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementBack.getAttribute("url").replace("\\", "/"));

                    // If any face resolves outside the unzip folder, as "../x.jpg" would, the
                    // whole cube at this index is skipped. An IOException from isInsideFolder
                    // leaves the try block and ends this pass.
                    if (!isInsideFolder(unzipFolder, right) || !isInsideFolder(unzipFolder, left)
                            || !isInsideFolder(unzipFolder, top) || !isInsideFolder(unzipFolder, bottom)
                            || !isInsideFolder(unzipFolder, front) || !isInsideFolder(unzipFolder, back)) {
                        continue;
                    }

                    // One output file per cube, numbered by its index: pano_complete0.jpg,
                    // pano_complete1.jpg and so on.
                    File complete = new File(unzipFolder.getPath() + "/pano_complete" + i + ".jpg");

                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // decodeFile returns null for a missing or undecodable image. The
                    // NullPointerException at getWidth then reaches the outer catch, which ends
                    // the whole pass, so later cubes are not built; any other exception in the
                    // loop body behaves the same way.
                    Bitmap bitmapRight = BitmapFactory.decodeFile(right.getAbsolutePath(), bmOptions);
                    Bitmap bitmapLeft = BitmapFactory.decodeFile(left.getAbsolutePath(), bmOptions);
                    Bitmap bitmapTop = BitmapFactory.decodeFile(top.getAbsolutePath(), bmOptions);
                    Bitmap bitmapBottom = BitmapFactory.decodeFile(bottom.getAbsolutePath(), bmOptions);
                    Bitmap bitmapFront = BitmapFactory.decodeFile(front.getAbsolutePath(), bmOptions);
                    Bitmap bitmapBack = BitmapFactory.decodeFile(back.getAbsolutePath(), bmOptions);

                    FileOutputStream out = null;

                    Bitmap[] parts = new Bitmap[6];

                    parts[0] = bitmapRight;
                    parts[1] = bitmapLeft;
                    parts[2] = bitmapTop;
                    parts[3] = bitmapBottom;
                    parts[4] = bitmapFront;
                    parts[5] = bitmapBack;

                    // The strip is as wide as all six faces together; six 512-pixel faces give
                    // 3072.
                    int rowWidth = 0;
                    for (Bitmap eachPart : parts) {
                        rowWidth += eachPart.getWidth();
                    }

                    // The strip takes the height of the first face
                    Bitmap row = Bitmap.createBitmap(rowWidth, parts[0].getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas rowCanvas = new Canvas(row);
                    Paint paint = new Paint();

                    // Each face is drawn at y 0 and at an x equal to the summed widths of the
                    // faces before it, in the order right, left, top, bottom, front, back.
                    rowCanvas.drawBitmap(bitmapRight, 0, 0, paint);
                    rowCanvas.drawBitmap(bitmapLeft, bitmapRight.getWidth(), 0, paint);
                    rowCanvas.drawBitmap(bitmapTop, bitmapRight.getWidth()
                            + bitmapLeft.getWidth(), 0, paint);
                    rowCanvas.drawBitmap(bitmapBottom, bitmapRight.getWidth()
                    + bitmapLeft.getWidth() + bitmapTop.getWidth(), 0, paint);
                    rowCanvas.drawBitmap(bitmapFront, bitmapRight.getWidth()
                            + bitmapLeft.getWidth() + bitmapTop.getWidth() + bitmapBottom.getWidth(), 0, paint);
                    rowCanvas.drawBitmap(bitmapBack, bitmapRight.getWidth()
                            + bitmapLeft.getWidth() + bitmapTop.getWidth() + bitmapBottom.getWidth() + bitmapFront.getWidth(), 0, paint);

                    // Each face is drawn exactly once, so it can be recycled as soon as the strip
                    // is complete.
                    bitmapRight.recycle();
                    bitmapLeft.recycle();
                    bitmapTop.recycle();
                    bitmapBottom.recycle();
                    bitmapFront.recycle();
                    bitmapBack.recycle();

                    // The strip is scaled to exactly 6144×1024 whatever its size; a 3072×512 strip
                    // is doubled both ways. With equal widths, each face ends up 1024×1024.
                    Bitmap outputScaled = Bitmap.createScaledBitmap(row, 6144, 1024, true);
                    row.recycle();

                    // Scaling is applied before the rotation, so a point goes (x, y) → (-x, y) →
                    // (x, -y): the net effect is a vertical flip of the strip.
                    Matrix myMatrix = new Matrix();
                    myMatrix.setRotate(180);
                    myMatrix.preScale(-1, 1);
                    Bitmap rotated = Bitmap.createBitmap(outputScaled, 0, 0,
                            outputScaled.getWidth(), outputScaled.getHeight(),
                            myMatrix, true);
                    outputScaled.recycle();

                    try {
                        out = new FileOutputStream(complete);

                        // The flipped strip is compressed at quality 100 into the cube's output
                        // file.
                        rotated.compress(Bitmap.CompressFormat.PNG, 100, out);

                        rotated.recycle();
                    } catch (Exception e) {
                        // A failure while writing one cube is printed and the loop goes on to the
                        // next cube.
                        e.printStackTrace();
                    } finally {
                        // The stream is closed whether or not compress succeeded.
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the first pass is printed, and the second pass below still runs.
            e.printStackTrace();
        }

        // The second pass re-reads krpano.xml from disk, now without plugin elements, and builds
        // pano_complete_r<i> strips from alternate face images.
        try {
            File fXmlFile = new File(unzipFolder.getPath() + "/krpano.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbFactory);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);

            doc.getDocumentElement().normalize();

            // Faces are matched by position just as in the first pass.
            NodeList nRight = doc.getElementsByTagName("right");
            NodeList nLeft = doc.getElementsByTagName("left");
            NodeList nTop = doc.getElementsByTagName("up");
            NodeList nBottom = doc.getElementsByTagName("down");
            NodeList nFront = doc.getElementsByTagName("front");
            NodeList nBack = doc.getElementsByTagName("back");

            for (int i = 0; i < nRight.getLength(); i++) {
                if (!(nRight.item(i) == null
                        || nLeft.item(i) == null
                        || nTop.item(i) == null
                        || nBottom.item(i) == null
                        || nFront.item(i) == null
                        || nBack.item(i) == null)) {

                    Element eElementRight = (Element) nRight.item(i), eElementLeft = (Element) nLeft.item(i),
                            eElementTop = (Element) nTop.item(i), eElementBottom = (Element) nBottom.item(i),
                            eElementFront = (Element) nFront.item(i), eElementBack = (Element) nBack.item(i);

                    // Each variant path drops the last four characters and appends "2.jpg"; for
                    // example, ".../r.jpg" becomes ".../r2.jpg".
                    String urlRight = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementRight.getAttribute("url").replace("\\", "/")).toString();
                    String urlRight2 = urlRight.substring(0, urlRight.length() - 4) + "2.jpg";
                    String urlLeft = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementLeft.getAttribute("url").replace("\\", "/")).toString();
                    String urlLeft2 = urlLeft.substring(0, urlLeft.length() - 4) + "2.jpg";
                    String urlTop = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementTop.getAttribute("url").replace("\\", "/")).toString();
                    String urlTop2 = urlTop.substring(0, urlTop.length() - 4) + "2.jpg";
                    String urlBottom = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementBottom.getAttribute("url").replace("\\", "/")).toString();
                    String urlBottom2 = urlBottom.substring(0, urlBottom.length() - 4) + "2.jpg";
                    String urlFront = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementFront.getAttribute("url").replace("\\", "/")).toString();
                    String urlFront2 = urlFront.substring(0, urlFront.length() - 4) + "2.jpg";
                    String urlBack = new File(unzipFolder.getPath() + FILES_SEPARATOR + eElementBack.getAttribute("url").replace("\\", "/")).toString();
                    String urlBack2 = urlBack.substring(0, urlBack.length() - 4) + "2.jpg";

                    // Only the base face paths are checked. The variants differ only in their file
                    // name, so they share the checked folder.
                    if (!isInsideFolder(unzipFolder, new File(urlRight)) || !isInsideFolder(unzipFolder, new File(urlLeft))
                            || !isInsideFolder(unzipFolder, new File(urlTop)) || !isInsideFolder(unzipFolder, new File(urlBottom))
                            || !isInsideFolder(unzipFolder, new File(urlFront)) || !isInsideFolder(unzipFolder, new File(urlBack))) {
                        continue;
                    }

                    // These are the "_2.jpg" variants; for example, ".../r.jpg" becomes
                    // ".../r_2.jpg".
                    File right2 = new File(urlRight.substring(0, urlRight.length() - 4) + "_2.jpg");
                    File left2 = new File(urlLeft.substring(0, urlLeft.length() - 4) + "_2.jpg");
                    File top2 = new File(urlTop.substring(0, urlTop.length() - 4) + "_2.jpg");
                    File bottom2 = new File(urlBottom.substring(0, urlBottom.length() - 4) + "_2.jpg");
                    File front2 = new File(urlFront.substring(0, urlFront.length() - 4) + "_2.jpg");
                    File back2 = new File(urlBack.substring(0, urlBack.length() - 4) + "_2.jpg");

                    File complete = new File(unzipFolder.getPath() + "/pano_complete_r" + i + ".jpg");

                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    Bitmap bitmapRight, bitmapLeft, bitmapTop, bitmapBottom, bitmapFront, bitmapBack;
                    // Only when all six "_2" files exist are they used as they are. Otherwise the
                    // "2.jpg" files are decoded instead, with the top and bottom faces turned.
                    if (right2.exists() && left2.exists() && top2.exists() && bottom2.exists() && front2.exists() && back2.exists()) {
                        bitmapRight = BitmapFactory.decodeFile(right2.getAbsolutePath(), bmOptions);
                        bitmapLeft = BitmapFactory.decodeFile(left2.getAbsolutePath(), bmOptions);
                        bitmapTop = BitmapFactory.decodeFile(top2.getAbsolutePath(), bmOptions);
                        bitmapBottom = BitmapFactory.decodeFile(bottom2.getAbsolutePath(), bmOptions);
                        bitmapFront = BitmapFactory.decodeFile(front2.getAbsolutePath(), bmOptions);
                        bitmapBack = BitmapFactory.decodeFile(back2.getAbsolutePath(), bmOptions);

                    } else {
                        bitmapRight = BitmapFactory.decodeFile(urlRight2, bmOptions);
                        bitmapLeft = BitmapFactory.decodeFile(urlLeft2, bmOptions);
                        Bitmap bitmapTopAux = BitmapFactory.decodeFile(urlTop2, bmOptions);
                        // The two pre-scales compose to (x, y) → (-x, y) → (-x, -y), a 180° turn.
                        // The region taken is width by width from the top-left corner.
                        Matrix matrixDimensionsTop = new Matrix();
                        matrixDimensionsTop.preScale(1, -1);

                        matrixDimensionsTop.preScale(-1, 1);
                        bitmapTop = Bitmap.createBitmap(bitmapTopAux, 0, 0,
                                bitmapTopAux.getWidth(), bitmapTopAux.getWidth(), matrixDimensionsTop, true);
                        bitmapTopAux.recycle();

                        Bitmap bitmapBottomAux = BitmapFactory.decodeFile(urlBottom2, bmOptions);
                        Matrix matrixDimensionsBottom = new Matrix();
                        matrixDimensionsBottom.preScale(1, -1);

                        matrixDimensionsBottom.preScale(-1, 1);
                        // The bottom face is given the same 180° turn as the top.
                        bitmapBottom = Bitmap.createBitmap(bitmapBottomAux, 0, 0,
                                bitmapBottomAux.getWidth(), bitmapBottomAux.getWidth(), matrixDimensionsTop, true);
                        bitmapBottomAux.recycle();

                        bitmapFront = BitmapFactory.decodeFile(urlFront2, bmOptions);
                        bitmapBack = BitmapFactory.decodeFile(urlBack2, bmOptions);
                    }

                    FileOutputStream out = null;

                    Bitmap[] parts = new Bitmap[6];

                    parts[0] = bitmapRight;
                    parts[1] = bitmapLeft;
                    parts[2] = bitmapTop;
                    parts[3] = bitmapBottom;
                    parts[4] = bitmapFront;
                    parts[5] = bitmapBack;

                    // From here on, each cube is joined, scaled to 6144×1024, flipped and written
                    // exactly as in the first pass.
                    int rowWidth = 0;

                    for (Bitmap eachPart : parts) {
                        rowWidth += eachPart.getWidth();
                    }
                    // The strip takes the height of the first face
                    Bitmap row = Bitmap.createBitmap(rowWidth, parts[0].getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas rowCanvas = new Canvas(row);
                    Paint paint = new Paint();

                    rowCanvas.drawBitmap(bitmapRight, 0, 0, paint);
                    rowCanvas.drawBitmap(bitmapLeft, bitmapRight.getWidth(), 0, paint);
                    rowCanvas.drawBitmap(bitmapTop, bitmapRight.getWidth()
                            + bitmapLeft.getWidth(), 0, paint);
                    rowCanvas.drawBitmap(bitmapBottom, bitmapRight.getWidth()
                            + bitmapLeft.getWidth() + bitmapTop.getWidth(), 0, paint);
                    rowCanvas.drawBitmap(bitmapFront, bitmapRight.getWidth()
                            + bitmapLeft.getWidth() + bitmapTop.getWidth() + bitmapBottom.getWidth(), 0, paint);
                    rowCanvas.drawBitmap(bitmapBack, bitmapRight.getWidth()
                            + bitmapLeft.getWidth() + bitmapTop.getWidth() + bitmapBottom.getWidth() + bitmapFront.getWidth(), 0, paint);

                    bitmapRight.recycle();
                    bitmapLeft.recycle();
                    bitmapTop.recycle();
                    bitmapBottom.recycle();
                    bitmapFront.recycle();
                    bitmapBack.recycle();

                    Bitmap outputScaled = Bitmap.createScaledBitmap(row, 6144, 1024, true);
                    row.recycle();

                    Matrix myMatrix = new Matrix();
                    myMatrix.setRotate(180);
                    myMatrix.preScale(-1, 1);
                    Bitmap rotated = Bitmap.createBitmap(outputScaled, 0, 0,
                            outputScaled.getWidth(), outputScaled.getHeight(),
                            myMatrix, true);
                    outputScaled.recycle();

                    try {
                        out = new FileOutputStream(complete);

                        rotated.compress(Bitmap.CompressFormat.PNG, 100, out);

                        rotated.recycle();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the second pass is printed, and the method returns.
            e.printStackTrace();
        }
    }

    /**
     * Keeps the parser from resolving DOCTYPE declarations and external entities.
     */
    private void disableExternalEntities(DocumentBuilderFactory dbFactory) {
        // With this feature the parser rejects any DOCTYPE, so parse throws and the caller's catch
        // ends that pass. A parser that does not recognise the feature falls back to not expanding
        // entity references.
        try {
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            dbFactory.setExpandEntityReferences(false);
        }
    }


    /**
     * Tells whether the file lies within the given folder.
     */
    private boolean isInsideFolder(File folder, File file) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links before comparing. Appending the
        // separator keeps a folder "/data/tour" from accepting "/data/tour2/x.jpg", and the folder
        // itself never counts as inside.
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }


    /**
     * Patches krpano.xml in place: an onstart attribute goes in at byte 30, then the hotspot
     * styles and actions go in ten bytes before the end. The second offset is measured after the
     * first insertion; for example, a 1000-byte file grows by the attribute's length L, so the
     * second insert lands at 1000 + L - 10. The strings are turned into bytes with the platform
     * default charset. Errors are printed, and the file is closed in the finally block.
     */
    private void correctNavigationFiles(File unzipFolder) {

        String onStartAttribute = " onstart=\"startup();\" ";
        String hotspotStylesAndActions = " <style name=\"ani_black\" url=\"hotspots/hotspot-512.png\" altonloaded=\"if(isphone, mul(scale,2)); onloaded();\" onclick=\"showpic();\" scale=\"0.4\" />\n" +
                "<style name=\"scene_ani_black\" url=\"hotspots/scene-hotspot-512.png\" altonloaded=\"if(isphone, mul(scale,2)); onloaded();\" onclick=\"gotoscene();\" scale=\"0.4\" />\n" +
                "<style name=\"ani_white\" url=\"hotspots/hotspot-512-white.png\" altonloaded=\"if(isphone, mul(scale,2)); onloaded();\" onclick=\"showpic();\" scale=\"0.4\" />\n" +
                "<style name=\"scene_ani_white\" url=\"hotspots/scene-hotspot-512-white.png\" altonloaded=\"if(isphone, mul(scale,2)); onloaded();\" onclick=\"gotoscene();\" scale=\"0.4\" />\n" +
                "<action name=\"startup\"> if(startscene === null, set(startscene,get(scene[0].name)) ); loadscene(get(startscene),null,MERGE); </action>\n" +
                "<action name=\"gotoscene\"> looktohotspot(get(name)); loadscene(get(pic),null,MERGE,BLEND(0.5)); </action>\n" +
                "<action name=\"hotspot_animate\">   inc(frame,1,get(frames),0);  mul(ypos,frame,frameheight); txtadd(crop,'0|',get(ypos),'|',get(framewidth),'|',get(frameheight));   delayedcall(0.03, hotspot_animate() );  </action>\n" +
                "<action name=\"calc_flyout_size\">  div(screen_sideaspect, stagewidth, stageheight); div(hotspot_sideaspect, hotspot[%1].width, hotspot[%1].height);  if(screen_sideaspect LT hotspot_sideaspect  ,   div(hotspot[%1].width,stagewidth,stageheight);  mul(hotspot[%1].width,80);  txtadd(hotspot[%1].width,'%');   set(hotspot[%1].height,prop);   ,   set(hotspot[%1].width,prop); set(hotspot[%1].height,80%); );  </action>\n" +
                "<action name=\"flyin\">  if(hotspot[%1].flying == 0.0, hotspot[%1].resetsize();  calc_flyout_size(%1); ); if(hotspot[%1].oldscale === null, copy(hotspot[%1].oldscale, hotspot[%1].scale) );   if(hotspot[%1].oldrx === null, copy(hotspot[%1].oldrx, hotspot[%1].rx)  );  if(hotspot[%1].oldry === null, copy(hotspot[%1].oldry, hotspot[%1].ry)  );  if(hotspot[%1].oldrz === null, copy(hotspot[%1].oldrz, hotspot[%1].rz)  );  set(hotspot[%1].enabled,true);  set(hotspot[%1].visible,true);  tween(hotspot[%1].alpha,  1.0);  tween(hotspot[%1].flying, 1.0);  tween(hotspot[%1].scale,  1.0);  tween(hotspot[%1].rx, 0.0);  tween(hotspot[%1].ry, 0.0);  tween(hotspot[%1].rz, 0.0);  </action>\n" +
                "<action name=\"flyout\">  set(hotspot[%1].enabled,false);  tween(hotspot[%1].alpha,  0.0, 0.5, default, set(hotspot[%1].visible,false); );  tween(hotspot[%1].flying, 0.0);  tween(hotspot[%1].scale,  get(hotspot[%1].oldscale));   tween(hotspot[%1].rx,  get(hotspot[%1].oldrx));  tween(hotspot[%1].ry,  get(hotspot[%1].oldry));  tween(hotspot[%1].rz,  get(hotspot[%1].oldrz));  </action>\n" +
                "<action name=\"showpic\">   txtadd(key,get(name),'k');  if(hotspot[get(key)] === null,  txtadd(picfilename,'%CURRENTXML%/',get(pic));   addhotspot(get(key));   getcenter(hsath,hsatv);  copy(hotspot[get(key)].ath, hsath);  copy(hotspot[get(key)].atv, hsatv);  set(hotspot[get(key)].visible,false);   set(hotspot[get(key)].distorted,true);  set(hotspot[get(key)].zorder,2); set(hotspot[get(key)].scale,0.1);   set(hotspot[get(key)].alpha,0.0);   set(hotspot[get(key)].onloaded, flyin(get(name)) );  set(hotspot[get(key)].onclick, flyout(get(name)) );  copy(hotspot[get(key)].url,picfilename); ,   flyin(get(key)); );  </action> ";
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(new File(unzipFolder, "krpano.xml"), "rw");
            insertBytes(raf, 30, onStartAttribute.getBytes());
            insertBytes(raf, (int) (raf.length() - 10), hotspotStylesAndActions.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Inserts bytes at the given offset, shifting the rest of the file forward.
     */
    private void insertBytes(RandomAccessFile raf, int offset, byte[] bytes) throws IOException {
        // The whole tail from offset to end is read into memory before anything is written,
        // because the shifted copy overwrites those same bytes. For example, with length 100,
        // offset 30 and 20 new bytes, 70 bytes move to 50..119 and the new bytes fill 30..49,
        // giving a 120-byte file. An offset past the end of the file, as in a file shorter than
        // 30 bytes, is an IOException.
        int fileLength = (int) raf.length();
        if (offset > fileLength) {
            throw new IOException("Offset " + offset + " is past the end of a " + fileLength + "-byte file");
        }
        byte[] buf = new byte[fileLength - offset];
        raf.seek(offset);
        raf.readFully(buf);
        raf.seek(bytes.length + offset);
        raf.write(buf, 0, buf.length);
        raf.seek(offset);
        raf.write(bytes, 0, bytes.length);
    }


    /**
     * Copy resources from asset folder to storage folder.
     *
     * @param fromAssetPath RelativePath of asset folder with data to be copied.
     * @param toPath        Path to save file.
     * @return True if done without errors.
     */
    private boolean copyAssetFolder(String fromAssetPath, String toPath) {
        try {
            // list gives the names of the entries directly under the asset path; an empty array
            // makes the path be treated as a file.
            String[] files = getAssets().list(fromAssetPath);

            // Subfolders are copied recursively, and a false from any child stops the walk and
            // returns false at once.
            if (files.length > 0) {
                for (String file : files) {
                    if (!copyAssetFolder(fromAssetPath + FILES_SEPARATOR + file,
                            toPath + FILES_SEPARATOR + file))

                        return false;
                }
            } else {
                // A failed file copy is only logged and still counts as success. An empty asset
                // folder also lands here, where opening it fails and is logged.
                try {
                    InputStream fromAssetManager = getAssets().open(fromAssetPath);

                    copyFile(fromAssetManager, toPath);

                    // copyFile handles its own IOException, so this close is reached whenever the
                    // open succeeded.
                    fromAssetManager.close();
                } catch (IOException e) {
                    Log.e("DomusProjectDownloader", "TAG: Failed to copy asset file: " + fromAssetPath, e);
                }
            }

        } catch (IOException e) {
            // Only a failure to list an asset path makes the copy report false.
            return false;
        }

        return true;
    }


    /**
     * Feeds an asset stream through the inherited doBefore, doInline and doAfter hooks; doAfter
     * runs in the finally block even after a read error. The input stream is left open for the
     * caller to close.
     */
    private void copyFile(InputStream input, String toPath) {

        Log.d("DomusProjectDownloader", "copyFromAsset: input: " + input.toString());
        Log.d("DomusProjectDownloader", "copyFromAsset: output: " + toPath);
        try {
            doBefore(toPath);
            // Pass the asset bytes on in chunks
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream. Each chunk of up to 4096 bytes is passed with its
            // real length, so the last partial chunk carries no stale bytes.
            while ((read = input.read(buffer)) != -1) {
                doInline(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            doAfter();
        }
    }

}
