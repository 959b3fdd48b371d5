/*
 * Wraps the cloud's REST endpoints as static calls. Each builds a URL under
 * DomusServer.SERVER_URL, calls ConnectionManager.connect and, where the answer is XML, turns it
 * into objects through the shared Parser instances. connect returns null on an I/O failure, which
 * the parsers pass on as null. It throws HttpRetryException on any status other than 200, which
 * some methods swallow and others let through. Private calls take a token and prefix it with
 * AUTH_TOKEN.
 */
package com.calretor.domus3d360.cloudServices;

import android.util.Base64;

import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.Project;
import com.calretor.domus3d360.project.RemoteProject;
import com.calretor.domus3d360.utilities.HttpRetryException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to make the REST requests to the server.
 */
public final class RESTinterrogations {
    
    /**
     * Authorization header prefixes; the trailing space separates scheme from credentials, so
     * "Token " plus abc gives "Token abc".
     */
    public static final String AUTH_BASIC = "Basic ";
    public static final String AUTH_TOKEN = "Token ";
    
    private static final String PARAM_START = "start";
    private static final String PARAM_COUNT = "count";

    /**
     * GET without authentication, here and in checkUpdates. Gives the raw body, or null on an I/O
     * failure; a non-200 status is thrown to the caller.
     */
    public static String getVersion(){
        return ConnectionManager.connect(DomusServer.SERVER_URL + DomusServer.SEPARATOR + DomusServer.P_VERSION, ConnectionManager.Method.GET, null);
    }

    public static String checkUpdates(){
        return ConnectionManager.connect(DomusServer.SERVER_URL + DomusServer.SEPARATOR + DomusServer.P_UPDATES, ConnectionManager.Method.GET, null);
    }

    /**
     * Fetches pages through the start and count query parameters: start 0, then 30, 60 and so on,
     * adding each new page to the result.
     */
    private static List<RemoteProject> downloadProjectList(String url, String authentication) {

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(PARAM_START, "0");
        parameters.put(PARAM_COUNT, "30");

        String xmlProjectList;
        List<RemoteProject> totalProjectList = new ArrayList<RemoteProject>();
        List<RemoteProject> receivedProjectList;

        boolean iterate = true;

        try {
            while (iterate) {
                xmlProjectList = ConnectionManager.connect(DomusServer.SERVER_URL + DomusServer.SEPARATOR + url ,
                ConnectionManager.Method.GET,
                authentication,
                parameters);

                // An empty or failed answer ends paging with the projects gathered so far.
                if (xmlProjectList == null || xmlProjectList.isEmpty()) {
                    break;
                }

                receivedProjectList = Parser.PROJECT_LIST_PARSER.parse(xmlProjectList);

                // The server repeats the last page once the list is exhausted
                if (totalProjectList.containsAll(receivedProjectList)) {
                    // Also reached for an empty page, since an empty list is contained in any
                    // list. Matching uses RemoteProject's equals.
                    iterate = false;
                } else {
                    totalProjectList.addAll(receivedProjectList);
                    // Advances by the fixed page size; for example, start 30 becomes 60.
                    parameters.put(PARAM_START, String.valueOf(Integer.parseInt(parameters.get(PARAM_START)) + 30));
                }
            }
        } catch (HttpRetryException e) {
            // Only an unauthorized status reaches the caller. Any other error status ends paging
            // and returns the partial list.
            if (e.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw e;
            }
        }

        return totalProjectList;
    }

    /**
     * An error status is not caught here and reaches the caller. An I/O failure gives null through
     * the parser.
     */
    public static LocalProject downloadProject(String url, String authentication) {
        String xmlProjectData = ConnectionManager.connect(DomusServer.SERVER_URL + DomusServer.SEPARATOR + url ,
                                                            ConnectionManager.Method.GET,
                                                            authentication);
        return Parser.PROJECT_PARSER.parse(xmlProjectData);
    }

    public static List<RemoteProject> downloadPublicProjectList() {
        return downloadProjectList(DomusServer.P_PROJECTS, null);
    }

    /**
     * Same paging as the public list, but under projects/<keycode> and with a Token header.
     */
    public static List<RemoteProject> downloadPrivateProjectList(String keycode, String authentication) {
        String authorization = AUTH_TOKEN + authentication;
        String path = DomusServer.P_PROJECTS + DomusServer.SEPARATOR + keycode;
        return downloadProjectList(path, authorization);
    }

    public static LocalProject downloadPublicProject(Project project) {
        String path = DomusServer.P_PROJECTS + DomusServer.SEPARATOR + project.getKeycode() + DomusServer.SEPARATOR + project.getProject_id();
        return downloadProject(path, null);
    }
    
    /**
     * The path is projects/<keycode>/<project keycode>/<project id>, for example projects/u1/p9/4.
     */
    public static LocalProject downloadPrivateProject(String keycode, String authentication, Project project) {
        String authorization = AUTH_TOKEN + authentication;
        String path = DomusServer.P_PROJECTS + DomusServer.SEPARATOR + keycode + DomusServer.SEPARATOR + project.getKeycode()
                                                                                                    + DomusServer.SEPARATOR + project.getProject_id();
        return downloadProject(path, authorization);
    }

    /**
     * Sends a POST to auth carrying only the Basic header, with no parameters and so no body, and
     * parses the returned token. A null authString or any error status gives null.
     */
    public static String login(String authString) {
        String token = null;

        if (authString != null) {
            // authString is Base64-encoded exactly as given, after the Basic prefix. NO_WRAP: a
            // trailing newline would make the header value invalid.
            String authData = AUTH_BASIC + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

            try {
                String xmlToken = ConnectionManager.connect(DomusServer.SERVER_URL + DomusServer.SEPARATOR + DomusServer.P_AUTH,
                                                                ConnectionManager.Method.POST,
                                                                authData);

                token = Parser.AUTH_PARSER.parse(xmlToken);
            } catch (HttpRetryException e) {
            }
        }

        return token;
    }

    /**
     * GET on projects/tokens/<token> without an Authorization header. An error status gives null
     * instead of being thrown.
     */
    public static LocalProject downloadTokenProject(String token) {
        LocalProject project = null;

        try {
            String xmlProject = ConnectionManager.connect(DomusServer.SERVER_URL + DomusServer.SEPARATOR + DomusServer.P_PROJECTS + DomusServer.SEPARATOR + DomusServer.P_TOKEN + DomusServer.SEPARATOR + token,
                                                        ConnectionManager.Method.GET,
                                                        null);

            project = Parser.PROJECT_PARSER.parse(xmlProject);

        } catch (HttpRetryException e) {
        }

        return project;
    }

    /**
     * POST to users/<keycode>/ratings/<project keycode>/<project id> with no body. The response is
     * discarded, and an error status is thrown to the caller.
     */
    public static void rateProject(String keycode, String authentication, Project project){
        String authorization = AUTH_TOKEN + authentication;

        String path = DomusServer.P_USERS + DomusServer.SEPARATOR + keycode + DomusServer.SEPARATOR  +
                      DomusServer.P_RATINGS + DomusServer.SEPARATOR +
                      project.getKeycode() + DomusServer.SEPARATOR + project.getProject_id();

        ConnectionManager.connect(DomusServer.SERVER_URL + DomusServer.SEPARATOR + path, ConnectionManager.Method.POST, authorization);
    }
}
