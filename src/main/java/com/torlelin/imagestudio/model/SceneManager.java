package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageElement;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.recorder.CapturedImage;
import com.torlelin.utils.ProgressListener;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Singleton that keeps the project's scene list and the index of the scene being viewed. At most
 * one scene is kept loaded; the others stay released.
 */
public class SceneManager implements ModelListener
{
    private static Logger _log = null;
    private static SceneManager instance = new SceneManager();
    LinkedList<Scene> scenes = new LinkedList<Scene>();
    /**
     * -1 means no scene is selected. Otherwise it indexes into scenes, and every change goes
     * through setCurrentIndex so inactive scenes get released.
     */
    private int currentIndex = -1;
    
    private SceneManager() {}
    
    public static SceneManager getInstance() {
        return instance;
    }
    
    /**
     * Replaces the shared instance with a fresh one, discarding all scenes it held.
     */
    public static void drop() 
    {
        instance = new SceneManager();
    }
    
    public static File getScenesDir(ProjectSettings projectSettings) 
    {
        return new File(projectSettings.getBaseDirectory(), "scenes");
    }
    
    public File getSceneFile(String name) 
    {
        return new File(SceneManager.getScenesDir(ProjectModel.getInstance().getProject()), name);
    }
    
    public synchronized int getSceneCount() 
    {
        return scenes.size();
    }
    
    /**
     * Assumes a scene is selected. With currentIndex at -1, the remove call throws.
     */
    public synchronized void deleteCurrentScene() 
    {
        // Remove the current scene from the scene list:
        Scene scene;
        scene = scenes.remove(getCurrentIndex());
        
        // Flush the version of the scene image cached by Java:
        if (scene.getImage() != null)
            scene.getImage().flush();
        
        // Delete the scene file and its associated xml and properties files (if they exist):
        File sceneFile = scene.getFile();
        
        // Files are deleted only when the scene lives directly in the project's scenes directory,
        // so scenes loaded from other places stay on disk.
        if (getScenesDir(ProjectModel.getInstance().getProject()).equals(sceneFile.getParentFile())) 
       	{
            File sceneProperties;
            File sceneXML;
            
            // Companion files are named by appending a suffix to the full image name, for example
            // scene.123.png.properties.
            sceneProperties = new File(sceneFile.getParentFile(), sceneFile.getName() + ".properties");

            if (!scene.getFile().delete())
                getLogger().warn("Failed to delete scene " + scene.getFile().getName());
            
            sceneXML = new File(sceneFile.getParentFile(), sceneFile.getName() + ".dump.xml");
            
            if (sceneProperties.exists()) sceneProperties.delete();
            
            if (sceneXML.exists()) sceneXML.delete();
        }
        
        // Update the current index and notify the model that the current scene has changed:
        if (getCurrentIndex() == scenes.size()) 
        {
            setCurrentIndex(getCurrentIndex() - 1);
        }
        
        if (getCurrentIndex() >= 0) 
            ProjectModel.getInstance().setCurrentScene(scenes.get(getCurrentIndex()));
        else
            ProjectModel.getInstance().setCurrentScene((Scene)null);
    }
    
    /**
     * Deletes all scenes.
     */
    public synchronized void deleteAllScenes() 
    {
        // Flush all images and delete the scene objects:
        for (Scene scene : scenes) 
        {
            // Releases each scene before the list is cleared so that no scene image stays held.
            scene.release();
        }
        
        scenes.clear();
        
        // Update the scene index and notify the model that the current scene has changed:
        setCurrentIndex(-1);
        ProjectModel.getInstance().setCurrentScene((Scene)null);
        
        // Delete all files in the scenes directory:
        File[] sceneFiles = getScenesDir(ProjectModel.getInstance().getProject()).listFiles();
        
        // listFiles returns null when the directory is missing or can't be read. Everything in
        // memory is already cleared by then.
        if (sceneFiles == null) 
        {
            getLogger().error("Failed to access scenes directory");
            return;
        }
        
        // Deletes every file in the directory, not only scene images.
        for (File file : sceneFiles) 
        {
            file.delete();
        }
        
        getLogger().info("All scenes successfully deleted");
    }
    
    /**
     * @return <code>true</code> if there is a "next" scene, <code>false</code> otherwise
     */
    public synchronized boolean hasNext() 
    {
        // With no scenes this compares -1 with -1, so it returns false.
        return getCurrentIndex() < getLastIndex();
    }
    
    public boolean hasPrevious() 
    {
        return getCurrentIndex() > 0;
    }
    
    public synchronized void previous() 
    {
        selectScene(getCurrentIndex() - 1);
    }
    
    public synchronized void next() 
    {
        selectScene(getCurrentIndex() + 1);
    }
    
    public void goToFirst() 
    {
        selectScene(0);
    }
    
