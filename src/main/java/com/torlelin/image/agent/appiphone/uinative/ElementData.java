package com.torlelin.image.agent.appiphone.uinative;

import java.awt.Rectangle;

/**
 * A text element's text and its bounds, laid out into rows by UiDumpTextExtractor.
 */
class ElementData
{
    public String text;
    public Rectangle rec;
}
