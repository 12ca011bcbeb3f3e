/*
 * Runs one stage's process loop until it returns false, the pipeline is aborted or an exception is
 * thrown. It then aborts the pipeline unless that already happened, so the end of any stage stops
 * all the others and lets start return.
 */
package com.torlelin.device.ios;

import com.torlelin.logging.AbstractLambdaLogger;

class StageThread extends Thread {
    final PipelineStage<?, ?> stage;
    final int index;
    final Pipeline pipeline;

    StageThread(Pipeline pipeline, PipelineStage<?, ?> stage, int index) {
        this.pipeline = pipeline;
        this.stage = stage;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            // process runs before the aborted check, so one more call can happen after an abort.
            while (this.stage.process() && !this.pipeline.aborted.get()) {
            }
        } catch (Throwable e) {
            // Errors after an abort are expected, since stages are interrupted then, and are not
            // logged.
            if (!this.pipeline.aborted.get()) {
                AbstractLambdaLogger logger = Pipeline.LOG;
                int stageIndex = this.index;
                logger.errorLazy(() -> {
                    return "An error occurred in stage#" + stageIndex + ". The pipeline is terminated";
                }, e);
            }
        }
        if (!this.pipeline.aborted.get()) {
            this.pipeline.abort(this);
        }
    }
}
