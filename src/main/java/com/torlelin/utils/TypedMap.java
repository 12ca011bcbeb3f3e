/*
 * Wraps a caller-supplied map and enforces per-key types registered with registerType. put rejects
 * a non-null value that is not an instance of the key's registered type. get casts the stored
 * value to the requested class after checking that the registered type is that class or one of its
 * subtypes. Keys with no registered type accept and return anything, and null values skip both
 * checks. Writes go straight to the map given to of, so the owner of that map sees them.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TypedMap<K> {

  private final Map<K, Object> values;
  private final Map<K, Class<?>> expectedTypes;

  public static <K> TypedMap<K> of(Map<K, Object> values) {
    return new TypedMap<>(values);
  }

  private TypedMap(Map<K, Object> values) {
    this.values = values;
    this.expectedTypes = new HashMap<>();
  }

  public void registerType(K key, Class<?> expectedType) {
    expectedTypes.put(key, expectedType);
  }

  public void put(K key, Object value) {
    checkType(key, value);
    values.put(key, value);
  }

  public <V> V get(K key, Class<V> expectedType) {
    Object val = values.get(key);
    if (val == null) {
      return (V) val;
    }
    checkExpectedType(key, expectedType);
    return expectedType.cast(val);
  }

  private void checkType(K key, Object value) {
    if (!isTypeCompatible(key, value)) {
      throw new InternalException(null,"Type mismatch for key '" + key + "': "
              + value.getClass().getSimpleName() + " while expected: "
              + expectedTypes.get(key).getSimpleName(), InternalException.INTERNAL_ERROR);
    }
  }

  private boolean isTypeCompatible(K key, Object value) {
    if (value == null) {
      return true;
    }
    Class<?> expectedType = expectedTypes.get(key);
    return expectedType == null || expectedType.isInstance(value);
  }

  private void checkExpectedType(K key, Class<?> expectedType) {
    if (!isClassCompatible(key, expectedType)) {
      throw new InternalException(null,"Type mismatch for key '" + key + "': "
              + expectedType.getSimpleName() + " while expected: "
              + expectedTypes.get(key).getSimpleName(), InternalException.INTERNAL_ERROR);
    }
  }

  private boolean isClassCompatible(K key, Class<?> expectedType) {
    if (expectedType == null) {
      return true;
    }
    Class<?> mapType = expectedTypes.get(key);
    // With Integer registered, asking for Number succeeds because Integer's superclass chain
    // reaches Number. With Number registered, asking for Integer fails and throws
    // InternalException.
    return mapType == null || isAssignable(mapType, expectedType,new HashSet<>());
  }

  /**
   * Succeeds on an exact class match found anywhere among child's superclasses and implemented
   * interfaces, searched depth-first.
   */
  private static boolean isAssignable(Class<?> child, Class<?> parent, Set<Class<?>> visited) {
    if (child.equals(parent)) {
      return true;
    }
    visited.add(child);
    Class<?> superClass = child.getSuperclass();
    if (superClass != null && isAssignable(superClass, parent, visited)) {
      return true;
    }
    Class<?>[] interfaces = child.getInterfaces();
    for (Class<?> i : interfaces) {
      if (isAssignable(i, parent, visited)) {
        return true;
      }
    }
    return false;
  }

}
