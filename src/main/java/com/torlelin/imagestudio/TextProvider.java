package com.torlelin.imagestudio;

/**
 * Gives the text (plain or HTML) a list or combo box shows for an item.
 */
public interface TextProvider {
    String getText();
}
