/*
 * Selectable list of zones that ZoneManager fills, clears and queries; its selected item is what
 * ZoneManager treats as the selected zone.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageZone;

public interface ZoneView {
    Object getSelectedItem();

    void setSelectedItem(Object selectedFile);

    void addElement(ImageZone newZone);

    void removeElement(Object selectedItem);

    void myFireContentsChanged(ZoneManager zoneManager, int i, int i1);

    void removeAllElements();

    int getSize();

    void uiSelectionUpdate(Zone currentZone);
}
