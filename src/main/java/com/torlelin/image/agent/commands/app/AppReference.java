/*
 * Pairs an application path with an application id for launching.
 */
package com.torlelin.image.agent.commands.app;

class AppReference {
    private long id;
    private String applicationPath;

    public AppReference(String applicationPath, long id) {
        this.applicationPath = applicationPath;
        this.id = id;
    }

    /**
     * Uses -1 as the id when only a path is known, as LaunchAppCommand does for file paths, URLs
     * and identifiers without a version.
     */
    public AppReference(String applicationPath) {
        this(applicationPath, -1);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }
}
