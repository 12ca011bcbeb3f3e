/*
 * Identity-compared outcome tag; toResult pairs it with a state in a new TransitResult.
 */
package com.torlelin.device.android.minicap;

final class TransitKind {
   private final String mName;

   TransitKind(String name) {
      mName = name;
   }

   TransitResult toResult(DeviceState state) {
      return new TransitResult(this, state);
   }

   @Override
   public String toString() {
      return mName;
   }
}
