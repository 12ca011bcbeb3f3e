/*
 * Serializable holder for a locator's type and xpath, both null by default.
 */
package com.torlelin.image.agent;

import java.io.Serializable;

class LocatorInfo implements Serializable
{
    public String type = null;
    public String xpath = null;
}
