/*
 * Holds one cached element lookup: an id, the locator and xpath it was found by, an optional image
 * region, and the app context it came from. The static helpers build composite xpaths for nested
 * and indexed lookups.
 */
package com.torlelin.image.agent.appium.cache;

import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.appium.backend.context.AppContext;

import java.util.Objects;

public class CacheEntry {
    private String locator;
    private final String xpath;

    private ImageRegion resource;

    private final String elementId;
    private AppContext source;

    /**
     * Package-private, so entries are made inside this package, where ElementCache.addEntry
     * assigns the id.
     */
    CacheEntry(String id, String locator, String xpath, ImageRegion resource) {
        this.locator = locator;
        this.xpath = xpath;
        this.resource = resource;
        this.elementId = id;
    }

    public String getId() {
        return elementId;
    }

    public AppContext getSource() {
        return source;
    }

    /**
     * Also replaces the locator with the context's name, so later lookups by the old locator no
     * longer match this entry.
     */
    public void setSource(AppContext source) {
        this.source = source;
        this.locator = source.getSeetestName();
    }

    public String getLocator() {
        return locator;
    }

    public String getXpath() {
        return xpath;
    }

    public String getXpathLocator() {
        return "xpath=" + xpath;
    }

    public void setResource(ImageRegion resource) {
        this.resource = resource;
    }

    public ImageRegion getResource() {
        return resource;
    }

    public void clearResource() {
        this.resource = null;
    }

    /**
     * Overloads rather than overrides Object.equals; matches on both locator and xpath, with two
     * nulls counting as equal.
     */
    public boolean equals(String locator, String xpath) {
        if (!Objects.equals(this.locator, locator)) {
            return false;
        }
        if (!Objects.equals(this.xpath, xpath)) {
            return false;
        }
        return true;
    }

    public static String combineXpath(String parentXpath, String childXpath) {
        if (parentXpath == null || parentXpath.trim().isEmpty()) {
            return childXpath;
        }
        // A leading dot is dropped, so for example parent //a and child .//b give (//a)//b.
        if (childXpath.startsWith(".")) {
            childXpath = childXpath.substring(1);
        }
        return String.format("(%s)%s", parentXpath, childXpath);
    }

    public static String indexXpath(String xpath, int index) {
        // For example xpath //b and index 2 give (//b)[2].
        return String.format("(%s)[%d]", xpath, index);
    }

}
