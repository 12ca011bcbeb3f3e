/*
 * Attachment area that lists up to ten files under a prompt row holding the browse button; each
 * file is a row with its name, size and a remove button. Files arrive from the constructor's
 * preset, from BrowseAction and from FileDropListener, all through addFile, which rejects
 * directories, missing files, duplicates and an eleventh file. RemoveFileAction calls removeFile.
 * selectedFiles maps each file to its row panel and drives both the selection and the row
 * placement. Registered FileActionListeners hear every add and remove; a listener that throws is
 * logged and the others still run.
 */
package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.FieldValue;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.app.ui.style.theme.ThemeColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

public class FileDropPanel extends JPanel {
	static final Logger log = Logger.getLogger(FileDropPanel.class);

	/**
	 * Caps the list and sizes the layout: one prompt row plus one row per allowed file.
	 */
	private static final int MAX_FILES = 10;
	public static Color DEFAULT_BORDER_COLOR;

	static {
		// Uses the line color of a plain text field's border when that border is a LineBorder; any
		// other border type fails the cast and falls back to gray. Static initializers run in
		// textual order, so this block must stay above the gray border below, which reads the
		// color.
		try {
			DEFAULT_BORDER_COLOR = ((LineBorder) new JTextField().getBorder()).getLineColor();
		} catch (Exception e) {
			DEFAULT_BORDER_COLOR = Color.GRAY;
		}
	}

	/**
	 * Shown while a drag hovers over the panel.
	 */
	public static final CompoundBorder COMPOUND_DASHED_RED_BORDER = BorderFactory.createCompoundBorder(
			BorderFactory.createDashedBorder(Color.RED), BorderFactory.createEmptyBorder(5, 5, 5, 5));

	/**
	 * Resting border, restored after a drop or when a drag leaves.
	 */
	public static final CompoundBorder COMPOUND_DASHED_GRAY_BORDER = BorderFactory.createCompoundBorder(
			BorderFactory.createDashedBorder(DEFAULT_BORDER_COLOR), BorderFactory.createEmptyBorder(5, 5, 5, 5));
	/**
	 * Starting folder for the browse dialog; null unless the constructor's dir names an existing
	 * directory.
	 */
	final File defaultDir;
	/**
	 * Keyed by file, so adding an equal File twice is caught. The value is the row panel, used to
	 * remove the row and to find which layout rows are taken.
	 */
	private final Map<File, JComponent> selectedFiles = new HashMap<>();
	private final CellConstraints cc = new CellConstraints();
	/**
	 * A HashSet, so a listener added twice is notified once, and notification order is
	 * unspecified.
	 */
	private final Set<FileActionListener> listeners = new HashSet<>();

	public FileDropPanel(@Nonnull FieldValue preset, @Nullable String dir, @Nullable String label) {
		if (dir != null && new File(dir).isDirectory()) {
			this.defaultDir = new File(dir);
		} else {
			this.defaultDir = null;
		}
		this.setBorder(COMPOUND_DASHED_GRAY_BORDER);
		this.setBackground(Color.WHITE);
		// One pref row for the prompt plus ten for files, eleven in all, matching the rows 2 to 11
		// that firstFreeRow hands out.
		String rows = "pref";
		for (int i = 0; i < MAX_FILES; i++) {
			rows += ", pref";
		}
		this.setLayout(new FormLayout("pref:grow, 10px, pref, 10px, pref", rows));

		JButton browseB = new JButton();
		// label is handed to BrowseAction, which passes it to the file chooser factory as its
		// first argument.
		browseB.addActionListener(new BrowseAction(this, label));

		JPanel jp = new JPanel();
		jp.setOpaque(false);
		browseB.setAlignmentX(Component.CENTER_ALIGNMENT);

		JLabel buttonLabel = new JLabel();
		buttonLabel.setText("Browse");
		// The button has no border or focus look of its own; the inner link-colored label gives it
		// the look of a link.
		browseB.setBorder(new EmptyBorder(0, 0, 0, 0));
		buttonLabel.setBackground(Color.WHITE);
		buttonLabel.setForeground(ThemeColors.LINK_COLOR);
		buttonLabel.setOpaque(true);
		browseB.setFocusable(false);
		browseB.add(buttonLabel);
		JLabel label2 = new JLabel("Drop files here, or");
		label2.setOpaque(false);
		label2.setFont(ThemeColors.TEXT_FONT);
		buttonLabel.setFont(ThemeColors.TEXT_FONT);
		jp.add(label2);
		jp.add(browseB);
		add(jp, cc.xyw(1, 1, 5));

		// Preset files are added with showErrors false, so bad entries are only logged, never
		// shown in dialogs.
		initializeFiles(preset);
		// drop listener
		FileDropListener listener = new FileDropListener(this);
		// Constructing the DropTarget on this panel installs it as the panel's drop target, so no
		// reference has to be kept.
		new DropTarget(this, listener);
	}

	private void initializeFiles(FieldValue preset) {
		for (File file : preset.files) {
			addFile(file, false);
		}
	}

	/**
	 * Returns the map's live key view, not a copy, so it changes as files are added or removed.
	 */
	public Set<File> getSelectedFiles() {
		return selectedFiles.keySet();
	}

