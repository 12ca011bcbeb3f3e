package com.torlelin.image;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * A one-flavor text payload for the clipboard, which also acts as its own owner and does nothing
 * when ownership is lost.
 */
class ClipboardTextTransferable implements ClipboardOwner, Transferable {

    /**
     * Creates a Transferable to put textual data on the system clipboard.
     *
     * @param mimeType mime type to push on clipboard, for example "text/plain"
     * @param text     textual string to be put on clipboard
     */
    public ClipboardTextTransferable(final String mimeType, final String text) {
        // The human-readable name is always "Text"; only the mime type varies.
        this.flavor = new DataFlavor(mimeType, "Text");
        this.data = text;
    }

    /**
     * Data flavor to use when textual data should be pushed to clipboard.
     */
    private DataFlavor flavor;

    /**
     * Textual data to be put on clipboard.
     */
    private String     data;

    /**
     * {@inheritDoc}
     *
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    @Override
    public DataFlavor[] getTransferDataFlavors () {
        return new DataFlavor[] { this.flavor };
    }

    /**
     * {@inheritDoc}
     *
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public boolean isDataFlavorSupported (final DataFlavor rhs) {
        // Matching is by primary type only, so any "text/..." flavor is accepted whatever its
        // subtype or representation class.
        return this.flavor.getPrimaryType().equals(rhs.getPrimaryType());
    }

    /**
     * {@inheritDoc}
     *
     * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public Object getTransferData (final DataFlavor df)
        throws UnsupportedFlavorException
    {
        // The branch is chosen from the requested flavor's representation class, not from the
        // flavor this object was built with.
        if (df.isRepresentationClassInputStream()) {
            // StringBufferInputStream keeps only the low eight bits of each char, so text outside
            // that range comes out altered.
            return new StringBufferInputStream(this.data);
        }
        else if (df.isRepresentationClassReader()) {
            return new StringReader(this.data);
        }
        else if (df.isRepresentationClassCharBuffer()) {
            return CharBuffer.wrap(this.data);
        }
        else if (df.isRepresentationClassByteBuffer()) {
            // getBytes() uses the platform default charset, so the byte content depends on the
            // JVM's settings.
            return ByteBuffer.wrap(this.data.getBytes());
        }
        else {
            // Thrown for flavors such as a plain String representation, even when
            // isDataFlavorSupported returned true for them.
            throw new UnsupportedFlavorException(df);
        }
    }

/**
 * {@inheritDoc}
 *
 * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard, java.awt.datatransfer.Transferable)
 */
@Override
public void lostOwnership (final Clipboard clipboard,
      final Transferable contents)
{}
}