    public synchronized void goToLast() 
    {
        selectScene(getLastIndex());
    }
    
    /**
     * @return the index of the last scene
     */
    private synchronized int getLastIndex() 
    {
        return getSceneCount() - 1;
    }
    
    /**
     * Clamps out-of-range indexes to the valid range. On an empty list the index becomes -1 and
     * scenes.get throws.
     */
    private synchronized void selectScene(int newIndex) 
    {
        if (newIndex >= scenes.size()) 
        {
            newIndex = getLastIndex();
        } 
        else if (newIndex < 0) 
        {
            newIndex = 0;
        }
        
        setCurrentIndex(newIndex);
        ProjectModel.getInstance().setCurrentScene(scenes.get(getCurrentIndex()));
        
        // Re-select the current object:
        ImageElement currObj = ObjectsTableModel.getInstance().getCurrentObj();
        
        if (currObj != null) 
            ProjectModel.getInstance().selectObjects(currObj);
    }
    
    public synchronized void selectSceneByNumber(String numberString) 
    {
        int num = 0;
        
        try 
        {
            num = Integer.parseInt(numberString);
        } 
        catch (NumberFormatException e) {
            // num is going to be zero anyway, so we don't care about the error
        }
        
        // Accepts 1-based numbers. Unparsable or out-of-range input falls back to reselecting the
        // current scene.
        if (num >= 1 && num <= getSceneCount())
            selectScene(num - 1);
        else {
            getLogger().debug("Invalid scene index \"" + numberString + "\"");
            selectScene(getCurrentIndex());
        }
    }

    /**
     * Releases all the scenes that aren't currently viewed by the user and loads the current one.
     * This method should be called whenever the current scene is changed (because of a selection or an appending of new scenes).
     */
    private void releaseInactiveScenes() 
    {
        synchronized (this) 
        {
            int sceneIndex = getCurrentIndex();
            
            // Releases every scene except the current one. This keeps memory to a single loaded
            // image.
            for (int i=0; i<scenes.size(); i++) 
            {
                if (i != sceneIndex) 
                {
                    Scene scn = scenes.get(i);
                    scn.release();
                }
            }
            if (sceneIndex != -1) 
                scenes.get(sceneIndex).load();
        }
        
        // Runs outside the lock so that collection doesn't stall other threads that are waiting on
        // this manager.
        System.gc();
    }
    
    /**
     * Creates or appends a new scene to the Project.
     * 
     * @param capturedImage An image acquired from a device and containing UI information.
     */
    public void addScene(CapturedImage capturedImage) 
    {
        addSceneFromFile(capturedImage, null);
    }
    
    /**
     * Creates or appends a new scene to the Project.
     * If no file is given, a new one will be created to store the scene's data.
     * 
     * @param capturedImage An image acquired from a device and containing UI information.
     * @param file The File to contain information about the scene.
     */
    public Scene addSceneFromFile(CapturedImage capturedImage, File file) 
    {
        if (file == null)
            file = createSceneFile();
        
        Scene scene = createScene(capturedImage, file);
        insertScene(scene, true);
        return scene;
    }

    public static void releaseScene(Scene scene) 
    {
        if (scene != null) scene.release();
    }
    
    /**
     * @return A new Scene built from the given image and with the given File, which is to either contain existing Scene data or be used for saving a new Scene.
     * Note: the scene is not inserted into the scene list.
     */
    public Scene createScene(CapturedImage capturedImage, File file) 
    {
        Scene scene = new Scene(capturedImage.image, file ,capturedImage.originator, capturedImage.width, capturedImage.height);
        scene.setScreenView(capturedImage.screenView);
        scene.write();
        return scene;
    }
    
    /**
     * Writes the given Scene to the file system and inserts the Scene into the scene list.
     */
    public void saveScene(Scene scene) 
    {
        scene.write();
        insertScene(scene, true);
    }
    
    /**
     * @return A new File to be used for storage of Scene data.
     */
    public File createSceneFile() 
    {
        // The millisecond timestamp in the name is what SceneFileFilter matches and
        // SceneFileComparator sorts on. Two calls in the same millisecond produce the same name.
        return SceneManager.getInstance().getSceneFile("scene." + System.currentTimeMillis() + ".png"); 
    }
    
    //---------------------- ModelListener interface methods --------------------------------------------------------------------------------
    
    @Override
    public void projectChange(ProjectSettings projectSettings, ProgressListener progLis) 
    {
        synchronized (this) 
        {
            scenes.clear();
        }
        // Listing and sorting happen outside the lock. Scenes are appended later on a background
        // thread.
        File[] sceneFiles = getScenesDir(projectSettings).listFiles(new SceneFileFilter(this));
        
        if (sceneFiles == null) 
        {
            // The project has no scenes
            sceneFiles = new File[0];
        }
        
        // Sort sceneFiles in ascending order of the timestamp in their names:
        Arrays.sort(sceneFiles, new SceneFileComparator(this));

        SceneLoaderThread scnThread = new SceneLoaderThread(this, "load-scn-files", sceneFiles);
        
        scnThread.start();
    }

