/*
 * Loads a list of scene files on a separate thread, appending each file to the manager in array
 * order, then selects the first scene and hands it to the project model.
 */
package com.torlelin.imagestudio.model;

import java.io.File;

class SceneLoaderThread extends Thread
{
    final File[]			files;
    final SceneManager		manager;
    
    SceneLoaderThread(SceneManager Outer, String name, File[] theFiles) 
    {
        super(name);
        manager = Outer;
        files = theFiles;
    }
    
    @Override
    public void run() 
    {
        synchronized (this) 
        {
            for (int i = 0; i < files.length; i++) 
            {
                boolean sel = false;
                // Only the first file is flagged as selected.
                if (i == 0) sel = true; // This will avoid multiple Scene selections.
                
                manager.appendSceneFile(files[i], sel);
            }
            
            // On an empty list, goToFirst would reach scenes.get(-1) and throw.
            if (!manager.scenes.isEmpty()) 
            {
                manager.goToFirst();
                ProjectModel.getInstance().setCurrentScene(
                    manager.scenes.get(manager.getCurrentIndex()));
            }
        }
    }
}
