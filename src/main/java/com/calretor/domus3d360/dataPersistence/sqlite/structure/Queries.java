package com.calretor.domus3d360.dataPersistence.sqlite.structure;

import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.Project;
import com.calretor.domus3d360.project.RemoteProject;

import java.util.List;

/**
 * Project storage contract. Local projects are those marked as downloaded, and remote ones are
 * split into public and private.
 */
public interface Queries {
    public List<LocalProject> getLocalProjects();
    public long putLocalProject(LocalProject p);
    public LocalProject getOneLocalProjectById(String id) throws Exception;

    public List<RemoteProject> getRemotePublicProjects();
    public List<RemoteProject> getRemotePrivateProjects();

    public RemoteProject getOneRemoteProjectById(String id);

    public long putRemoteProject(RemoteProject projectData);
    public long putRemotePrivateProject(RemoteProject remoteProject);
    public long deleteLocalProject(Project project);
    public long putTokenProject(LocalProject project);

    /**
     * The v1 implementation reads filter as a substring filter on description, company and
     * customer name. It reads orderBy as a SettingsPreferences.Order name that picks the sort.
     * Either may be null or empty.
     */
    List<LocalProject> getLocalProjects(String filter, String orderBy);

    List<RemoteProject> getRemotePrivateProjects(String filter, String orderBy);

    List<RemoteProject> getRemotePublicProjects(String filter, String orderBy);
}
