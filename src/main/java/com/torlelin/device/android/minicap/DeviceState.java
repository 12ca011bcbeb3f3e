package com.torlelin.device.android.minicap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Current state of a device. Can be used for taking an action upon a state reached by a device. */
enum DeviceState {
   /**
    * Reported by the state machine for devices with no recorded state.
    */
   UNKNOWN_DEVICE,   // initial value
   START_CREATING,
   RESTART_CREATING,
   RETRY_TO_SET_UP,
   SET_UP,
   RUNNING,          // device is successfully running
   TO_RESTART,
   TO_STOP,
   ALMOST_STOPPED,
   STOPPED,
   FAILED_TO_CREATE,
   /**
    * Not reached by any transition; only returned by a wait that was interrupted.
    */
   INTERRUPTED,      // waiting for a state was interrupted
   TERMINATED;

   /**
    * Per-device callbacks keyed by device name; the map is synchronized because callers may be on
    * any thread.
    */
   private final Map<String, NamedProcessor> mDefaultProcessors;

   DeviceState() {
      mDefaultProcessors = Collections.synchronizedMap(new HashMap<>());

   }

   /**
    * A later call for the same name replaces the earlier processor.
    */
   public void setDefaultProcessor(String name, NamedProcessor processor) {
      mDefaultProcessors.put(name, processor);
   }

   public NamedProcessor getDefaultProcessor(String name) {
      return mDefaultProcessors.get(name);
   }

   /**
    * Duplicates collapse; an empty array yields an empty set.
    */
   public static Set<DeviceState> setFromArray(DeviceState[] arr) {
      Set<DeviceState> q = new HashSet<>();
      for (DeviceState s : arr)
         q.add(s);
      return q;
   }
}
