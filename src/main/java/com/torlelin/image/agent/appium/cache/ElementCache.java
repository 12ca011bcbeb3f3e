/*
 * Keeps element lookups in a most-recently-used list: new entries and each hit found by locator
 * and xpath go to the front, and invalidation trims the tail to a fixed size and clears the image
 * regions of what remains, so they must be set again. Ids come from one counter shared by all
 * caches.
 */
package com.torlelin.image.agent.appium.cache;

import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.appium.backend.context.AppContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ElementCache {
    public static final String IDS_KEY = "ids";

    /**
     * Applied only in invalidateCache; addEntry can grow the list past it.
     */
    private static final int MAX_SIZE = 50;

    private LinkedList<CacheEntry> entries = new LinkedList<>();

    /**
     * Static, so ids are unique across caches; the first id handed out is 11.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(10);

    private static String stripXpathPrefix(String locator) {
        if (locator != null && locator.startsWith("xpath=")) {
            return locator.substring("xpath=".length());
        }
        return locator;
    }

    public boolean contains(String locator, String xpath) {
        CacheEntry entry = findEntry(locator, xpath);
        return entry != null;
    }

    public boolean isEmptyEntry(String locator, String xpath) {
        CacheEntry entry = findEntry(locator, xpath);
        // True when the entry is still listed but its region was cleared, as invalidateCache does.
        return entry != null && entry.getResource() == null;
    }

    public ImageRegion getResource(String locator, String xpath) {
        CacheEntry entry = findEntry(locator, xpath);
        return entry == null ? null : entry.getResource();
    }

    public void setResource(String locator, String xpath, ImageRegion resource) {
        // Unlike findEntry, this neither strips an xpath= prefix nor reorders the list, and it
        // updates every matching entry.
        entries.stream().filter(cacheEntry -> Objects.equals(cacheEntry.getLocator(), locator) && Objects.equals(cacheEntry.getXpath(), xpath))
                .forEach(cacheEntry -> cacheEntry.setResource(resource));
    }

    private CacheEntry findEntry(String locator, String xpath) {
        // Lets callers pass either a bare xpath or one built by getXpathLocator.
        xpath = stripXpathPrefix(xpath);
        int index = -1;
        for (int elemIndex = 0, size = entries.size(); elemIndex < size; ++elemIndex) {
            if (entries.get(elemIndex).equals(locator, xpath)) {
                index = elemIndex;
                break;
            }
        }
        if (index < 0) {
            return null;
        }
        // Moving each hit to the front leaves rarely used entries at the tail, where
        // invalidateCache drops them.
        CacheEntry entry = entries.remove(index);
        // move 'entry' to the beginning of the list
        entries.addFirst(entry);
        return entry;
    }

    public String addEntry(String locator, String xpath, ImageRegion resource) {
        // Duplicates are not checked; a repeated locator and xpath gets a new id, and lookups then
        // find the newer entry first.
        String id = idCounter.addAndGet(1) + "";
        // create new
        CacheEntry entry = new CacheEntry(id, locator, xpath, resource);
        // add new to the beginning
        entries.addFirst(entry);
        return entry.getId();
    }

    public Optional<CacheEntry> getById(String id) {
        return entries.stream().filter(ce -> ce.getId().equals(id)).findFirst();
    }

    public void invalidateCache() {
        // remove old entries
        int notRemovedCount = Math.max(entries.size() - MAX_SIZE, 0);
        for (int i = 1; i <= notRemovedCount; ++i) {
            entries.removeLast();
        }
        entries.stream().forEach(CacheEntry::clearResource);
    }

    public void updateSources(String[] elementIds, AppContext souce) {
        Set<String> ids = new HashSet<String>(Arrays.asList(elementIds));
        // Each matching entry gets its own copy of the context, and setSource also changes its
        // locator.
        entries.stream().filter(cacheEntry -> ids.contains(cacheEntry.getId())).forEach(cacheEntry -> cacheEntry.setSource(souce.copy()));
    }

}
