/*
 * Paints the dialog's loading overlay: a translucent wash of the panel's background colour over
 * the clipped area, then the dialog's status text in black near the centre.
 */
package com.torlelin.lcmt.ui.dialogs;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JPanel;

class GlassPane extends JPanel {
	final ProcessingDialog processingDialog;

	GlassPane(ProcessingDialog processingDialog, LayoutManager mgr) {
		super(mgr);
		this.processingDialog = processingDialog;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle clip = g.getClipBounds();
		// derive needs an alpha from 0 to 1; at the starting 0.75 the fill is three-quarters
		// opaque, so a quarter of what lies beneath shows through.
		AlphaComposite composite = AlphaComposite.SrcOver.derive(processingDialog.opacity);
		Composite save = g2d.getComposite();
		
		g2d.setComposite(composite);
		g2d.setColor(this.getBackground());
		g2d.fillRect(clip.x, clip.y, clip.width, clip.height);
		
		FontMetrics metrics = g.getFontMetrics();
		int x = getWidth() / 2;
		int y = getHeight() / 2;
		String status = this.processingDialog.statusText;
		
		// The composite is restored before drawing the text, so the text is drawn fully opaque.
		g2d.setComposite(save);
		
		g2d.setFont(new Font("Segoe UI", Font.PLAIN, 16));
		g2d.setColor(Color.BLACK);
		// Example: in a 400 by 300 pane, with text measured 80 wide and 20 high, the text is drawn
		// at x 160 with its baseline at y 140.
		g2d.drawString(status, x - metrics.stringWidth(status)/2, y - metrics.getHeight()/2);
	}
}
