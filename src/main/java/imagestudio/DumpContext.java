package imagestudio;

import java.awt.Component;

import com.torlelin.utils.ProgressListener;

import org.apache.log4j.Logger;

/**
 * Progress of a hierarchy dump taken for a device screen window. It logs the steps; the dump is
 * cancelled through {@link #cancel()}.
 */
public class DumpContext implements ProgressListener
{
   private static Logger _log = Logger.getLogger( DumpContext.class );

   private final Component screen;

   private int min = 0;

   private int max = 100;

   private int stat = 0;

   private volatile boolean cancelled = false;

   public DumpContext( Component screen )
   {
      this.screen = screen;
   }

   public Component getScreen()
   {
      return screen;
   }

   public void cancel()
   {
      cancelled = true;
   }

   public int getProgress()
   {
      return stat;
   }

   @Override
   public void setMinMaxBounds( int min, int max )
   {
      this.min = min;
      this.max = max;
   }

   @Override
   public boolean setProgressStat( int stat, String message )
   {
      setProgressStat( stat );
      _log.debug( "dump " + stat + " of " + min + ".." + max + ": " + message );
      return !cancelled;
   }

   @Override
   public void setProgressStat( int stat )
   {
      this.stat = stat;
   }

   @Override
   public boolean isCancled()
   {
      return cancelled;
   }

   @Override
   public void dispose()
   {
   }
}