	public void addFileSelectionListener(FileActionListener listener) {
		listeners.add(listener);
	}

	public void removeFileSelectionListener(FileActionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Checks run in order: directory, not an existing regular file, duplicate, list full. With
	 * showErrors true a rejection also shows a dialog over the panel's window, and every rejection
	 * is logged. Only an accepted file gets a row, is stored, fires fileAdded and triggers a
	 * revalidate.
	 */
	final synchronized void addFile(File file, boolean showErrors) {
		if (file.isDirectory()) {
			if (showErrors) {
				String message = "Error: You cannot attach a directory. Please select a file instead: " + file.getName();
				JOptionPane.showMessageDialog(FormField.findWindow(this), message);
			}
			log.warn("Error: You cannot attach a directory. Please select a file instead: " + file.getName());
		} else if (!file.isFile()) {
			if (showErrors) {
				JOptionPane.showMessageDialog(FormField.findWindow(this),
						"Error: file does not exist: " + file.getName());
			}
			log.warn("Error: file does not exist: " + file.getName());
		} else if (selectedFiles.containsKey(file)) {
			if (showErrors) {
				JOptionPane.showMessageDialog(FormField.findWindow(this),
						"Error: file already added: " + file.getName());
			}
			log.warn("Error: file already added: " + file.getName());
			return;
		} else if (selectedFiles.size() >= MAX_FILES) {
			if (showErrors) {
				JOptionPane.showMessageDialog(FormField.findWindow(this), "Error: Cannot add more then 10 Files.");
				throw new RuntimeException("Error: Cannot add more then 10 Files.");
			}
			log.warn("Error: Cannot add more then 10 Files.");
			return;
		} else {
			JPanel jp = new JPanel(new BorderLayout(15, 15));
			jp.setOpaque(false);
			jp.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
			JLabel jLabel = new JLabel(file.getName());
			jLabel.setOpaque(false);
			jp.add(jLabel, BorderLayout.WEST);

			JButton removeB = new JButton();
			removeB.setAlignmentX(Component.CENTER_ALIGNMENT);
			JLabel buttonLabel = new JLabel();
			buttonLabel.setText("X");
			removeB.setBorder(new EmptyBorder(0, 0, 0, 0));
			buttonLabel.setBackground(Color.WHITE);
			buttonLabel.setForeground(ThemeColors.LINK_COLOR);
			buttonLabel.setOpaque(true);
			removeB.setFocusable(false);
			removeB.add(buttonLabel);
			removeB.addActionListener(new RemoveFileAction(this, file));

			// Size in binary units; for example, 1536 bytes shows as 1.5 KiB.
			JComponent jLabel2 = new JLabel(humanReadableByteCount(file.length(), false));
			jLabel2.setOpaque(false);
			jp.add(jLabel2, BorderLayout.CENTER);
			jp.add(removeB, BorderLayout.EAST);

			// Called before the put, so the scan only looks at row panels already added to the
			// layout.
			int row = firstFreeRow();
			selectedFiles.put(file, jp);
			// Uses the first row below the prompt that no listed file occupies.
			add(jp, cc.xyw(1, row, 5));

			// Fired after the put, so a listener that calls getSelectedFiles already sees the new
			// file.
			fireFileAdded(file);
			revalidate();
		}

	}

	private void fireFileAdded(File file) {
		for (FileActionListener listener : listeners) {
			// Each listener is guarded on its own, so one that throws doesn't stop the others or
			// undo the add.
			try {
				listener.fileAdded(this, file);
			} catch (Exception e) {
				log.warn("FileSelectionListener thrown on file add", e);
			}
		}
	}

	private void fireFileRemoved(File file) {
		for (FileActionListener listener : listeners) {
			try {
				listener.fileRemoved(this, file);
			} catch (Exception e) {
				log.warn("FileSelectionListener thrown on file remove", e);
			}
		}
	}

	/**
	 * Returns the first row from 2 to MAX_FILES+1 whose gridY no row panel uses, and the last row
	 * if all are taken. Example: files sit on rows 2, 3 and 4 and the one on row 3 is removed; the
	 * next file goes to row 3, not row 5.
	 */
	private int firstFreeRow() {
		FormLayout layout = (FormLayout) getLayout();
		for (int row = 2; row <= MAX_FILES + 1; row++) {
			boolean used = false;
			for (JComponent c : selectedFiles.values()) {
				if (layout.getConstraints(c).gridY == row) {
					used = true;
					break;
				}
			}
			if (!used) {
				return row;
			}
		}
		return MAX_FILES + 1;
	}

	protected synchronized void removeFile(File file) {
		// A file not in the list is ignored. Removing the row panel frees its layout row for
		// firstFreeRow.
		if (selectedFiles.containsKey(file)) {
			remove(selectedFiles.get(file));
			selectedFiles.remove(file);
			fireFileRemoved(file);
			revalidate();
		}
	}

	/**
	 * Below one unit, returns plain bytes; otherwise exp is the largest whole power of the unit
	 * that fits, and it picks the prefix letter, with i appended for binary units. Example: 1536
	 * with si false gives exp 1, prefix Ki and 1536/1024 = 1.5, so 1.5 KiB; with si true it gives
	 * 1.5 kB. The decimal mark follows the default locale.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
