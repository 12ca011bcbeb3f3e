/*
 * Queries and drives macOS applications by running shell commands through CommandRunner in the
 * current working directory.
 */
package com.torlelin.utils;

import java.io.File;

import org.apache.log4j.Logger;

public class MacOsApps
{
    private static Logger log = Logger.getLogger(MacOsApps.class);



    public static String frontmostAppName()
    {
        String cmd = CommandRunner.execute(new File(System.getProperty("user.dir")), "/bin/sh", "-c",
            "lsappinfo info -only name `lsappinfo front`");
        // Keeps the text after the first '=' and before any second one, or the whole output if
        // there is none; output a=b=c gives b.
        String[] split = cmd.split("=");
        String name = split[0];
        if (split.length > 1) name = split[1];
        log.info("MAC front most app: "+name);
        return name;
    }

    public static boolean isFrontmostAppMatch(String... regexs)
    {
        String frontMostApp = frontmostAppName().toLowerCase();
        for (String regex : regexs) {
            // Arguments are matched as case-insensitive substrings, not as regular expressions;
            // calling with no arguments gives false.
            if (frontMostApp.contains(regex.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static void openPath(String path)
    {
        CommandRunner.execute(new File(System.getProperty("user.dir")), "open", path);
    }

}
