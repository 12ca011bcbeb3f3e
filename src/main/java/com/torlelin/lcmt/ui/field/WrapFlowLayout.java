package com.torlelin.lcmt.ui.field;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * FlowLayout whose preferred and minimum size wrap components into rows that fit the width
 * available, so the container grows taller instead of wider.
 */
public class WrapFlowLayout extends FlowLayout {

  private Dimension preferredLayoutSize;

  /**
   * Constructs a new <code>WrapFlowLayout</code> with a centered alignment and a default 5-unit horizontal and vertical gap.
   */
  public WrapFlowLayout() {}

  /**
   * Constructs a new <code>WrapFlowLayout</code> with the specified alignment and a default 5-unit horizontal and vertical gap.
   *
   * @param align the alignment value
   */
  public WrapFlowLayout(final int align) {
    super(align);
  }

  /**
   * Creates a new flow layout manager with the indicated alignment and the indicated horizontal and vertical gaps.
   *
   * @param align the alignment value
   * @param hgap the horizontal gap between components
   * @param vgap the vertical gap between components
   */
  public WrapFlowLayout(final int align, final int hgap, final int vgap) {
    super(align, hgap, vgap);
  }

  /**
   * Returns the preferred dimensions for this layout given the <i>visible</i> components in the specified target container.
   *
   * @param target the component which needs to be laid out
   * @return the preferred dimensions to lay out the subcomponents of the specified container
   */
  @Override
  public Dimension preferredLayoutSize(final Container target) {
    return layoutSize(target, true);
  }

  /**
   * Returns the minimum dimensions needed to layout the <i>visible</i> components contained in the specified target container.
   *
   * @param target the component which needs to be laid out
   * @return the minimum dimensions to lay out the subcomponents of the specified container
   */
  @Override
  public Dimension minimumLayoutSize(final Container target) {
    // The minimum width is one pixel plus one hgap below the computed size, which lets the
    // container shrink as its parent narrows.
    final Dimension minimum = layoutSize(target, false);
    minimum.width -= getHgap() + 1;
    return minimum;
  }

  /**
   * Returns the minimum or preferred dimension needed to layout the <i>visible</i> components contained in the specified target container.
   *
   * @param target the component which needs to be laid out
   * @param preferred true for finding preferred size, false for minimum.
   * @return the minimum or preferred dimension to lay out the subcomponents of the specified container
   */
  private Dimension layoutSize(final Container target, final boolean preferred) {
    synchronized (target.getTreeLock()) {
      // Each row must fit with the width allocated to the containter.
      // When the container width = 0, the preferred width of the container
      // has not yet been calculated so lets ask for the maximum.

      int targetWidth = target.getSize().width;
      Container container = target;

      // Walks up to the first ancestor that has a nonzero width and uses that width as the limit
      // for each row.
      while (container.getSize().width == 0 && container.getParent() != null)
        container = container.getParent();

      targetWidth = container.getSize().width;

      // With no sized ancestor, the limit is effectively unbounded, so everything goes on one row.
      if (targetWidth == 0) targetWidth = Integer.MAX_VALUE;

      final int hgap = getHgap();
      final int vgap = getVgap();
      final Insets insets = target.getInsets();
      // The gap is counted on both sides, which matches FlowLayout leaving hgap at each edge.
      final int horizontalInsetsAndGap = insets.left + insets.right + hgap * 2;
      // With Integer.MAX_VALUE this subtraction stays positive and does not overflow.
      final int maxWidth = targetWidth - horizontalInsetsAndGap;

      // Fit components into the allowed width

      final Dimension dim = new Dimension(0, 0);
      int rowWidth = 0;
      int rowHeight = 0;

      final int nmembers = target.getComponentCount();

      for (int i = 0; i < nmembers; i++) {
        final Component m = target.getComponent(i);

        if (m.isVisible()) {
          final Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();

          // Can't add the component to current row. Start a new row.

          if (rowWidth + d.width > maxWidth) {
            addRow(dim, rowWidth, rowHeight);
            rowWidth = 0;
            rowHeight = 0;
          }

          // Add a horizontal gap for all components after the first

          if (rowWidth != 0) rowWidth += hgap;

          rowWidth += d.width;
          rowHeight = Math.max(rowHeight, d.height);
        }
      }

      // Adds the last, unfinished row. With no visible components this leaves a size of zero by
      // zero before insets.
      addRow(dim, rowWidth, rowHeight);

      dim.width += horizontalInsetsAndGap;
      dim.height += insets.top + insets.bottom + vgap * 2;

      // Inside a valid scroll pane the preferred width is reduced by the
      // horizontal gap so it stays below the width of the target container.

      final Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);

      // Inside a scroll pane, once the target has been validated, the preferred width is kept
      // below the viewport width so no horizontal scroll bar appears.
      if (scrollPane != null && target.isValid()) dim.width -= hgap + 1;

      return dim;
    }
  }

  /*
   * A new row has been completed. Use the dimensions of this row to update the preferred size for the container.
   * @param dim update the width and height when appropriate
   * @param rowWidth the width of the row to add
   * @param rowHeight the height of the row to add
   */
  private void addRow(final Dimension dim, final int rowWidth, final int rowHeight) {
    // The widest row sets the width, and each row after the first adds vgap before its height. For
    // example, rows 40 and 30 high with vgap 5 give 75.
    dim.width = Math.max(dim.width, rowWidth);

    if (dim.height > 0) dim.height += getVgap();

    dim.height += rowHeight;
  }
}
