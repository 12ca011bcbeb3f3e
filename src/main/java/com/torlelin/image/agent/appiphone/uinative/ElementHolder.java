/*
 * Per-element cache of text and bounds, with a consumed flag set once leaf filtering has handled
 * it.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.awt.Rectangle;

import org.openqa.selenium.WebElement;

public class ElementHolder
{
    public WebElement element = null;
    public boolean consumed = false;
    public Rectangle rec = null;
    public String text;
}
