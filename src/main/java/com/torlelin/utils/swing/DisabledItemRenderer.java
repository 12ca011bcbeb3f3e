/*
 * Wraps another list cell renderer and, for items the subclass selects, swaps its output for a
 * greyed, non-enabled panel showing the value's text. All other cells get the delegate's component
 * as is.
 */
package com.torlelin.utils.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class DisabledItemRenderer implements
        ListCellRenderer<Object> {
    private ListCellRenderer<? super Object> delegate;
    /**
     * A single panel is reused for every cell, so each call first empties it; this works because a
     * list paints one rendered cell at a time.
     */
    private JPanel container = new JPanel(new BorderLayout());

    public DisabledItemRenderer(ListCellRenderer<? super Object> delegate2) {
        delegate = delegate2;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value,
                                                  int index, boolean isSelected, boolean cellHasFocus) {

        Component comp = delegate.getListCellRendererComponent(list, value,
                index, isSelected, cellHasFocus);

        // An index of -1, which Swing passes when a combo box paints its closed display, always
        // gets the delegate's component. The greyed branch is taken when isItemEnabled returns
        // true, and it calls toString on the value, so a null value fails there.
        if (index != -1 && isItemEnabled(list, value, index)) {
            JPanel disabledPanel = new JPanel();
            JLabel lbl = new JLabel(value.toString());
            lbl.setForeground(new Color(0xa, 0xa, 0xa));
            disabledPanel.add(lbl);
            disabledPanel.setBackground(new Color(0xe6, 0xe6, 0xe6));
            disabledPanel.setEnabled(false);
            container.removeAll();
            container.add(comp);
            container.add(disabledPanel, BorderLayout.CENTER);
            return container;
        } else {
            return comp;
        }
    }

    protected abstract boolean isItemEnabled(JList<?> list, Object value,
                                             int index);

}
