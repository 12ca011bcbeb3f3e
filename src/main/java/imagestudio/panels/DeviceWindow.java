package imagestudio.panels;

import java.awt.Point;

import com.torlelin.device.RecorderWindow;

/**
 * A device's window as the recorder sees it: its screen panel (from {@link RecorderWindow}) and
 * where the mouse is over the window itself.
 */
public interface DeviceWindow extends RecorderWindow
{
   /** The mouse position over the window, or null when the mouse is outside it. */
   Point getMousePosition();
}
