package com.torlelin.image.agent;

import com.torlelin.imagestudio.model.Scene;

import imagestudio.StudioInstance;

import java.awt.image.BufferedImage;

/**
 * Reads the image of the scene a studio instance shows.
 */
final class SceneImages
{
    private SceneImages()
    {
    }

    /** The image of the instance's scene, or null when there is no instance or no scene. */
    static BufferedImage getImage(StudioInstance instance)
    {
        if (instance == null)
            return null;
        Scene scene = instance.getScene();
        return scene == null ? null : scene.getImage();
    }
}
