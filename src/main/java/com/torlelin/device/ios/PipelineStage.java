/*
 * Base for one step of a Pipeline: its thread calls process repeatedly until it returns false or
 * the pipeline is aborted. Subclasses read items with takeInput, which blocks on the input queue,
 * and pass results on with emit, which blocks while the next stage's single slot is full. On the
 * last stage emit only returns the object. abort stops the whole pipeline without interrupting the
 * current thread.
 */
package com.torlelin.device.ios;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import com.torlelin.logging.AbstractLambdaLogger;

abstract class PipelineStage<In, Out> {
    private static final AbstractLambdaLogger LOG = AbstractLambdaLogger.getLogger(PipelineStage.class);
    private BlockingQueue<In> input = null;
    private BlockingQueue<Object> output = null;
    private Pipeline pipeline;
    private Integer index = null;

    public abstract boolean process() throws IOException, InterruptedException;

    /**
     * The default matches Thread.NORM_PRIORITY; Pipeline applies it to the stage's thread when the
     * stage is added.
     */
    public int getPriority() {
        return 5;
    }

    void setOutput(BlockingQueue<?> buffer) {
        this.output = (BlockingQueue<Object>) buffer;
    }

    void setInput(BlockingQueue<In> buffer) {
        this.input = buffer;
    }

    void setPipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * The empty check only drives the trace log, and take still blocks until an item arrives. The
     * first stage has no input queue and must not call this.
     */
    protected In takeInput() throws InterruptedException {
        if (this.input.isEmpty()) {
            LOG.traceLazy(() -> {
                return "Probably, pipeline stage#" + stageLabel() + " will be held because its input is not yet ready";
            });
        }
        return this.input.take();
    }

    protected Out emit(Out object) throws InterruptedException {
        if (this.output != null) {
            if (!this.output.isEmpty()) {
                LOG.traceLazy(() -> {
                    return "Probably, pipeline stage#" + stageLabel() + " will be held because the next stage is not yet ready to absorb a new input";
                });
            }
            this.output.put(object);
        }
        return object;
    }

    protected void abort() {
        this.pipeline.abort(Thread.currentThread());
    }

    protected void setIndex(int newIndex) {
        this.index = Integer.valueOf(newIndex);
    }

    private String stageLabel() {
        return this.index == null ? "unknown" : this.index.toString();
    }
}
