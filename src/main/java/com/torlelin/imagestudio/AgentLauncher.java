/*
 * Starts the automation agent on its own named thread so the caller is not blocked.
 */
package com.torlelin.imagestudio;

import org.apache.log4j.Logger;

public class AgentLauncher 
{

	static Logger _log = Logger.getLogger(AgentLauncher.class); 
	public static void startAgent() 
	{
		(new AgentThread("Launch Automation Agent")).start();		
	}

}
