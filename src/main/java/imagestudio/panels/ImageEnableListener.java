package imagestudio.panels;

/**
 * Told by a device's screen panel when it shows a new screen image.
 */
public interface ImageEnableListener
{
   void onImageEnabled();
}
