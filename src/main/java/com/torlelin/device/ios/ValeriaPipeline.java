package com.torlelin.device.ios;

import com.torlelin.logging.STLogger;
import com.torlelin.utils.WaitHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/** The ValeriaPipeline class runs a linear chain of ValeriaPipelineStages.
 * 
 * The role of me - ValeriaPipeline is to 
 * 1) manage communication between consecutive pipeline-stages.
 * 2) run the processNext() method of each stage on a dedicated thread,
 * 		with the stage's priority setting.
 * 3) terminate the pipeline upon an unhandled exception in any stage,
 * 		or a termination request from a thread that is external to the pipeline.	*/
class ValeriaPipeline
{
	static final STLogger LOG = STLogger.forClass(ValeriaPipeline.class).scoped("valeria");
	
	private List<ValeriaPipelineStage<?, ?>> stages = new ArrayList<>();
	
	private List<Thread> threads = new ArrayList<>();
	private WaitHandle stopLatch = new WaitHandle();
	AtomicBoolean aborted = new AtomicBoolean(false);
	
	/**The function accepts a stage to add to the pipeline. Stages are numbered;
	 * Stage#0 is the leading stage that starts the process, and the last stage
	 * is the finishing stage which is the exit point of my process. It is possible
	 * for me to process a linear list of stages only; there is currently no branching.
	 * The easiest way to add to the list, is simply add from first to last... */
	public <In,Out> void addStage(ValeriaPipelineStage<In,Out> stage)
	{
		int stageNo = stages.size();
		stages.add(stage);
		Thread t = new PipelineStageThread(this, stage, stageNo);
		t.setName("ValeriaPipeline stage#" + stageNo);
		
		stage.setStageNumber(stageNo);
		t.setPriority(stage.getPriority());
		threads.add(t);
		stage.setStageThread(this);
		
		if (stageNo == 0)
			return;  // cannot set queues for the time being, with only one stage...
		/* In case we now have at least two stages, we will create a queue between the last two
		 * stages (the one we just added and its predecessor). */
		ArrayBlockingQueue queue = new ArrayBlockingQueue<>(1);
		stages.get(stageNo - 1).setOutputQueue(queue);
		stage.setInputQueue(queue);
	}
	
	/**The function is responsible for stopping all pipeline-threads and exiting
	 * the start()-method, so that the calling thread can resume execution.	*/
	public void abort(Thread currentThread)
	{
		if (currentThread == null)
			LOG.debug("ValeriaPipeline is aborted");
		else
			LOG.debug("ValeriaPipeline is aborted by thread " + currentThread.getName());
		aborted.set(true);
		for (Thread t: threads)
		{
			if (t != currentThread)
			try
			{
				t.interrupt();
			}
			catch (Throwable ignore) {/* ignored during shutdown */}
		}
		stopLatch.resumeQuietly();
	}
	
	/**Starts the threads of all pipeline-stages,
	 * and waits until the pipeline is aborted/terminated */
	public void start()
	{
		for (Thread t: threads)
			t.start();
		try
		{
			stopLatch.await(1000000000L);
		}
		catch (InterruptedException e)
		{
			LOG.info("ValeriaPipeline was interrupted", e);
		}
	}
}
