/*
 * Runs a task on TaskExecutor with a fixed delay that depends on the reservation state: live, no
 * reservation and no devices each have their own delay. start schedules the first run with no
 * initial wait. A state change with a different delay cancels the current schedule and restarts it
 * after 10 seconds. All delays are stored in milliseconds.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class PeriodicTask {

    private MonitorType target = null;
    private Runnable task = null;
    private long delay = -1;
    private long noDevicesDelay = -1;
    private long noReservationDelay = -1;
    private long liveDelay = -1;
    private ScheduledFuture<?> future = null;

    public PeriodicTask(MonitorType target, Runnable task, long period, TimeUnit timeUnit) {
        // Example: a 2-second period gives a 2 s live delay, 10 s with no reservation and 20 s
        // with no devices.
        this(target, task, period, period * 5, period * 10, timeUnit); // Defaults after live
    }

    public PeriodicTask(MonitorType target, Runnable task, long livePeriod, long noReservationDelay, long noDeviceDelay, TimeUnit timeUnit) {
        this.target = target;
        this.task = task;
        this.delay = timeUnit.toMillis(livePeriod);
        this.liveDelay = this.delay;
        this.noReservationDelay = timeUnit.toMillis(noReservationDelay);
        this.noDevicesDelay = timeUnit.toMillis(noDeviceDelay);
    }

    public void start() {
        // The logged seconds use integer division, so a delay under one second shows as 0.
        CloudServerMonitor.log.info(target.getMName() + " will run every " + (this.delay / 1000) + " sec");
        this.future = schedule(this, 0);
    }

    public void reschedule(long period, TimeUnit timeUnit) {
        long newDelay = timeUnit.toMillis(period);
        // Returns early when that delay is already scheduled, so repeated identical state changes
        // do not push the next run back by 10 seconds.
        if (this.delay == newDelay && this.future != null) {
            return;
        }
        if (this.future != null) {
            // cancel(false) lets a run already in progress finish instead of interrupting it.
            this.future.cancel(false);
        }
        this.delay = newDelay;
        CloudServerMonitor.log.info(target.getMName() + " will run every " + (newDelay / 1000) + " sec");
        // delay is assigned before this call because schedule reads task.delay.
        this.future = schedule(this, 10000); // Delayed start after re-schedule
    }

    public void onReservationStateChanged(ReservationState value) {
        switch (value) {
            case Live:
                reschedule(this.liveDelay, TimeUnit.MILLISECONDS);
                break;
            case NoReservation:
                reschedule(this.noReservationDelay, TimeUnit.MILLISECONDS);
                break;
            case NoDevices:
                reschedule(this.noDevicesDelay, TimeUnit.MILLISECONDS);
                break;
        }
    }

    /**
     * With a fixed delay, each wait is measured from the end of one run to the start of the next;
     * the monitor's name is passed as the task name.
     */
    private static ScheduledFuture<?> schedule(PeriodicTask task, long initialDelay) {
        return TaskExecutor.getInstance().scheduleWithFixedDelay(task.target.getMName(), task.task, initialDelay, task.delay, TimeUnit.MILLISECONDS);
    }

    public MonitorType getTarget() {
        return target;
    }

    public void setTarget(MonitorType target) {
        this.target = target;
    }

    public Runnable getTask() {
        return task;
    }

    public void setTask(Runnable task) {
        this.task = task;
    }

    public long getDelay() {
        return delay;
    }

    /**
     * Changes only the field; the running schedule keeps its old delay until the next reschedule.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public ScheduledFuture<?> getFuture() {
        return future;
    }

    public void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }
}
