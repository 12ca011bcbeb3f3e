/*
 * Intercepts key events for a DeviceScreenView through the focus manager. Keys without Control or
 * the menu-shortcut modifier go straight to the view's key handler. With either modifier held,
 * only three presses are handled: V pastes clipboard text as typed keys, Left sends a Landscape
 * hardware key when rotation is 0, and Up sends a Portrait key when rotation is 90. Returning true
 * consumes the event so AWT stops dispatching it; every other case and every failure returns false
 * and lets it through.
 */
package com.torlelin.device.screen;

import com.torlelin.image.Rotation;
import com.torlelin.image.ToastLength;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.imagestudio.events.mouse.DeviceMouseEvent;

import imagestudio.Toast;

import java.awt.KeyEventDispatcher;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

class ScreenKeyDispatcher implements KeyEventDispatcher
{

	final DeviceScreenView view;

	ScreenKeyDispatcher(DeviceScreenView view)
	{
		this.view = view;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		try
		{
			if (e.isControlDown() || (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
			{
				if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_V && !e.isActionKey())
				{
					try
					{
						boolean results = false;
						// Each clipboard character becomes a KEY_TYPED event with VK_UNDEFINED,
						// and results is OR-ed, so the paste counts as handled if any character is
						// accepted; empty clipboard text gives false and no toast.
						String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
						char[] chars = text.toCharArray();
						for (char ch : chars)
						{
							KeyEvent keyEvent = new KeyEvent(view.getPanel(), KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch);
							results |= view.handleKeyEvent(keyEvent);
						}
						if (results)
							Toast.makeToast("Pasting from clipboard to device...", ToastLength.LENGTH_SHORT).display();
						return results;
					}
					catch (Exception e1)
					{
						DeviceScreenView.log.warn("Paste Operation Failed", e1);
						return false;
					}
				}
				else if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_LEFT && view.getRotationMode() == Rotation._0)
				{
					try
					{
						// The non-short-circuit & always sends the release after the press, and
						// the result is true only if both events were handled.
						return view.handleMouseEvent(new DeviceMouseEvent(e.getComponent(), MouseEvent.MOUSE_PRESSED, HardwareKey.Landscape)) & view.handleMouseEvent(new DeviceMouseEvent(e.getComponent(), MouseEvent.MOUSE_RELEASED, HardwareKey.Landscape));
					}
					catch (Exception e1)
					{
						DeviceScreenView.log.warn("Landscape opertion failed", e1);
						return false;
					}
				}
				else if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_UP && view.getRotationMode() == Rotation._90)
				{
					try
					{
						return view.handleMouseEvent(new DeviceMouseEvent(e.getComponent(), MouseEvent.MOUSE_PRESSED, HardwareKey.Portrait)) & view.handleMouseEvent(new DeviceMouseEvent(e.getComponent(), MouseEvent.MOUSE_RELEASED, HardwareKey.Portrait));
					}
					catch (Exception e1)
					{
						DeviceScreenView.log.warn("Portrait opertion failed", e1);
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			else
			{
				return view.handleKeyEvent(e);
			}

		}
		catch (Exception e1)
		{
			DeviceScreenView.log.error("Failed to process KeyEvent");
			return false;
		}
	}

}
