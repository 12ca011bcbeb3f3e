/*
 * Logs a debug message through the shared ClipboardUtils logger when AWT reports that another
 * owner has replaced our clipboard contents.
 */
package com.torlelin.utils;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;

final class ClipboardOwnerImpl implements ClipboardOwner {
    @Override
    public void lostOwnership(Clipboard clip,
                              Transferable transferable) {
        ClipboardUtils.log.debug("Lost Clipboard Ownership");
    }
}
