/*
 * Collects, during a file tree walk, the absolute paths of files whose name alone matches a glob
 * pattern. A caller passes an instance to the walk and then reads the gathered list or asks
 * whether anything matched.
 */
package com.torlelin.imagestudio.model;

import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

class GlobFileCollector extends SimpleFileVisitor<Path>
{
    private PathMatcher matcher;
    private List<Path> matchedPaths = new ArrayList<Path>();

    public GlobFileCollector(String pattern)
    {
        // The "glob:" prefix selects glob syntax for the default file system's matcher.
        matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
    {
        // Only the last name element is matched, so the directories above a file play no part in
        // matching.
        Path filename = file.getFileName();
        if (matcher.matches(filename))
        {
            matchedPaths.add(file.toAbsolutePath());
        }
        // Continuing after every file keeps the walk going through the whole tree.
        return FileVisitResult.CONTINUE;
    }

    public List<Path> getMatchedPaths() {
		return matchedPaths;
	}

    public boolean hasMatches() {
		return matchedPaths.size()>0;
	}
}
