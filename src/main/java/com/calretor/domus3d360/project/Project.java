/*
 * The identity contract of a project (project id, keycode and variant id), which the list managers
 * bind their project type to.
 */
package com.calretor.domus3d360.project;

public interface Project {
    public String getProject_id();
    public String getKeycode();
    public String getProjectVariantId();
}
