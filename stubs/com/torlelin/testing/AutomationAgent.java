// Stand-in for the separate desktop automation agent library (not part of these sources). That
// agent is a server of its own and is not rebuilt here: runServer only reports that no agent
// server is available and returns.
package com.torlelin.testing;

import org.apache.log4j.Logger;

public class AutomationAgent {
   private static final Logger log = Logger.getLogger( AutomationAgent.class );
   private static final AutomationAgent instance = new AutomationAgent();

   public static AutomationAgent getInstance() {
      return instance;
   }

   public void runServer() {
      log.warn( "No desktop automation agent server is part of this build; none was started." );
   }
}
