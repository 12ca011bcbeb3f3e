/*
 * Static factories that wrap suppliers, runnables, consumers and functions in lock-guarded,
 * monitor-synchronized or exception-handling adapters from this package. Each pair of methods
 * works the same way: the first returns a reusable wrapper, and the get or run variant builds one
 * and invokes it a single time. The locked wrappers are LockedSupplier and LockedRunnable, which
 * hold the lock only for the duration of one call.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Lambdas {

  public static <T> FallibleSupplier<T> ofValue(T value){
    return new PresentValue<>(value);
  }

  public static <T> FallibleSupplier<T> ofRef(T value){
    return new ConstantDeferred<>(value);
  }

  public static <T> FallibleSupplier<T> ofSupplier(Supplier<T> value){
    return new SupplierDeferred<>(value);
  }

  public static <T> Supplier<T> locked(Lock lock, Supplier<T> supplier){
    return new LockedSupplier(lock,supplier);
  }

  /**
   * Locks, runs the supplier once, unlocks in a finally block and returns the supplier's value.
   */
  public static <T> T getLocked(Lock lock, Supplier<T> supplier){
    return locked(lock,supplier).get();
  }

  public static Runnable lockedRunnable(Lock lock, Runnable r){
    return new LockedRunnable(lock,r);
  }

  public static void runLocked(Lock lock, Runnable r){
    lockedRunnable(lock,r).run();
  }

  public static <T,R> Function<T,R> safeFunction(Function<T,R> f){
    return new SynchronizedFunction(f);
  }

  public static <R> Supplier<R> onMonitor(Object monitor, Supplier<R> factory){
    return new SynchronizedSupplier(monitor, factory);
  }

  public static <R> R getOnMonitor(Object monitor, Supplier<R> factory){
    return onMonitor(monitor, factory).get();
  }

  public static <R, E extends Throwable> Supplier<R> recovering(ThrowingSupplier<R, E> supplier, Function<Throwable, R> recover){
    return new ExceptionHandlingSupplier(supplier, recover);
  }

  public static <R, E extends Throwable> R getOrRecover(ThrowingSupplier<R, E> supplier, Function<Throwable, R> recover){
    return recovering(supplier, recover).get();
  }

  public static <E extends Throwable> Runnable handledRunnable(ThrowingRunnable<E> runnable, Consumer<Throwable> onError){
    return new ExceptionHandlingRunnable(runnable, onError);
  }

  public static <T,E extends Throwable> Consumer<T> handledConsumer(ThrowingConsumer<T,E> consumer, Consumer<Throwable> onError){
    return new ExceptionHandlingConsumer(consumer, onError);
  }

  /**
   * Builds the handled wrapper and runs it immediately, keeping no reference to it.
   */
  public static <E extends Throwable> void runHandled(ThrowingRunnable<E> runnable, Consumer<Throwable> onError){
    handledRunnable(runnable, onError).run();
  }

}
