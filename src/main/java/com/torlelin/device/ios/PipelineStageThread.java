/*
 * Repeats the stage's processNext until it returns false or the pipeline is aborted, then aborts
 * the whole pipeline unless that already happened.
 */
package com.torlelin.device.ios;

/** The class provides the thread that runs a single stage of the pipeline. */
class PipelineStageThread extends Thread
{
	final ValeriaPipelineStage stage;
	final ValeriaPipeline pipeline;
	final int stageIndex;
	
	PipelineStageThread(ValeriaPipeline pipeline, ValeriaPipelineStage stage, int stageIndex)
	{
		this.pipeline = pipeline;
		this.stage = stage;
		this.stageIndex = stageIndex;
	}
	
	@Override
	public void run()
	{
		try
		{
			while (stage.processNext() && !pipeline.aborted.get())
		;
		}
		catch (Throwable e)
		{
			ValeriaPipeline.LOG.error("An error occurred in stage#" + stageIndex + ". The pipeline is terminated", e);
		}
		// An error in one stage ends only this loop; this abort is what interrupts the other stage
		// threads and releases the waiting start call.
		if (!pipeline.aborted.get())
			pipeline.abort(this);
	}

}
