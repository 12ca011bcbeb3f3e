/*
 * Wraps a ThrowingFunction so that apply returns its result, or the fixed fallbackValue when it
 * throws any Throwable; FallibleSupplier.tryMapOrDefault creates it and passes itself as source.
 */
package com.torlelin.utils;

import java.util.function.Function;

class FallbackFunction  implements Function {
  
  final ThrowingFunction function;
  final Object fallbackValue;
  final FallibleSupplier source;
  
  FallbackFunction(FallibleSupplier source,ThrowingFunction function,Object fallbackValue) {
    this.source = source;
    this.function = function;
    this.fallbackValue = fallbackValue;
  }

  @Override
  public Object apply(Object arg) {
    try {
    return function.apply(arg);
    }
    catch (Throwable e) {
      return fallbackValue;
    }
  }
}
