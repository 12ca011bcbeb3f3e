/*
 * Returns the wrapped supplier's value, computed while the lock is held; the finally block
 * releases the lock whether get returns normally or throws.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

final class LockedSupplier implements Supplier {

  final Lock lock;

  final Supplier supplier;

  LockedSupplier(Lock lock, Supplier supplier) {
    this.lock = lock;
    this.supplier = supplier;
  }

  @Override
  public Object get() {
    lock.lock();
    try{
      return supplier.get();
    } finally {
      lock.unlock();
    }
  }

}
