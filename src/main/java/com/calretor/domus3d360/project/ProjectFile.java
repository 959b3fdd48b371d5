package com.calretor.domus3d360.project;

/**
 * A file of a project as listed by the server. The server path may use backslashes; the local
 * path is the same path with forward slashes, relative to the storage folder.
 */
public class ProjectFile {
    private String path;
    private String hash;
    private int ref1;
    private int ref2;
    private int size;

    public ProjectFile(String path, String hash, int ref1, int ref2, int size) {
        this.path = path;
        this.hash = hash;
        this.ref1 = ref1;
        this.ref2 = ref2;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getLocalPath() {
        return path.replace("\\", "/");
    }
}
