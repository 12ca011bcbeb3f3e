package imagestudio;

import java.awt.Dimension;

/**
 * Is told where the mouse is on the device scene, in device pixels. {@code mouseSpeed} and
 * {@code imageSize} are null for plain moves; {@code dragged} is true while a button is held.
 */
public interface SceneMouseListener
{
   void mouseChange( int x, int y, Dimension mouseSpeed, int rgb, boolean dragged, Dimension imageSize );
}
