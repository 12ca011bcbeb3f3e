package imagestudio;

import java.awt.Component;

import com.torlelin.utils.ProgressListener;

import org.apache.log4j.Logger;

/**
 * Progress of a hierarchy dump taken for a device screen window. It logs the steps; nothing
 * cancels the dump.
 */
public class DumpContext implements ProgressListener
{
   private static Logger _log = Logger.getLogger( DumpContext.class );

   private int min = 0;

   private int max = 100;

   public DumpContext( Component screen )
   {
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
      _log.debug( "dump " + stat + " of " + min + ".." + max + ": " + message );
      return false;
   }

   @Override
   public void setProgressStat( int stat )
   {
   }

   @Override
   public boolean isCancled()
   {
      return false;
   }

   @Override
   public void dispose()
   {
   }
}
