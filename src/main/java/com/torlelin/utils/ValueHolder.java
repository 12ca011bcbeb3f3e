package com.torlelin.utils;

import java.util.Optional;

/**
 * A mutable slot for one value that starts empty. Callers also use the holder itself as a lock and
 * wait/notify monitor, and read it from several threads, so the value is volatile.
 */
public class ValueHolder<T> {
   private volatile T value;

   public T get() {
      return value;
   }

   public void set( T value ) {
      this.value = value;
   }

   public boolean isPresent() {
      return value != null;
   }

   public boolean isEmpty() {
      return value == null;
   }

   public Optional<T> asOptional() {
      return Optional.ofNullable( value );
   }
}
