package imagestudio;

/**
 * A window its user closes when done with it.
 */
public interface DisposableWindow
{
   void dispose();
}
