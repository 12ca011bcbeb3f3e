/*
 * Collects local files grouped by remote destination, then pushAll runs one adb push per
 * destination with the device id and timeout. Executable files in a pushed batch then get chmod
 * 777, first through runShell on the session and, when that returns null, through an adb shell
 * command. The failed flag is sticky across batches, so pushAll reports false if any batch failed.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.CommandRunner;
import com.torlelin.utils.MapWithCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import static com.torlelin.device.android.minicap.MinicapRegistry.processExecutor;
import static com.torlelin.device.android.minicap.MinicapRegistry.runShell;
import static com.torlelin.device.android.minicap.DeviceIds.LOG;

/** Pushes files to the device in batches. Files for the same destination are combined into a single
 *  {@code adb push} command; files marked as executable get {@code chmod 777} afterwards. */
class FilePusher {
   /**
    * Destination to (file, executable) pairs, kept in the order added.
    */
   private final MapWithCollection<String, Pair<File, Boolean>> pendingFiles;
   private final CommandRunner deviceSession;
   final DeviceIds device;
   private boolean failed;

   public FilePusher(DeviceIds device, CommandRunner deviceSession) {
      this.device = device;
      this.pendingFiles = MapWithCollection.createPlain(LinkedList::new);
      this.failed = false;
      this.deviceSession = deviceSession;
   }

   /**
    * Stops at the first name that is not a regular file; files added before it stay queued.
    */
   public boolean addFiles(String remoteDst, boolean execute, File dir, String ... fileNames) {
      for (String name : fileNames)
         if (!addFile(remoteDst, execute, new File(dir, name)))
            return false;
      return true;
   }

   public boolean addFile(String remoteDst, boolean execute, File file) {
      // Rejects directories and missing paths.
      if (!file.isFile()) {
         LOG.errorLazy(() -> file.getAbsolutePath()  + " is not a file");
         return false;
      }
      pendingFiles.add(remoteDst, Pair.of(file, execute));
      return true;
   }

   public boolean pushAll() {
      // Pending files are not cleared, so calling pushAll again repeats every batch.
      pendingFiles.forEachEntry(this::pushBatch);
      return !failed;
   }

   private void pushBatch(String remoteDst, Collection<Pair<File, Boolean>> files) {
      List<String> command = new ArrayList<>();
      command.add(processExecutor.getAdbPath());
      command.add("-s");
      command.add(device.deviceId);
      command.add("push");
      files.forEach(p -> command.add(p.getKey().getAbsolutePath()));
      command.add(remoteDst);
      ProcessBuilder cmdBuilder = new ProcessBuilder(command);
      // A non-null result from runWithTimeout counts as failure and skips this batch's chmod.
      if (processExecutor.runWithTimeout(cmdBuilder, device.timeout) != null) {
         failed = true;
         return;
      }

      List<String> toChmod = new ArrayList<>();
      // Remote paths are built as destination plus '/' plus file name, treating the destination as
      // a directory.
      files.stream().filter(Pair::getValue).forEach(p -> toChmod.add(remoteDst + '/' + p.getKey().getName()));
      if (!toChmod.isEmpty()) {
         List<String> cmds = new LinkedList<>();
         cmds.add("chmod");
         cmds.add("777");
         cmds.addAll(toChmod);
         if (runShell(deviceSession, cmds.toArray(new String[0])) == null) {
            cmds.add(0, "shell");
            // The first three elements are the adb path, -s and the device id, giving for example
            // adb -s dev1 shell chmod 777 /data/local/tmp/minicap.
            cmds.addAll(0, command.subList(0, 3));
            cmdBuilder.command(cmds);
            if (processExecutor.runWithTimeout(cmdBuilder, device.timeout) != null)
               failed = true;
         }
      }
   }
}
