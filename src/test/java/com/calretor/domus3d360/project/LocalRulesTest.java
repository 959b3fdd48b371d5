/*
 * Checks, under Robolectric, rules of the project layer: how the SQLite queries keep public,
 * private, local and token rows apart, how an attachment gallery names and lists its images, how
 * attachment type codes map to FileType and back, and which paths the XML project info writes. The
 * tests share no state. The first gets its Queries from a DBHelper on the test application. The
 * last serialises a LocalProject built by the project helper.
 */
package com.calretor.domus3d360.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.calretor.domus3d360.dataPersistence.sqlite.DBHelper;
import com.calretor.domus3d360.dataPersistence.sqlite.structure.Queries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the id and the description vary. The preview path is built from the id, so
     * project("P1", ...) gives projects/K1/P1/preview.jpg, which the last test expects to see
     * reduced to preview.jpg.
     */
    private static LocalProject project(String id, String description) {
        return new LocalProject(id, "K1", "V1", "C1", "Example Tiles", "companies/C1/logo.png", "Rossi", description,
                "2026-01-01 00:00:00", "2026-01-02 00:00:00", "100", "1", 0, 0, 0, 0, "projects/K1/" + id + "/preview.jpg");
    }

    /**
     * Appends each description with a trailing ';' in list order, so the assertions also check
     * order. Two projects give "Public bath;Shared loft;" and an empty list gives "".
     */
    private static String descriptions(List<? extends RemoteProject> projects) {
        StringBuilder names = new StringBuilder();
        for (RemoteProject project : projects) names.append(project.getDescription()).append(';');
        return names.toString();
    }

    @Test
    public void queriesKeepPublicPrivateLocalAndTokenRowsApart() {
        Queries queries = new DBHelper(context).getQueries();
        // Before any insert, the local query is expected to give null rather than an empty list.
        // The later searches that match nothing expect null as well.
        assertNull(queries.getLocalProjects());
        queries.putRemoteProject(project("P1", "Public kitchen"));
        queries.putRemoteProject(project("P2", "Public bath"));
        queries.putRemotePrivateProject(project("P3", "Private villa"));
        // P2 is stored both as a public remote row and as a local row. The public list below holds
        // only P1, so the test expects a project that is also local to drop out of the public
        // query.
        queries.putLocalProject(project("P2", "Public bath"));
        queries.putTokenProject(project("P4", "Shared loft"));

        assertEquals("Public kitchen;", descriptions(queries.getRemotePublicProjects()));
        assertEquals("Private villa;", descriptions(queries.getRemotePrivateProjects()));
        // With null text and null order, the local query is expected to return the local row and
        // the token row together, the local one first.
        assertEquals("Public bath;Shared loft;", descriptions(queries.getLocalProjects(null, null)));
        // "villa" matches only the private project, which is not local, so the search gives null.
        // "bath" against the public list gives null too, because P2 has left that list.
        assertNull(queries.getLocalProjects("villa", "RECENT"));
        assertNull(queries.getRemotePublicProjects("bath", null));
    }

    @Test
    public void galleryCountsEveryImagePathButThePreview() {
        // Of the three non-empty paths added, the preview is expected to be left out even though
        // it is given with backslashes. The other two make the name "Images(2)", and empty paths
        // count for nothing.
        ProjectAttachmentGallery gallery = new ProjectAttachmentGallery(1, "Images", "projects/K1/P1/preview.jpg");
        gallery.add(new ProjectAttachment(ProjectAttachment.FileType.VIRTUALNAVIMAGE, 1, "a", "", "", "projects\\K1\\P1\\a.jpg", "projects\\K1\\P1\\b.jpg", ""));
        gallery.add(new ProjectAttachment(ProjectAttachment.FileType.VIRTUALNAVIMAGE, 1, "c", "", "", "projects\\K1\\P1\\preview.jpg", "", ""));
        assertEquals("Images(2)", gallery.getName());
        // Backslashes are expected to become '/', and each path is joined under the given root:
        // "/data" plus "/" plus projects/K1/P1/a.jpg.
        assertEquals(Arrays.asList("/data/projects/K1/P1/a.jpg", "/data/projects/K1/P1/b.jpg"), gallery.getAbsoluteImagePaths("/data"));
    }

    @Test
    public void attachmentTypeCodesMapBothWays() {
        // codes[i] pairs with types[i]: codes 1 to 8 in order, and 100 for GALLERY. The loop
        // checks both directions for every pair.
        int[] codes = {1, 2, 3, 4, 5, 6, 7, 8, 100};
        ProjectAttachment.FileType[] types = {ProjectAttachment.FileType.PAPERLAYOUT, ProjectAttachment.FileType.VIRTUALTOUR,
                ProjectAttachment.FileType.VIRTUALNAVVIDEO, ProjectAttachment.FileType.VIRTUALNAVIMAGE,
                ProjectAttachment.FileType.LASTVIRTUALNAVIMAGE, ProjectAttachment.FileType.INFODOC,
                ProjectAttachment.FileType.PROTOBUFNAVDATA, ProjectAttachment.FileType.VISION3D, ProjectAttachment.FileType.GALLERY};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(types[i], new ProjectAttachment(codes[i], 1, "", "", "", "", "", "").getFileType());
            assertEquals(codes[i], new ProjectAttachment(types[i], 1, "", "", "", "", "", "").getType());
        }
        // A code outside the table, 42 here, is expected to give NOTYPE, and NOTYPE gives back -1.
        assertEquals(ProjectAttachment.FileType.NOTYPE, new ProjectAttachment(42, 1, "", "", "", "", "", "").getFileType());
        assertEquals(-1, new ProjectAttachment(ProjectAttachment.FileType.NOTYPE, 1, "", "", "", "", "", "").getType());
        // Wrapping an attachment of code 6 in a ProjectAttachmentVirtualTour is expected to keep
        // code 6, not to switch to VIRTUALTOUR's 2.
        assertEquals(6, new ProjectAttachmentVirtualTour(new ProjectAttachment(6, 1, "", "", "", "t.zip", "", "")).getType());
    }

    @Test
    public void projectInfoPathsAreRelativeToTheProjectFolder() {
        LocalProject project = project("P1", "Kitchen");
        project.addAttachment(new ProjectAttachment(ProjectAttachment.FileType.VIRTUALTOUR, 1, "Tour", "", "",
                "projects\\K1\\P1\\att\\tour.zip", "", ""));
        // The attachment path is stored with backslashes and the full projects\K1\P1 prefix. The
        // XML is expected to make it relative to the project folder, use '/', and swap tour.zip
        // for a tour folder holding pano_complete0.jpg.
        Document info = new LocalProjectXMLSerialized(context).toXml(project);
        assertEquals("preview.jpg", info.getElementsByTagName("preview").item(0).getTextContent());
        assertEquals("att/tour/pano_complete0.jpg", info.getElementsByTagName("panosx").item(0).getTextContent());
        // No right-eye picture on disk: the left one stands for both.
        assertEquals("att/tour/pano_complete0.jpg", info.getElementsByTagName("panodx").item(0).getTextContent());
        // The first description element is expected to be the attachment's "Tour", not the
        // project's "Kitchen".
        assertEquals("Tour", info.getElementsByTagName("description").item(0).getTextContent());
    }
}
