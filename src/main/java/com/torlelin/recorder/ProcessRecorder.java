/*
 * Runs a native recorder executable from the bin folder under the working directory and streams
 * its output through an OutputReader to the registered listeners. The listeners and the screen
 * recorder are copied into the reader at launch, so both must be set before launch to take effect.
 */
package com.torlelin.recorder;

import com.torlelin.imagestudio.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ProcessRecorder implements Recorder
{
	private static String executableName = "UIEventRecorder.exe";
	private ArrayList<EventListener> listeners = new ArrayList<>();
	private Process process = null;
	private OutputReader reader = null;
	private ScreenCaptureThread screenRecorder = null;
	
	@Override
	public void setRecordEventListener(EventListener... listeners) {
		Collections.addAll(this.listeners, listeners);
	}

	@Override
	public void publishEvent(RecordedEvent e) 
	{}

	@Override
	public void launch(boolean isJava,boolean useITunes) 
	{
		try {
			AppUtils.killAllTasks(executableName);
			
			reader = new OutputReader();
			reader.screenRecorder = screenRecorder;
			reader.listeners = listeners.toArray(new EventListener[listeners.size()]);
			process = Runtime.getRuntime().exec("bin\\"+executableName, 
					null, new File(System.getProperty("user.dir")));
			reader.process = process;
			reader.start();
			
        } catch (Throwable ioException) 
        {
            throw rethrowUnchecked(ioException);
        }
	}

	@Override
	public void kill() 
	{
		if (reader != null)
		{
			// Setting stop before destroy keeps the reader from reporting an exception raised by
			// the closed stream.
			reader.stop = true;
			reader = null;
		}
		if (process != null)
		{
			process.destroy();
			process = null;
		}
	}

	public ScreenCaptureThread getScreenRecorder() {
		return screenRecorder;
	}

	@Override
	public void setScreenRecorder(ScreenCaptureThread screenRecorder) 
	{
		this.screenRecorder = screenRecorder;
	}

    /**
     * Rethrows any Throwable unchanged, checked or not, by casting to an erased type parameter;
     * the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
	private static<T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T 
    {
        throw (T) t;
    }

}
