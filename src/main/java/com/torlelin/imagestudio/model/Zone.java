/*
 * Describes a zone: a named tree node holding image elements and their template images, with
 * bounds, field names, a backing file, a changed flag and nested zones. ZoneManager edits zones
 * through getElements, searches them through getAllObjects, sets the changed flag after each edit
 * and writes zones whose isChanged is true. The interface holds no state or behaviour itself;
 * implementations decide how objects are created, located and renamed.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.device.screen.Screen;
import com.torlelin.image.ImageElement;
import com.torlelin.image.ObjectContainer;
import com.torlelin.image.ObjectReference;
import com.torlelin.image.TemplateImageApi;
import com.torlelin.image.NamedTreeNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

public interface Zone extends NamedTreeNode {
    @Override
    public String getName();

    public void reset();

    public ArrayList<ImageElement> getAllObjects();

    public ArrayList<ObjectContainer> getElements();

    public ArrayList<TemplateImageApi> getImages();

    public ObjectReference createObject(TemplateImageApi sub, BufferedImage fullImage, int mode, Rectangle scale);

    public Rectangle getBounds();

    public Point findLocation(BufferedImage subSrc, Rectangle boundsFixture);

    public String[] getFieldNames();

    public boolean isCompatibleWith(Zone zone);

    public File getFile();

    /**
     * ZoneManager counts and saves zones by this flag and sets it to true after any edit it makes.
     */
    public boolean isChanged();

    public void setChanged(boolean b);

     ObjectReference addImageObject(String name, BufferedImage image, int type, Rectangle boundBox, Point location, boolean isFully);

    int indexOf(ImageElement imageElement);

    int lastIndexOf(ImageElement imageElement);

    boolean containsZone(Zone child);

    ArrayList<Zone> getZones();

    boolean hasUnsavedChanges();

    boolean renameTo(String newZoneName, boolean b);

    ObjectReference addDeviceObject(Screen screen, Rectangle boundBox);

    ObjectReference addObjectAt(String name, BufferedImage image, boolean isFully, Rectangle boundBox, ObjectReference insertBefore);

    void placeDeviceObject(Screen screen, boolean isFully, Rectangle boundBox);

    String getDescription();
}
