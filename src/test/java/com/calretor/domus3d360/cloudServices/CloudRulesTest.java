/*
 * Checks the rules of the cloud layer against the stub cloud and against one-shot loopback peers.
 * It covers paging of the public list, how 401 and other non-200 answers reach callers, and the
 * form body of a POST. It also covers a cut-off answer or failed write counting as no success,
 * time stamps on parsed projects, backslash paths, a tour without XML, and zip entries that would
 * leave their folder. Before each test, the stub cloud is started and device storage prepared.
 * statusOf turns an expected HttpRetryException into its status code.
 */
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
import com.calretor.domus3d360.project.ProjectAttachment;
import com.calretor.domus3d360.project.ProjectFile;
import com.calretor.domus3d360.project.RemoteProject;
import com.calretor.domus3d360.utilities.HttpRetryException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    /**
     * The Robolectric application, set before each test.
     */
    private Context context;

    @Before
    public void device() {
        Screens.cloud();
        Screens.device();
        context = RuntimeEnvironment.getApplication();
    }

    /** Answers one request on loopback with the given raw bytes, then hangs up; keeps the request. */
    private static final class OneShotPeer extends Thread {
        /**
         * Port 0 lets the system pick a free port; the backlog is 1 and the socket is bound to
         * loopback only. It is opened in the initializer, so url() works as soon as the
         * constructor returns.
         */
        private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        private final String answer;
        private final StringBuilder request = new StringBuilder();

        OneShotPeer(String answer) throws IOException {
            this.answer = answer;
            // The socket is already bound before the thread starts, so a client that connects
            // before accept() waits in the backlog.
            start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getLocalPort() + "/peer";
        }

        @Override
        public void run() {
            // Try-with-resources closes both sockets after one answer, so each peer serves a
            // single request.
            try (ServerSocket listening = server; Socket peer = listening.accept()) {
                InputStream in = peer.getInputStream();
                int c;
                while (request.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) request.append((char) c);
                Matcher length = Pattern.compile("Content-Length: (\\d+)", Pattern.CASE_INSENSITIVE).matcher(request);
                // Then reads exactly Content-Length more bytes of body, or none without that
                // header. For "note=a%26b+c" that is 12 bytes.
                for (int n = length.find() ? Integer.parseInt(length.group(1)) : 0; n > 0; n--) request.append((char) in.read());
                // The answer is written byte for byte as given, so a malformed or cut-off answer
                // reaches the client unchanged.
                peer.getOutputStream().write(answer.getBytes("UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the call and returns the response code of the HttpRetryException it throws. The test
     * fails if nothing is thrown; the final return is only there for the compiler.
     */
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
        // The stub repeats its last page. The list must stop there with 3 projects, and the set
        // check counts them as distinct under RemoteProject's equality.
        List<RemoteProject> projects = RESTinterrogations.downloadPublicProjectList();
        assertEquals(3, projects.size());
        assertEquals(3, new HashSet<>(projects).size());
    }

    @Test
    public void unauthorizedAnswersReachTheCallers() {
        // Login with a wrong password returns null. Listing or rating with an unknown token throws
        // instead, carrying 401.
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
                // A missing path makes connect throw with 404, while downloadTokenProject returns
                // null for an unknown token.
                ConnectionManager.connect(DomusServer.SERVER_URL + "/projects/K1/NO-SUCH", ConnectionManager.Method.GET, null);
            }
        }));
        assertNull(RESTinterrogations.downloadTokenProject("NO-SUCH-TOKEN"));

        LocalProject missing = new LocalProject("P9", "K1", "V1", "C1", "", "companies/C1/logo.png", "", "", "", "", "0", "",
                0, 0, 0, 0, "projects/K1/P9/preview.jpg");
        FilesHelper files = new FilesHelper(context);
        // downloadPublicPreview returns the status code, 404, and leaves no file at the preview's
        // local path.
        assertEquals(404, new FileDownloaderToFile(missing, files, context).downloadPublicPreview());
        assertFalse(files.getManager().openFile(missing.getLocalPreview()).exists());
    }

    @Test
    public void aPostSendsItsParametersAsAFormBody() throws Exception {
        OneShotPeer peer = new OneShotPeer("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
        Map<String, String> parameters = new HashMap<>();
        // The form encoding turns & into %26 and the space into +, giving the body checked below.
        parameters.put("note", "a&b c");
        assertEquals("ok", ConnectionManager.connect(peer.url(), ConnectionManager.Method.POST, null, parameters));
        peer.join();
        // The captured request doubles as the failure message.
        assertTrue(peer.request.toString(), peer.request.toString().endsWith("\r\n\r\nnote=a%26b+c"));
    }

    @Test
    public void aBrokenAnswerOrAFailedWriteIsNoSuccess() throws Exception {
        // A chunked answer whose one 10-byte chunk, hex a, is never followed by the closing zero
        // chunk before the peer hangs up. connect returns null for it, and downloadFile returns 0.
        String dropped = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n<progetti>\r\n";
        assertNull(ConnectionManager.connect(new OneShotPeer(dropped).url(), ConnectionManager.Method.GET, null));
        FileDownloaderToFile downloader = new FileDownloaderToFile(null, new FilesHelper(context), context);
        assertEquals(0, downloader.downloadFile(new OneShotPeer(dropped).url(), ConnectionManager.Method.GET, null, null, "dropped.bin"));
        // A full disk: every write to /dev/full fails.
        Files.createSymbolicLink(new File(context.getExternalFilesDir(null), "full.bin").toPath(), Paths.get("/dev/full"));
        String whole = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello";
        // The whole answer arrives, but writing to the linked file fails, so downloadFile returns
        // 0 here as well.
        assertEquals(0, downloader.downloadFile(new OneShotPeer(whole).url(), ConnectionManager.Method.GET, null, null, "full.bin"));
    }

    @Test
    public void parsedProjectsAreStampedWithTheTimeInSeconds() {
        // The current time in seconds. Both the listed and the downloaded stamps must lie within
        // 60 of it, which a value in milliseconds would not.
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        RemoteProject listed = RESTinterrogations.downloadPublicProjectList().get(0);
        assertTrue(String.valueOf(listed.getProjectUpdated()), Math.abs(listed.getProjectUpdated() - now) < 60);
        LocalProject downloaded = RESTinterrogations.downloadPublicProject(listed);
        assertTrue(String.valueOf(downloaded.getProjectUpdated()), Math.abs(downloaded.getProjectUpdated() - now) < 60);
    }

    @Test
    public void backslashFilePathsDownloadAndATourWithoutItsXmlStopsNothing() throws Exception {
        // File and attachment paths use backslashes. The download must still store brochure.pdf in
        // the att folder.
        LocalProject project = new LocalProject("P2", "K1", "V1", "C1", "", "companies\\C1\\logo.png", "", "", "", "", "0", "",
                0, 0, 0, 0, "projects/K1/P2/preview.jpg");
        project.addFile(new ProjectFile("projects\\K1\\P2\\att\\brochure.pdf", "", 0, 0, 0));
        project.addAttachment(new ProjectAttachment(ProjectAttachment.FileType.VIRTUALTOUR, 1, "Tour", "", "",
                "projects\\K1\\P2\\att\\tour.zip", "", ""));
        File att = new File(context.getExternalFilesDir(null), "projects/K1/P2/att");
        // mkdirs returning true shows the folder did not exist before the test.
        assertTrue(att.mkdirs());
        // The tour zip already on disk holds only readme.txt. Download still completes and writes
        // projectInfo.xml.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(att, "tour.zip")));
        zip.putNextEntry(new ZipEntry("readme.txt"));
        zip.write('a');
        zip.close();

        new FileDownloaderToFile(project, new FilesHelper(context), context).download();
        assertTrue(new File(att, "brochure.pdf").isFile());
        assertTrue(new File(att, "projectInfo.xml").isFile());
    }

    @Test
    public void zipEntriesOutsideTheFolderAreRefused() throws Exception {
        // The zip holds an entry inside the target, then "../outside.txt". Both unzip methods
        // return false, nothing lands outside, and not even the inside entry is kept.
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
