/*
 * Accepts file names ending in .xml in any case, except inside a directory named .metadata;
 * ZoneManager.loadZones lists the project directory with it.
 */
package com.torlelin.imagestudio.model;

import java.io.File;
import java.io.FilenameFilter;

class ProjectFileFilter implements FilenameFilter {
    final ZoneManager manager;

    ProjectFileFilter(ZoneManager zoneManager) {
        this.manager = zoneManager;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (dir.getName().equals(".metadata")) {
            return false;
        }
        return name.toLowerCase().endsWith(".xml");
    }
}
