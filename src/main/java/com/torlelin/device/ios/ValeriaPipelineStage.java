package com.torlelin.device.ios;

import com.torlelin.logging.STLogger;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * Base of a pipeline stage that takes its input from one queue and puts its
 * output into the queue of the next stage.
 */
//CHECKSTYLE:OFF
abstract class ValeriaPipelineStage<In, Out> {

    private static final STLogger log = STLogger.forClass(ValeriaPipelineStage.class).scoped("valeria");

    private BlockingQueue<In> inputQueue = null;
    private BlockingQueue<Object> outputQueue = null;
    private ValeriaPipeline threadRef;
    private Integer stageNumber = null;

    public abstract boolean processNext() throws IOException, InterruptedException;

    /**
     * Subclasses may override this to change the stage thread's priority.
     */
    public int getPriority() {
        return Thread.NORM_PRIORITY;
    }

    /**
     * Unchecked cast: the next stage's queue must really accept Out values.
     */
    void setOutputQueue(BlockingQueue<? extends Object> outputQueue) {
        this.outputQueue = (BlockingQueue<Object>) outputQueue;
    }

    void setInputQueue(BlockingQueue<In> inputQueue) {
        this.inputQueue = inputQueue;
    }

    void setStageThread(ValeriaPipeline ref) {
        this.threadRef = ref;
    }

    /**
     * Blocks until the previous stage supplies an item; the emptiness check only drives the log
     * message.
     */
    protected In takeInput() throws InterruptedException {
        if (inputQueue.isEmpty()) {
            log.debug("Probably, pipeline stage#" + stageNumberText() + " will be held because its input is not yet ready");
        }

        return inputQueue.take();
    }

    /**
     * With no output queue, as in the last stage, the item is only returned.
     */
    protected Out emitOutput(Out itemOut) throws InterruptedException {
        if (outputQueue != null) {
            if (!outputQueue.isEmpty()) {
                log.trace("Probably, pipeline stage#" + stageNumberText() + " will be held because the next stage is not yet ready to absorb a new input");
            }

            outputQueue.put(itemOut);
        }

        return itemOut;
    }

    protected void abortPipeline() {
        // Aborts the whole pipeline from within a stage: the other stages are interrupted, the
        // calling thread is not.
        threadRef.abort(Thread.currentThread());
    }

    protected void setStageNumber(int stageNumber) {
        this.stageNumber = stageNumber;
    }

    private String stageNumberText() {
        return stageNumber == null ? "unknown" : stageNumber.toString();
    }
}
