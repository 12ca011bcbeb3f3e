/*
 * Thread that reads a process's standard output as UTF-8 lines, parses each into a RecordedEvent,
 * and passes each parsed event, tagged with the screen recorder, to every listener in order.
 */
package com.torlelin.recorder;

import com.torlelin.imagestudio.ErrorReporter;

import java.io.BufferedReader;
import java.io.InputStreamReader;

class OutputReader extends Thread 
{
	public Process process;
	public EventListener[] listeners;
	public boolean stop = false;
	public ScreenCaptureThread screenRecorder = null;
	
	@Override
	public void run() 
	{
		try 
		{
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			while ((line = input.readLine()) != null & !stop) 
			{
				RecordedEvent e = new RecordedEvent();
				if (e.parse(line))
				{
					e.screenRecorder = screenRecorder;
					for (EventListener l : listeners) l.onEvent(e);
				}
			}
		}catch (Exception e1) 
		{
			// Exceptions are reported only while stop is unset.
			if(!stop) ErrorReporter.getInstance().logException(e1);
		}
	}
}
