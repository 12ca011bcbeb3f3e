/*
 * Drop handler for FileDropPanel that turns the border red while a drag is over the panel, and
 * gray again when the drag leaves or drops. On a drop it accepts a copy and feeds every file from
 * each Java file-list flavor to addFile with error dialogs enabled.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

class FileDropListener implements DropTargetListener {
	final FileDropPanel owner;

	FileDropListener(FileDropPanel owner) {
		this.owner = owner;
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		// Resets the highlight first, so the border is gray even if reading the drop fails.
		owner.setBorder(FileDropPanel.COMPOUND_DASHED_GRAY_BORDER);
		// Accept copy drops
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		// Get the transfer which can provide the dropped item data
		Transferable transferable = dtde.getTransferable();
		// Get the data formats of the dropped item
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		// Every flavor is checked, not only the first match. A failure on one flavor is logged and
		// the loop goes on.
		for (DataFlavor flavor : flavors) {
			// Check if the flavor is a list of files
			if (flavor.isFlavorJavaFileListType()) {
				try {
					@SuppressWarnings("unchecked")
					List<File> files = (List<File>) transferable.getTransferData(flavor);
					for (File file : files) {
						owner.addFile(file, true);
					}
				} catch (Exception e) {
					FileDropPanel.log.warn("Failed to drop files", e);
				}
			}
		}
		// Reported as successful even when reading a flavor failed; those failures were logged
		// above.
		dtde.dropComplete(true);
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		owner.setBorder(FileDropPanel.COMPOUND_DASHED_RED_BORDER);
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
		owner.setBorder(FileDropPanel.COMPOUND_DASHED_GRAY_BORDER);
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		owner.setBorder(FileDropPanel.COMPOUND_DASHED_RED_BORDER);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
}
