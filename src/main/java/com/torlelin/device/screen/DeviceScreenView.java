/*
 * Shows a device's live screen in a Swing panel and feeds the panel's mouse input and the
 * process's key input back to the stream. Each ready frame resizes the panel to the scaled image,
 * and the panel's paint calls back here to draw it. onStart attaches a WheelDragAdapter for click,
 * motion and wheel events and registers a ScreenKeyDispatcher; onStop undoes both, so it must
 * follow onStart.
 */
package com.torlelin.device.screen;

import com.torlelin.device.Device;

import imagestudio.HtmlEditorFactory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

/**
 * On screen live representation of device screen and inputs..
 * 
 *
 */
public class DeviceScreenView extends AbstractScreenStream
{

	final static Logger log = Logger.getLogger(DeviceScreenView.class);
	protected final ScreenCanvas panel = new ScreenCanvas(this);
	private WheelDragAdapter mouseHandler;
	private KeyEventDispatcher keyDispatcher;

	public DeviceScreenView(Device device)
	{
		super(device);
	}

	public ScreenCanvas getPanel()
	{
		return panel;
	}

	public Dimension getPanelSize()
	{
		return panel.getSize();
	}

	public void setPanelLocation(int x, int y)
	{
		panel.setLocation(x, y);
	}

	@Override
	protected boolean supportsKeyInput()
	{
		// Key input counts as supported only while the window holding the panel is active and the
		// panel itself owns focus.
		return HtmlEditorFactory.findWindow(panel).isActive() && panel.isFocusOwner();
	}

	@Override
	protected void onFrameReady(BufferedImage image)
	{
		// Preferred and actual size both follow the scaled image, so layout and painting use the
		// same dimensions.
		Dimension size = new Dimension(getScaledImage().getWidth(), getScaledImage().getHeight());

		try
		{
			panel.setPreferredSize(size);
			panel.setSize(size);
		}
		catch (Exception e1)
		{
			log.error(e1);
		}
	}

	protected void paintComponent(Graphics g)
	{
		g.drawImage(getScaledImage(), 0, 0, null);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mouseHandler = new WheelDragAdapter(this);
		panel.addMouseListener(mouseHandler);
		panel.addMouseMotionListener(mouseHandler);
		panel.addMouseWheelListener(mouseHandler);
		keyDispatcher = new ScreenKeyDispatcher(this);
		// The dispatcher is registered with the focus manager, so it sees key events for every
		// component, not just the panel; onStop must remove it.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
	}

	@Override
	protected void onStop()
	{
		panel.removeMouseListener(mouseHandler);
		panel.removeMouseMotionListener(mouseHandler);
		panel.removeMouseWheelListener(mouseHandler);
		mouseHandler.stop();
		mouseHandler = null;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
		keyDispatcher = null;
		super.onStop();
	}
}
