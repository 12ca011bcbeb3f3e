/*
 * A queued future transition: target state, callback and the caller trace taken when queued.
 * Equality and hash use only the state, so requests for one state compare equal whatever their
 * callbacks.
 */
package com.torlelin.device.android.minicap;

import java.util.List;

final class PendingTransit {
   final DeviceState state;
   final StateRunnable callback;
   final List<String> history;

   PendingTransit(DeviceState state, StateRunnable callback, List<String> history) {
      this.state = state;
      this.callback = callback;
      this.history = history;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof PendingTransit && ((PendingTransit)o).state == state;
   }

   @Override
   public int hashCode() {
      return state.hashCode();
   }

   @Override
   public String toString() {
      return state.name();
   }
}
