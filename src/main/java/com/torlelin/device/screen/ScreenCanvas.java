/*
 * Swing panel that clears its background through the superclass, then lets its owning
 * DeviceScreenView draw the current scaled frame on top.
 */
package com.torlelin.device.screen;

import java.awt.Graphics;

import javax.swing.JPanel;

final class ScreenCanvas extends JPanel
{

	private static final long serialVersionUID = -6294562463641215376L;
	final DeviceScreenView view;

	ScreenCanvas(DeviceScreenView view)
	{
		super();
		this.view = view;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		view.paintComponent(g);
	}
}
