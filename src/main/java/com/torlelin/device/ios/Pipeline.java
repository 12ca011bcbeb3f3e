/*
 * Runs a chain of stages, each on its own thread. Items pass from each stage to the next through
 * single-slot queues, so a stage blocks until its neighbour catches up. start launches every
 * thread and blocks until any thread calls abort, after which all other stage threads are
 * interrupted. Stages must be added before start, since start only launches the threads already
 * listed.
 */
package com.torlelin.device.ios;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import com.torlelin.logging.AbstractLambdaLogger;

class Pipeline {
    static final AbstractLambdaLogger LOG = AbstractLambdaLogger.getLogger(Pipeline.class);
    private List<PipelineStage<?, ?>> stages = new ArrayList();
    private List<Thread> threads = new ArrayList();
    AtomicBoolean aborted = new AtomicBoolean(false);
    private Semaphore semaphore = new Semaphore(0);

    public <In, Out> void addStage(PipelineStage<In, Out> stage) {
        int index = this.stages.size();
        this.stages.add(stage);
        StageThread thread = new StageThread(this, stage, index);
        thread.setName("Pipeline stage#" + index);
        stage.setIndex(index);
        thread.setPriority(stage.getPriority());
        this.threads.add(thread);
        stage.setPipeline(this);
        // The first stage gets no input queue, and the last keeps a null output until a later
        // stage is added.
        if (index == 0) {
            return;
        }
        // each stage feeds the next one through a single-slot queue
        ArrayBlockingQueue buffer = new ArrayBlockingQueue(1);
        this.stages.get(index - 1).setOutput(buffer);
        stage.setInput(buffer);
    }

    public void abort(Thread caller) {
        if (caller == null) {
            LOG.debug("Pipeline is aborted");
        } else {
            LOG.debugLazy(() -> {
                return "Pipeline is aborted by thread " + caller.getName();
            });
        }
        this.aborted.set(true);
        // The calling thread is skipped, so a stage that aborts from inside its own loop is not
        // interrupted.
        this.threads.stream().filter(t -> {
            return t != caller;
        }).forEach(t -> {
            try {
                t.interrupt();
            } catch (Throwable th) {
            }
        });
        // Each abort call adds one permit, and start consumes one to return.
        this.semaphore.release();
    }

    public void start() {
        this.threads.forEach(Thread::start);
        try {
            this.semaphore.acquire();
        } catch (InterruptedException ex) {
            LOG.info("Pipeline was interrupted", ex);
        }
    }
}
