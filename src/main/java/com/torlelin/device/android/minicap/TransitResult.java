package com.torlelin.device.android.minicap;

/** Represents a result of an intended device-state transition. */
final class TransitResult {
   /** The transit has succeeded or the request was queued. */
   public final static TransitKind TRANSIT    = new TransitKind("TRANSIT");
   /** The current state of the device doesn't allow such transition, or the request is belated. */
   public final static TransitKind ILLEGAL    = new TransitKind("ILLEGAL");
   /** No pending requests for the device. */
   public final static TransitKind NO_REQUEST = new TransitKind("NO_REQUEST");
   /** No pending request was performed, so the device stayed in its current state. */
   public final static TransitKind STAYED     = new TransitKind("STAYED");

   /**
    * The state after the attempt, or the target state when the request was queued.
    */
   public final DeviceState state;
   final TransitKind kind;

   TransitResult(TransitKind kind, DeviceState state) {
      this.kind = kind;
      this.state = state;
   }
   /**
    * Kinds are compared by identity, so only the shared constants match.
    */
   public boolean isKind(TransitKind kind) {
      return this.kind == kind;
   }
}
