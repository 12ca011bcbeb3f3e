/*
 * A do-nothing ZoneView: it has no selection, ignores every add, remove, selection and update
 * call, and throws a RuntimeException from getSize. ZoneManager installs it by default, so
 * getSelectedZone yields null until setView replaces it.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageZone;

public class NullZoneView implements ZoneView {

    @Override
    public Object getSelectedItem() {
        return null;
    }

    @Override
    public void setSelectedItem(Object selectedFile) {

    }

    @Override
    public void addElement(ImageZone newZone) {

    }

    @Override
    public void removeElement(Object selectedItem) {
    }

    @Override
    public void myFireContentsChanged(ZoneManager zoneManager, int i, int i1) {
    }

    @Override
    public void removeAllElements() {

    }

    @Override
    public int getSize() {
        throw new RuntimeException("no size");
    }

    @Override
    public void uiSelectionUpdate(Zone currentZone) {

    }
}
