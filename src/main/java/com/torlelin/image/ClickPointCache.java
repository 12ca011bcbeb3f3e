/*
 * Singleton that remembers click points per template image, keyed by the image file's name without
 * its directory, and persists them to cache.tmp in a project directory. Each list is kept free of
 * duplicates and sorted by descending y as points are added. As a model listener it reloads when
 * projectChange supplies a new base directory and saves when the project closes; its other
 * callbacks do nothing.
 */
package com.torlelin.image;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.ModelListener;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.imagestudio.model.SceneInfo;
import com.torlelin.imagestudio.model.Zone;
import com.torlelin.utils.ProgressListener;

import java.awt.Point;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class ClickPointCache implements ModelListener {
    private static ClickPointCache instance = null;

    private File projectDir = AppConfiguration.getConfigurationFile();
    private HashMap<String, List<Point>> cache = new HashMap<>();

    private ClickPointCache() { }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static ClickPointCache getInstance() {
        if (instance == null) {
            instance = new ClickPointCache();
        }

        return instance;
    }

    public void init() { }

    public void addPoint(TemplateImageApi p, Point point) {
        if (p == null || !p.hasFile()) return;
        List<Point> list;
        if (cache.containsKey(p.getFile().getName())) {
            list = cache.get(p.getFile().getName());
        } else {
            list = new ArrayList<>();
            cache.put(p.getFile().getName(), list);
        }
        // Point.equals compares x and y, so a repeated click is ignored before sorting.
        if (list.contains(point)) return;

        list.add(point);
        // Sorts by descending y; the sort is stable, so points with equal y keep insertion order.
        // Example: adding y=10 then y=40 gives [y=40, y=10].
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                Point p1 = (Point)o1;
                Point p2 = (Point)o2;
                return p2.y - p1.y;
            }
        });
    }

    public void loadCache() {
        // Replaced first, so a missing file leaves an empty cache and a failed read leaves only
        // the keys loaded before the failure.
        cache = new HashMap<>();
        try {
            File file = new File(projectDir, "cache.tmp");
            if (!file.exists()) return;

            Properties props = new Properties();
            try (final FileReader reader = new FileReader(file)) {
                props.load(reader);
            }

            for (Object key : props.keySet()) {
                String value = props.getProperty(key.toString());
                if (value == null) continue;

                // Values are x,y pairs separated by ';', for example "12,30;5,7;"; pairs without
                // exactly two parts are skipped, while a non-number throws and ends the whole load
                // in the catch below.
                String[] values = value.split(";");
                List<Point> list = new ArrayList<>();
                for (String val : values) {
                    String[] vals = val.split(",");
                    if (vals.length != 2) continue;

                    int x = Integer.parseInt(vals[0]);
                    int y = Integer.parseInt(vals[1]);

                    Point point = new Point(x, y);
                    list.add(point);
                }

                // Lists keep file order and are not re-sorted; saveCache wrote them already
                // sorted.
                cache.put(key.toString(), list);
            }

        } catch (Exception e) {
            ErrorReporter.getInstance().logException(e);
        }
    }

    public void saveCache() {
        Properties props = new Properties();
        for (String key : cache.keySet()) {
            List<Point> list = cache.get(key);
            // Keys with empty lists are left out of the file.
            if (list == null || list.isEmpty()) continue;
            StringBuffer buffer = new StringBuffer();
            for (Point val : list) {
                buffer.append(val.x);
                buffer.append(",");
                buffer.append(val.y);
                buffer.append(";");
            }

            props.setProperty(key, buffer.toString());
        }

        try {
            if (!projectDir.exists()) {
                projectDir.mkdirs();
            }

            // Overwrites the file, since append is false, instead of merging with earlier content.
            FileWriter writer = new FileWriter(new File(projectDir, "cache.tmp"), false);
            props.store(writer, null);
            writer.close();
        } catch (IOException e) {
            ErrorReporter.getInstance().logException(e);
        }
    }

    public Point[] getPoints(TemplateImageApi p) {
        // Returns a new array on each call, or null when the template has no file or no stored
        // points.
        if (p == null || p.getFile() == null) return null;

        List<Point> list = cache.get(p.getFile().getName());
        if (list == null) return null;

        return list.toArray(new Point[0]);
    }

    @Override
    public boolean closeProject(boolean str) {
        // Persists before the project closes and never vetoes it; the argument is not used.
        saveCache();
        return true;
    }

    @Override
    public void currentZoneChanged(Zone currentZone) { }

    @Override
    public void sceneChanged(SceneInfo sceneInfo) { }

    @Override
    public void objectSelectionChanged(ImageElement[] selectedItems) { }

    @Override
    public void zoneSaveAll() { }

    @Override
    public void zoneChanged(Zone z) { }

    @Override
    public void testChanged(String currentTest) { }

    @Override
    public void projectChange(ProjectSettings projectSettings, ProgressListener progressListener) {
        // A null settings object keeps the current directory and cache.
        if (projectSettings != null) {
            setProjectDir(projectSettings.getBaseDirectory());
        }
    }

    public void setProjectDir(File projectDir) {
        this.projectDir = projectDir;
        // Reloading discards any points not yet saved to the previous directory.
        loadCache();
    }
}
