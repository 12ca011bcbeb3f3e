/*
 * Declares something that can report whether it is alive and be destroyed.
 */
package com.torlelin.utils;

public interface Terminable
{
    boolean isAlive();

    void destroy();

}
