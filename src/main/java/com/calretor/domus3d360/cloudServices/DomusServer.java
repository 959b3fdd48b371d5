package com.calretor.domus3d360.cloudServices;

/**
 * Class to define the different addresses and parameters of the REST services.
 */
public class DomusServer {
    /**
     * The system property domus.server points the client at another server, such as the stub
     * cloud; without it the default host is used.
     */
    public static final String HOST = System.getProperty("domus.server", "https://cloud.service.example");
    public static final String DOMUS = "api/domus3d/cloud";
    public static final String CLOUD_VERSION = "v2";
    /**
     * SERVER_URL has no trailing slash. Callers add SEPARATOR before each path segment, e.g.
     * SERVER_URL + "/" + P_VERSION.
     */
    public static final String SERVER_URL = HOST + "/" + DOMUS + "/" + CLOUD_VERSION;
    public static final String SEPARATOR = "/";
    public static final String P_PROJECTS ="projects";
    public static final String P_FILES ="files";
    public static final String P_AUTH ="auth";
    public static final String P_TOKEN ="tokens";
    public static final String P_VERSION = "version";
    public static final String P_IMAGES = "images";
    public static final String P_COMPANIES = "companies";
    public static final String P_RESOURCES = "resources";
    public static final String P_USERS = "users";
    public static final String P_RATINGS = "ratings";
    public static final String P_UPDATES="updates";


    /**
     * Holds constants only, so it is never instantiated.
     */
    private DomusServer(){
    }
}
