/*
 * Accepts only files whose whole name is scene, a dot, one or more digits and .png, such as
 * scene.1200.png.
 */
package com.torlelin.imagestudio.model;

import java.io.File;
import java.io.FileFilter;

class SceneFileFilter implements FileFilter
{
    final SceneManager		manager;
    
    SceneFileFilter(SceneManager Outer) 
    {
        manager = Outer;
    }
    
    @Override
    public boolean accept(File pathname) 
    {
        return pathname.getName().matches("scene\\.\\d+\\.png");
    }
}
