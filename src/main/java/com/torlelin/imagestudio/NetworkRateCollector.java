/*
 * Polls one device's download and upload rates on its own thread and adds them as samples to the
 * device's network graph. The constructor registers the two series with GraphRegistry.
 * NetworkTrafficCollector submits the object to its executor and hands back the Future through
 * setTask, so stop can cancel it. The loop sleeps for the interval the owner gives this device. An
 * interruption or error resets the device's network conditions, and once the loop ends the
 * collector removes itself from the owner's map.
 */
package com.torlelin.imagestudio;

import com.torlelin.cloudserver.api.NVStats;
import com.torlelin.device.Device;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.network.NetworkConditions;
import com.torlelin.utils.ReporterFacade;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class NetworkRateCollector implements Runnable
{
    private Device device;
    private ChartGraph graph;
    private GraphSettings series;
    private Future<?> task;
    /**
     * Cleared by stop or by either catch branch; the loop reads it before each poll.
     */
    private volatile AtomicBoolean running;
    final NetworkTrafficCollector collector;

    public NetworkRateCollector(NetworkTrafficCollector collector, Device device)
    {
        this.collector = collector;
        this.device = device;
        this.task = null;
        this.running = new AtomicBoolean(true);
        subscribe(device);

    }

    public void run()
    {
        Thread.currentThread().setName(collector.threadName(device));
        final String download = "DownloadRate";
        final String upload = "UploadRate";

        while (running.get())
        {
            try
            {
                // Both samples share this timestamp so the two series line up.
                Date date = new Date();
                NVStats nv = this.fetchStats();
                double downloadRate = nv.getDownloadRate();
                double uploadRate = nv.getUploadRate();

                GraphRegistry.registerMonitorType(download);

                graph.addSample(downloadRate, date, download);
                graph.addSample(uploadRate, date, upload);
                // Sleeps 700 ms while this device is the owner's current device and 3000 ms
                // otherwise; stop interrupts the sleep through task cancellation.
                TimeUnit.MILLISECONDS.sleep(collector.getInterval(device));
            }
            catch (InterruptedException ie)
            {
                // Interruption comes from stop or from executor shutdown.
                running.set(false);
                NetworkConditions.getInstance().resetNetworkConditions(device.getDeviceInfo().getSerialNumber(), device.getFullName());
            }
            catch (Exception ex)
            {
                running.set(false);
                NetworkConditions.getInstance().resetNetworkConditions(device.getDeviceInfo().getSerialNumber(), device.getFullName());
                ReporterFacade.getInstance().reportError(collector.errorMessage(ex), "NV connection error");
            }
        }
        // Removing the entry lets a later startCollecting for the same serial number create a
        // fresh collector.
        collector.collectors.remove(device.getDeviceInfo().getSerialNumber());
    }

    /**
     * Stops the reporter thread.
     */
    public void stop()
    {
        running.set(false);
        // task stays null until setTask runs; until then only the flag ends the loop.
        if (task != null)
        {
            task.cancel(true);
        }
    }

    private NVStats fetchStats()
    {
        return CloudServerClient.getInstance().getNVStats(device.getDeviceInfo().getSerialNumber());
    }

    /**
     * Points the device's net graph at the two series names, then keeps the graph returned by
     * setGraphSettings in place of the one fetched first.
     */
    private void subscribe(Device device)
    {

        ArrayList<String> donwloadAndUploadRate = new ArrayList<>();
        donwloadAndUploadRate.add("DownloadRate");
        donwloadAndUploadRate.add("UploadRate");
        graph = GraphRegistry.getInstance().getGraph(device.getDeviceInfo().getSerialNumber(), GraphType.net);
        series = GraphRegistry.getInstance().getGraphSettings(device.getDeviceInfo().getSerialNumber(), GraphType.net);
        series.setPackages(donwloadAndUploadRate);
        graph = GraphRegistry.getInstance().setGraphSettings(series, device.getDeviceInfo().getSerialNumber(), GraphType.net);
    }

    public void setTask(Future<?> task)
    {
        this.task = task;
    }

}
