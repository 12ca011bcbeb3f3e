package com.torlelin.device.instrumentation.android;

import com.torlelin.image.agent.InternalException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Rewrites decoded smali sources so that extra calls run at the start of an activity's onCreate,
 * and locates class files across the smali and smali_classesN directories.
 */
public class SmaliInstrumenter {

    /**
     * Next source line number to hand out when renumbering .line directives after an injection; -1
     * or any value at or below zero turns renumbering off.
     */
    private int lineNumber = -1;
    private static Logger log = Logger.getLogger(SmaliInstrumenter.class);

    /**
     * Returns every file under the given path whose name ends in .smali, ignoring case; a null
     * argument or a non-smali file gives an empty list, and a directory is walked recursively.
     */
    static List<File> listSmaliFiles(File smaliFile) {
        if (smaliFile == null) {
            return new ArrayList<File>();
        }

        if (smaliFile.isFile()) {
            String filename = smaliFile.getName();
            if (isSmaliFile(filename)) {
                List<File> l = new ArrayList<File>();
                l.add(smaliFile);
                return l;
            } else {
                return new ArrayList<File>();
            }
        } else {
            List<File> l = new ArrayList<File>();
            // A path that is neither a readable file nor a listable directory makes list() return
            // null, and iterating it throws a NullPointerException.
            for (String child : smaliFile.list()) {
                l.addAll(listSmaliFiles(new File(smaliFile, child)));
            }

            return l;
        }
    }

    private static boolean isSmaliFile(String filename) {
        if (filename == null){
            return false;
        }
        return filename.toLowerCase().endsWith(".smali");
    }

    public void injectIntoActivity(String mainActivity,
            File oldSmaliFile) {
        String toInject = buildInjectionCode(mainActivity);
        insertIntoOnCreate(oldSmaliFile, toInject);
    }

    public void injectSecurityMode(File oldSmaliFile) {
        String toInject = "invoke-static {}, Lcom/experience/securitymode/SecurityModeHandler;->getInstance()Lcom/experience/securitymode/SecurityModeHandler;";
        insertIntoOnCreate(oldSmaliFile, toInject);
    }

    // Inserts the code after the second .line directive of onCreate and renumbers the following directives
    private void insertIntoOnCreate(File oldSmaliFile,
            String toInject) {
        ArrayList<String> lines = new ArrayList<String>();
        try (FileReader fr = new FileReader(oldSmaliFile);
             BufferedReader br = new BufferedReader(fr)) {
                String readLine;

                boolean methodFound = false;

                while ((readLine = br.readLine()) != null) {
                    lines.add(readLine);
                    if (readLine.contains(".method public onCreate(Landroid/os/Bundle;)V")
                            || readLine
                                    .contains(".method protected onCreate(Landroid/os/Bundle;)V")) {
                        methodFound = true;
                        break;
                    }
                }

                // The write below still runs in this case, so the file is rewritten with only the
                // lines read up to this point and everything after them is lost.
                if (!methodFound) {
                    log.error("Can not get OnCreate Method in file "
                            + oldSmaliFile.getAbsolutePath());
                } else {
                    int counter = 0;

                    // The injection goes after the second .line directive, not the first, so it
                    // lands past the first source line of the method body.
                    while ((readLine = br.readLine()) != null) {
                        if (readLine.contains(".line")) {
                            counter++;
                            // The split pattern is a regex, so the dot matches any character; the
                            // text after the directive must parse as an int or the whole edit
                            // aborts with the partial line list.
                            String val = readLine.split(".line")[1].trim();
                            // For example, a second directive of ".line 12" sets the next number
                            // to 13, and the injected code is followed by a fresh ".line 13".
                            lineNumber = Integer.parseInt(val) + 1;
                        }
                        lines.add(readLine);
                        if (counter == 2) {
                            lines.add(toInject);

                            // Repeats the current directive with the next number, so the injected
                            // instructions are attributed to the previous source line.
                            lines.add(adjustLineDirective(readLine));
                            break;
                        }

                    }

                    // Later directives keep getting consecutive numbers until one reaches the
                    // running counter, and after that the rest are copied as they are.
                    while ((readLine = br.readLine()) != null) {
                        String s = readLine;
                        if (readLine.contains(".line")) {
                            s = adjustLineDirective(readLine);
                        }
                        lines.add(s);
                    }
                }
            } catch (IOException e) {
                log.error("Can not modify main activity", e);
            }

        // Overwrites the source file even when reading failed, so an IOException while reading can
        // leave the file truncated.
        try (FileWriter fw = new FileWriter(oldSmaliFile)) {
            for (String s : lines) {
                fw.write(s);
                fw.write("\n");
            }
        } catch (IOException e) {
            log.error("Can not modify main activity", e);
        }
    }

