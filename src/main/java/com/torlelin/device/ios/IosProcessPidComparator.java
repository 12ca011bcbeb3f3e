/*
 * Orders processes by ascending pid; Integer.compare avoids the overflow that subtracting pids
 * could cause.
 */
package com.torlelin.device.ios;

import java.util.Comparator;

final class IosProcessPidComparator implements Comparator<IosProcess> {
   @Override
   public int compare(IosProcess o1, IosProcess o2) {
      return Integer.compare(o1.pid, o2.pid);
   }
}
