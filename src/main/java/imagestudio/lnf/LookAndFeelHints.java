package imagestudio.lnf;

import java.util.Map;

/**
 * The text rendering hints of the desktop, which custom painting adds to its graphics. Null until
 * the studio look and feel is applied (and without a display).
 */
public class LookAndFeelHints
{
   public static volatile Map<?, ?> renderingHints;
}
