/*
 * Holds search options as a mutable object whose setters return this, so calls chain. The
 * package-private constructor leaves OptionsFactory as the way to get one from outside this
 * package.
 */
package com.torlelin.image.xpath;

import java.awt.Rectangle;

public class OptionsBuilder  {

    /**
     * All three flags start false, so a builder from a factory method carries only the one option
     * it set.
     */
    private boolean visible = false;
    private boolean skipHidden = false;
    private boolean includeChildren = false;
    /**
     * Stays null until setBounds is called, because no factory method sets it.
     */
    private Rectangle bounds = null;

    OptionsBuilder() {
        // hidden constructor
    }

    public OptionsBuilder setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    ;

    public boolean isVisible() {
        return visible;
    }

    public OptionsBuilder setSkipHidden(boolean skipHidden) {
        this.skipHidden = skipHidden;
        return this;
    }

    ;

    public boolean isSkipHidden() {
        return skipHidden;
    }

    public OptionsBuilder setIncludeChildren(boolean includeChildren) {
        this.includeChildren = includeChildren;
        return this;
    }

    ;

    public boolean isIncludeChildren() {
        return includeChildren;
    }

    public OptionsBuilder setBounds(Rectangle bounds) {
        this.bounds = bounds;
        return this;
    }

    public Rectangle getBounds() {
        return bounds;
    }

}
