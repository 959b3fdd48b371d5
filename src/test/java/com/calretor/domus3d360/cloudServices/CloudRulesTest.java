package com.calretor.domus3d360.cloudServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.calretor.domus3d360.Screens;
import com.calretor.domus3d360.dataPersistence.FilesHelper;
import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.RemoteProject;
import com.calretor.domus3d360.utilities.HttpRetryException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    private Context context;

    @Before
    public void device() {
        Screens.cloud();
        Screens.device();
        context = RuntimeEnvironment.getApplication();
    }

    private static int statusOf(Runnable call) {
        try {
            call.run();
        } catch (HttpRetryException e) {
            return e.getResponseCode();
        }
        fail("no HttpRetryException");
        return 0;
    }

    @Test
    public void pagingEndsWhenTheServerRepeatsItsLastPage() {
        List<RemoteProject> projects = RESTinterrogations.downloadPublicProjectList();
        assertEquals(3, projects.size());
        assertEquals(3, new HashSet<>(projects).size());
    }

    @Test
    public void unauthorizedAnswersReachTheCallers() {
        assertNull(RESTinterrogations.login("demo:wrong"));
        assertEquals(401, statusOf(new Runnable() {
            public void run() {
                RESTinterrogations.downloadPrivateProjectList("demo", "unknown-token");
            }
        }));
        final RemoteProject project = RESTinterrogations.downloadPublicProjectList().get(0);
        assertEquals(401, statusOf(new Runnable() {
            public void run() {
                RESTinterrogations.rateProject("demo", "unknown-token", project);
            }
        }));
    }

    @Test
    public void otherNon200AnswersAreReported() {
        assertEquals(404, statusOf(new Runnable() {
            public void run() {
                ConnectionManager.connect(DomusServer.SERVER_URL + "/projects/K1/NO-SUCH", ConnectionManager.Method.GET, null);
            }
        }));
        assertNull(RESTinterrogations.downloadTokenProject("NO-SUCH-TOKEN"));

        LocalProject missing = new LocalProject("P9", "K1", "V1", "C1", "", "companies/C1/logo.png", "", "", "", "", "0", "",
                0, 0, 0, 0, "projects/K1/P9/preview.jpg");
        FilesHelper files = new FilesHelper(context);
        assertEquals(404, new FileDownloaderToFile(missing, files, context).downloadPublicPreview());
        assertFalse(files.getManager().openFile(missing.getLocalPreview()).exists());
    }

    @Test
    public void zipEntriesOutsideTheFolderAreRefused() throws Exception {
        File folder = new File(context.getCacheDir(), "tour");
        File zip = new File(context.getCacheDir(), "evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("inside.txt"));
        out.write('a');
        out.putNextEntry(new ZipEntry("../outside.txt"));
        out.write('b');
        out.close();

        FileDownloaderToFile downloader = new FileDownloaderToFile(null, new FilesHelper(context), context);
        assertFalse(downloader.unzip(null, zip.getPath(), folder.getPath()));
        assertFalse(downloader.unzipVision3d(zip.getPath(), folder.getPath()));
        assertFalse(new File(context.getCacheDir(), "outside.txt").exists());
        assertFalse(new File(folder, "inside.txt").exists());
        assertTrue(zip.delete());
    }
}
