/*
 * A menu item whose entries are rebuilt each time it enters the menu selection path. On entry it
 * paints the selection border and adds one item per screenView update through
 * panel.initShowInBrowserItem. On exit it hides the border and removes all items, so the next
 * opening reflects the current count.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.app.widget.infra.ActionMenuItem;
import imagestudio.app.widget.infra.MenuPainter;

import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

/**
 * Show in browser menu
 *
 */
class ShowInBrowserMenu extends ActionMenuItem {
	/**
	 * Both borders share the same insets, so the item does not shift when selection changes; only
	 * the selected one is filled with the selection colour.
	 */
	private final MatteBorder SELECTED_BORDER = BorderFactory.createMatteBorder(4, 0, 4, 2,
			UIManager.getColor("Menu.selectionBackground"));
	private final Border NOT_SELECTED_BORDER = BorderFactory.createEmptyBorder(4, 0, 4, 2);
	final DeviceScreenPanel panel;
	ShowInBrowserMenu(DeviceScreenPanel panel){
		this.panel = panel;
	}
	@Override
	public void menuSelectionChanged(boolean isIncluded) {     
		if (isIncluded) {
			panel.showInBrowserGenericMenu.setBorderPainted(true);
			panel.showInBrowserGenericMenu.setBorder(SELECTED_BORDER);
			if (panel.screenView != null) {
				// Indexes run from 0 to getUpdateCount() - 1; a count of 0 adds nothing.
				for (int i=0; i<panel.screenView.getUpdateCount();i++) {
					panel.showInBrowserGenericMenu.add(panel.initShowInBrowserItem(new JMenuItem(), i));
				}
			}
        } else {
        	panel.showInBrowserGenericMenu.setBorderPainted(false);
        	panel.showInBrowserGenericMenu.setBorder(NOT_SELECTED_BORDER);
        	panel.showInBrowserGenericMenu.removeAll();
        }
        super.menuSelectionChanged(isIncluded);
	}	
	@Override
	protected void paintComponent(Graphics g) {
		MenuPainter.prepareGraphics(g);
        super.paintComponent(g);
	}
}
