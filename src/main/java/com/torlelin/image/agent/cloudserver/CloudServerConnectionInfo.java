/*
 * Holds a snapshot of one cloud server connection: its state, an optional error, the server
 * version, the projects offered and the project chosen. Each shorter constructor chains down to
 * the five-argument one and passes null for whatever it omits. Every field but the error has a
 * setter, so one object can be updated in place. Callers use isConnected for a yes/no answer,
 * getErrorMessage for text to show, and the two project lookups to turn a project id into a name.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerProjectInfo;

import java.util.Collection;
import java.util.Optional;

public class CloudServerConnectionInfo {
    private String serverVersion;
    private Collection<CloudServerProjectInfo> projects;
    private CloudServerProjectInfo selectedProject;
    /**
     * Every constructor ends in the five-argument one, which assigns this field from its argument,
     * so the value passed in, even null, replaces this default.
     */
    private ConnectionState connectionState = ConnectionState.NEED_TO_CHECK_CONNECTION;
    private CloudServerError error = null;

    /**
     * Keeps the given collection by reference; projects and selectedProject may be null, and
     * nothing checks that selectedProject is one of projects.
     */
    public CloudServerConnectionInfo(ConnectionState connectionState, CloudServerError error, String serverVersion,
                                     Collection<CloudServerProjectInfo> projects, CloudServerProjectInfo selectedProject) {
        this.connectionState = connectionState;
        this.error = error;
        this.serverVersion = serverVersion;
        this.projects = projects;
        this.selectedProject = selectedProject;
    }

    public CloudServerConnectionInfo(ConnectionState connectionState, CloudServerError error, String serverVersion,
                                     Collection<CloudServerProjectInfo> projects) {
        this(connectionState, error, serverVersion, projects, null);
    }

    public CloudServerConnectionInfo(ConnectionState connectionState, CloudServerError error) {
        this(connectionState, error, null);
    }

    public CloudServerConnectionInfo(ConnectionState connectionState, CloudServerError error, String serverVersion) {
        this(connectionState, error, serverVersion, null, null);
    }

    /**
     * Stands for a server that was never configured: getErrorMessage on the result returns "Cloud
     * Server is not defined."
     */
    public static CloudServerConnectionInfo createDisconnected() {
        return new CloudServerConnectionInfo(ConnectionState.DISCONNECTED, CloudServerError.CLOUD_SERVER_NOT_DEFINED);
    }

    public CloudServerProjectInfo getSelectedProject() {
        return selectedProject;
    }

    public void setSelectedProject(CloudServerProjectInfo selectedProject) {
        this.selectedProject = selectedProject;
    }

    public CloudServerConnectionInfo(ConnectionState connectionState) {
        this(connectionState, null, null);
    }

    /**
     * NEED_TO_SELECT_PROJECT also counts as connected; NEED_TO_CHECK_CONNECTION, DISCONNECTED and
     * a null state all give false.
     */
    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.NEED_TO_SELECT_PROJECT;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public CloudServerError getError() {
        return error;
    }

    public Collection<CloudServerProjectInfo> getProjects() {
        return projects;
    }

    public void setProjects(Collection<CloudServerProjectInfo> projects) {
        this.projects = projects;
    }

    /**
     * The name of the project with this id, or null when there is no such project.
     */
    public String getProjectNameById(String projectId) {
        if (projects == null) {
            return null;
        }
        // projectId must be non-null once projects holds any entry, since equals is called on it;
        // with duplicate ids the first in iteration order wins.
        return projects.stream().filter(p -> projectId.equals(p.getId())).map(CloudServerProjectInfo::getName).findFirst().orElse(null);
    }

    public void setError(CloudServerError error) {
        this.error = error;
    }

    /**
     * Never returns null: no error, GENERAL_FAILURE and any constant without a case all give "",
     * so an empty message does not mean there was no error.
     */
    public String getErrorMessage() {
        if (error == null) {
            return "";
        }

        switch (error) {
            case NOT_ASSIGNED_TO_PROJECT:
                return "You are not assigned to project. Please contact cloud administrator.";
            case GENERAL_FAILURE:
                return "";
            case SECURITY_EXCEPTION:
                return "Error establishing secure connection. Please check that your certificate details" +
                        " are valid.";
            case CLOUD_SERVER_NOT_DEFINED:
                return "Cloud Server is not defined.";
            case BAD_CREDENTIALS:
                return "Bad Credentials. Please use correct username and password.";
            case ACCOUNT_LOCKED:
                return "Account is locked. Please contact your Cloud Administrator.";
            case ACCOUNT_EXPIRED:
                return "Account is expired. Please change password in Cloud Web Portal.";
            case ACCOUNT_TEMPORARY:
                return "Account is not activated. Please activate account in Cloud Web Portal.";
            case ACCOUNT_NEEDS_ADMIN_PACKAGE:
                return "This Account requires an admin package license. Please contact your Cloud Administrator";
            default:
                return "";
        }

    }

    /**
     * Unlike getProjectNameById, this returns "" rather than null when nothing matches, and it has
     * no null check on the project list, so projects must be set before a non-empty id is passed;
     * findAny may pick any match when ids repeat.
     */
    public String getProjectName(String projectId) {
        Collection<CloudServerProjectInfo> serverProjects = getProjects();
        if (projectId == null || projectId.isEmpty()) {
            return "";
        } else {
            Optional<CloudServerProjectInfo> currentProject = serverProjects.stream().filter(csProject -> csProject.getId().equals(projectId)).findAny();

            if (currentProject.isPresent()) {
                return currentProject.get().getName();
            }
        }

        return "";
    }

}