    private String buildInjectionCode(String mainActivity) {
        // Turns a dotted class name into a smali type descriptor body, for example a.b.Main
        // becomes a/b/Main.
        String slashActivity = mainActivity.replaceAll("\\.", "\\/");
        // Uses registers v0 and v1, so the target method must already reserve at least two local
        // registers for this code to be valid.
        return "    invoke-static {}, Lcom/experience/android/InstService;->getInstance()Lcom/experience/android/InstService;\n\n"
                + "    move-result-object v0\n\n"
                + "    invoke-virtual {p0}, L"
                + slashActivity
                + ";->getApplicationContext()Landroid/content/Context;\n\n"
                + "    move-result-object v1\n\n"
                + "    invoke-virtual {v0, v1}, Lcom/experience/android/InstService;->updateInstrumentation(Landroid/content/Context;)V\n";
    }

    /**
     * Returns a renumbered directive while the counter is active; an input number at or above the
     * counter switches renumbering off for the rest of the file.
     */
    private String adjustLineDirective(String readLine) {
        try {
            if (lineNumber <= 0) {
                return readLine;
            }
            int line = Integer.parseInt(readLine.split(".line")[1].trim());
            if (line >= lineNumber) {
                lineNumber = -1;
                return readLine;
            } else {
                // The returned text ends in "\n" and the writer adds another, so each renumbered
                // directive is followed by a blank line.
                return "    .line " + Integer.toString(lineNumber++) + "\n";
            }
        } catch (Exception e) {
            return readLine;
        }
    }

    /**
     * Looks in smali first, then smali_classes2 through smali_classes5, and returns the last
     * candidate tried even if none of them exists.
     */
    private File resolveSmaliFile(File tempDir, String className) {
        String reletiveFilePath = "smali" + File.separator
                + className.replace(".", File.separator) + ".smali";
        File f = new File(tempDir, reletiveFilePath);
        int i = 2;
        while (i < 6 && !f.isFile()) {
            reletiveFilePath = "smali_classes" + i + File.separator
                    + className.replace(".", File.separator) + ".smali";
            f = new File(tempDir, reletiveFilePath);
            i++;
        }
        // The path always ends in ".smali" by construction, so this check does not detect a
        // missing file; a missing path fails later, when the file is read.
        if (!f.getName().endsWith(".smali")) {
            String error = "illegal smali file";
            log.error(error);
            throw new InternalException(null, error,InternalException.USER_INPUT_ERROR);
        }
        return f;
    }

    public void instrumentClasses(File instrumentationDir,
            List<String> mainActivities) {
        for (String mainActivity : mainActivities) {
            File oldSmaliFile = resolveSmaliFile(instrumentationDir,
                    mainActivity);
            injectIntoActivity(mainActivity, oldSmaliFile);
        }
    }

    /**
     * Walks smali and then smali_classesN for N from 2 upward, stopping at the first missing
     * directory; at most smali_classes6 is visited.
     */
    public ArrayList<File> collectSmaliFiles(File tempDir) {
        ArrayList<File> files = new ArrayList<File>();

        File smaliFiles = new File(tempDir, "smali");
        int counter = 2;
        while (counter < 7) {
            collectFilesRecursive(smaliFiles, files);
            smaliFiles = new File(tempDir, "smali_classes" + counter);
            if (!smaliFiles.exists()) {
                break;
            }

            counter++;
        }
        return files;
    }

    private void collectFilesRecursive(File file, ArrayList<File> files) {
        // listFiles() returns null for a directory that is missing or unreadable, so a missing
        // smali directory throws here.
        for(File f : file.listFiles()) {
            if (f.isFile()) {
                files.add(f);
            } else if (f.isDirectory()) {
                collectFilesRecursive(f, files);
            }
        }
    }
}
