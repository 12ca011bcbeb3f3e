/*
 * The three kinds of hierarchy dump DumpFactory can produce.
 */
package com.torlelin.image.agent;

public enum DumpType
{
    WEB, APP, OUT_APP
}
