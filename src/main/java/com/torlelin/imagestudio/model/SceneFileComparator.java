/*
 * Orders scene image files by the number inside names like scene.1200.png, parsed as a long, so
 * scene.900.png sorts before scene.1200.png even though text order would put it after.
 */
package com.torlelin.imagestudio.model;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SceneFileComparator implements Comparator<File>
{
    final SceneManager		manager;
    
    SceneFileComparator(SceneManager Outer) 
    {
        manager = Outer;
    }
    
    @Override
    public int compare(File o1, File o2) 
    {
        Pattern 	pattern = Pattern.compile("scene\\.(\\d+)\\.png");
        Matcher 	m1 = pattern.matcher(o1.getName());
        Matcher 	m2 = pattern.matcher(o2.getName());
        
        // A pair where either name lacks the pattern compares as 0.
        if (m1.find() && m2.find()) 
        {
            if (Long.parseLong(m1.group(1)) > Long.parseLong(m2.group(1))) return 1;
            else return -1;
        }
        return 0;
    }
}
