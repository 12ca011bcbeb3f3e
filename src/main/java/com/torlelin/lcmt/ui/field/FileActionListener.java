package com.torlelin.lcmt.ui.field;

import java.io.File;

/**
 * Told when a file is added to or removed from a file drop panel.
 */
public interface FileActionListener {
	void fileAdded(Object source, File file);

	void fileRemoved(Object source, File file);
}
