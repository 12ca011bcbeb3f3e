package imagestudio.events.reporter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.torlelin.imagestudio.loglevel.LogLevel;

/**
 * Reports agent events to the studio's event log.
 */
public enum EventReporter
{
   INSTANCE;

   private static final Logger _log = Logger.getLogger( EventReporter.class );

   public void reportEvent( String event, String deviceID, LogLevel logLevel )
   {
      Level level = logLevel == LogLevel.Error ? Level.ERROR : logLevel == LogLevel.Debug ? Level.DEBUG : Level.INFO;
      _log.log( level, "[" + deviceID + "] " + event );
   }
}