    synchronized void appendSceneFile(File sceneFile, boolean select) 
    {
        // Scenes read from disk get an unknown device kind and a size of -1 by -1.
        Scene scene = new Scene(sceneFile, select, DeviceKind.UNKNOWN, -1, -1);
        insertScene(scene, false);
    }
    
    /**
     * Inserts a new scene into the Project's scene list. 
     * If the scene list was at its maximum size (configured by MAX_SCENES), the earliest scene in the list will be removed.
     */
    private synchronized void insertScene(Scene scn, boolean select) 
    {
        scenes.addLast(scn);
        
        // Remove the scene with the lowest index if the list is at its maximum size:
        if (scenes.size() > StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.MAX_SCENES))
            scenes.removeFirst();

        // Select the appended scene if requested:
        if (select) 
        {
            // Always selects the newest scene, which is the last one in the list.
            setCurrentIndex(getLastIndex());
            ProjectModel.getInstance().setCurrentScene(scn);
        }
    }
    
    public synchronized Scene getCurrentScene() 
    {
        if (getCurrentIndex() == -1) return null;
        return scenes.get(getCurrentIndex());
    }
    
    public synchronized void releaseAllScenes() 
    {
        for (Scene scene : scenes) 
        {
            scene.release();
        }
    }
    
    @Override
    public void sceneChanged(SceneInfo scnD) {}
    
    @Override
    public void currentZoneChanged(Zone zone) {}
    
    @Override
    public void objectSelectionChanged(ImageElement[] objects) {}
    
    @Override
    public void zoneChanged(Zone zone) {}

    @Override
    public void zoneSaveAll(){}

    @Override
    public synchronized boolean closeProject(boolean canCancel) 
    {
        scenes = new LinkedList<Scene>();
        setCurrentIndex(-1);
        return true;
    }

    /**
     * Finds a scene by its scene file name.
     * @param fName scene file name
     * @return the first scene reference that matches the given file name. null if not exists.
     */
    public synchronized Scene findSceneByName (String fName)
    {
        Scene scn = null;
        // Looks in the scenes directory for the bare file name. If it isn't there, nothing is
        // searched, even if a scene has that name.
        File checkfExists = SceneManager.getInstance().getSceneFile(new File(fName).getName());
        if (!checkfExists.exists())
            return scn;

        // search from the last scene to the first
        for (int i = getLastIndex(); i >= 0; --i)
        {
            scn = scenes.get(i);
            if (scn.getFile().getName().equals(fName))
                return scn;
        }
        return null;
    }

    @Override
    public void testChanged(String testName) {
        // empty
    }

    /**
     * find a scene by it's filename, and add it if it doesn't exist. 
     * @param inFile a file to import
     * @return  scene for the give input file. returns null if file could not be added
     */
    public Scene findOrAppendScene(File inFile) 
    {
        Scene res = null;
        if (inFile == null || !inFile.canRead()) 
        {
            getLogger().debug("Image " + inFile + " either does not exist or is inaccessible");
            return res;
        }

        synchronized (this) 
        {
            boolean append = false;
            // Runs at most two passes: the first searches the list, then appends the file and
            // searches again. If the second pass misses, the loop breaks and null is returned.
            for (int i = 1; i>= 0; --i) 
            {
                int len = getLastIndex();
                for (int j = len; j >= 0; --j) 
                {
                    Scene scene = scenes.get(j);
                    if (scene.getFile().equals(inFile)) 
                    {
                        // found the scene! return it
                        selectScene(j); // same as selectSceneByNumber(), except our index is 0 based
                        return scene;
                    }
                }
                if (!append) 
                {
                    getLogger().debug("No scene matching " + inFile + " was found. Attempting to append one...");
                    appendSceneFile(inFile, true);
                    append = true;
                } 
                else 
                {
                    // we finished append, we didn't find a scene object after append, this is an error
                    break;
                }
            }
        }
        getLogger().error("No scene matching " + inFile + " was eventually found");
        return null;
    }


    /**
     * getCurrentIndex is synchronized because the loader thread reads the index together with
     * scenes.
     */
    public synchronized int getCurrentIndex() 
    {
        return currentIndex;
    }

    /**
     * Every index change releases inactive scenes and loads the new current one.
     */
    private synchronized void setCurrentIndex(int currentIndex) 
    {
        this.currentIndex = currentIndex;
        releaseInactiveScenes();
    }
    
    private static Logger getLogger() 
    {
        if (_log == null) _log = Log4jConfig.getLogger(SceneManager.class);
        return _log;
    }
}
