/*
 * Keeps a rolling history of performance samples for one device and fans each new sample out to
 * subscribers. setDeviceType picks the platform MonitorHandler; the first addListener starts it,
 * and removing the last listener stops it. Raw values arrive through onValue, are throttled to the
 * poll interval, turned into samples by the handler, capped at MAX_SAMPLES and passed to each
 * SampleListener. getSamplesSince and exportCsv read the history from a given time, and exportCsv
 * also adds test states from DeviceMonitorManager.
 */
package com.torlelin.monitor;

import com.torlelin.device.DeviceType;
import com.torlelin.device.ValueListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class DeviceMonitor implements ValueListener {
	private static final Logger _log = Logger.getLogger(DeviceMonitor.class);
	private static final int MAX_SAMPLES = 10800; // 3 hours with 1 second resolution
	private static final int DEFAULT_INTERVAL_MS = 1000; // 1 second
	private String deviceId;
	/**
	 * The same AtomicLong is passed to the iOS handlers, so setPollInterval reaches them without
	 * re-creating them.
	 */
	private AtomicLong pollIntervalMs;
	private DeviceType deviceType;
	private LinkedList<DeviceMonitorSample> samples;
	private Set<SampleListener> listeners;
	private MonitorHandler monitor;
	/**
	 * Null until setDeviceType runs; it is compared only while a monitor exists, so it is never
	 * unboxed while null.
	 */
	private Boolean remote;

	public DeviceMonitor(String deviceId) {
		this.deviceId = deviceId;
		pollIntervalMs= new AtomicLong(DEFAULT_INTERVAL_MS);
		samples = new LinkedList<>();
		listeners = new HashSet<>();
		deviceType = null;
		monitor = null;
		remote = null;
	}

	public void setDeviceType(DeviceType deviceType, boolean remote) {
		// A new handler is built only when none exists or the remote flag changes; a call with
		// another device type but the same remote flag keeps the current handler.
		if (monitor != null && this.remote == remote)
			return;

		if (monitor != null) {
			// The old handler is shut down before a new one takes its place.
			monitor.close();
		}

		this.deviceType = deviceType;
		this.remote = remote;

		// A handler made here is not started by this method; addListener starts it only when the
		// listener count goes from 0 to 1, so call this before adding listeners.
		switch (deviceType) {
			case ANDROID:
				monitor = new AndroidDeviceMonitor(getDeviceId());
				break;
			case IOS_APP:
				if (remote)
					monitor = new RemoteIosDeviceMonitor(getDeviceId(), this, pollIntervalMs);
				else
					monitor = new LocalIosDeviceMonitor(getDeviceId(), this, pollIntervalMs);
				break;
			default:
				this.monitor = null;
				_log.error("Could not allocate proper DeviceMonitor handler");
		}
	}

	public String getDeviceId() {
		return deviceId;
	}

	public MonitorHandler getMonitor() {
		return monitor;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public long getPollInterval() {
		return pollIntervalMs.get();
	}

	public void setPollInterval(long ms) {
		// lazySet is an ordered write without a full fence; readers see the new interval
		// eventually, which is enough for throttling.
		pollIntervalMs.lazySet(ms);
		_log.debug("Device monitoring polling interval has been changed for device " + getDeviceId());
	}

	public void addListener(SampleListener listener) {
		// Duplicate adds are ignored, so the start below fires only on the first real listener.
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
		if (listeners.size() == 1) { // If this is the first one - start
			if (monitor != null) {
				monitor.start();
				_log.debug("Device monitoring started for device " + getDeviceId());
			}
		}
	}

	public void removeListener(SampleListener listener) {
		if (!listeners.contains(listener))
			return;
		listeners.remove(listener);
		// Stopping happens only when the set becomes empty; removing an unknown listener returned
		// early above.
		if (listeners.size() == 0) { // If this is the last one - stop
			if (monitor != null) {
				monitor.stop();
				_log.debug("Device monitoring stopped for device " + getDeviceId());
			}
		}
	}

	public boolean hasListeners() {
		return listeners.size() > 0;
	}

	/**
	 * Called from the synchronized onValue, so listeners run on the delivering thread while this
	 * monitor's lock is held.
	 */
	private void notifyListeners(final DeviceMonitorSample sample) {
		for (SampleListener listener : listeners)
			listener.onNewSample(sample);
	}

	public synchronized DeviceMonitorSample getLatestSample() {
		if (samples.size() > 0)
			return samples.getLast();
		return null;
	}

	private void storeSample(final DeviceMonitorSample sample) {
		synchronized (this) {
			// Appending at the tail keeps samples in time order, which findSampleIndex relies on;
			// past 10800 entries the oldest is dropped.
			samples.add(sample);
			if (samples.size() > MAX_SAMPLES)
				samples.removeFirst();
		}

		notifyListeners(sample);
	}

	@Override
	public synchronized void onValue(Object data) {
		// sample only if none exists yet or the poll interval has passed
		Date now = new Date();
		DeviceMonitorSample latest = getLatestSample();
		// With a 1000 ms interval and the latest sample 800 ms old, the value is dropped; at 1000
		// ms or more, a new sample is collected.
		if (latest == null || now.getTime() - latest.getTime().getTime() >= getPollInterval()) {
			if (monitor != null) {
				DeviceMonitorSample sample = monitor.collectSample(data);
				// A null sample, such as from DeviceMonitorBase's default, leaves history and
				// listeners untouched.
				if (sample != null)
					storeSample(sample);
			}
		}
	}

	/**
	 * Returns the index of the last sample taken before the given time, or 0 when no sample
	 * precedes it or the history is empty. The search narrows leftward from the middle until it
	 * hits an earlier sample, then steps forward.
	 */
	private int findSampleIndex(final Date time) {
		int len = samples.size() - 1;
		int start = 0;
		int center = 0;

		// Only the upper bound moves: on samples at or after the time, it shrinks left of center;
		// the first earlier sample ends the loop.
		while (len > start) {
			center = start + (len - start) / 2;
			DeviceMonitorSample tmp = samples.get(center);
			if (tmp.getTime().before(time)) {
				break;
			} else {
				len = center - 1;
			}
		}
		int found_index = center;

		// step forward to the last sample before the requested time
		while (found_index < (samples.size() - 2)) {
			if (samples.get(found_index + 1).getTime().before(time)) {
				++found_index;
			} else {
				break;
			}
		}
		return found_index;
	}

	/**
	 * Builds a CSV from the sample nearest before from to the newest. It has a timestamp column,
	 * then cpu and memory for "total" followed by each requested app, then TestState when any test
	 * events exist.
	 */
	public synchronized String exportCsv(Date from, List<String> apps) {
		boolean testExists = DeviceMonitorManager.getInstance().hasTestEvents();
		StringBuilder csv = new StringBuilder();
		if (samples.size() > 0) {
			csv.append("Date,cpu,memory,");
			for (String app : apps) {
				csv.append("cpu-" + app + ",");
				csv.append("memory-" + app + ",");
			}
			if (testExists)
				csv.append("TestState,");

			csv.append('\n');
			// The caller's list is changed in place, so it must be modifiable; the header's plain
			// cpu and memory columns line up with this "total" entry.
			apps.add(0, "total"); // make sure total is first

			int startIndex = findSampleIndex(from); // start from requested date
			for (int i = startIndex; i < samples.size(); ++i) {
				DeviceMonitorSample sample = samples.get(i);
				// add timestamp
				csv.append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(sample.getTime())).append(',');

				for (String packageName : apps) {
					// A package absent from a sample yields two empty cells, keeping the columns
					// aligned.
					Map<MonitorMetric, Double> packageMetrics = sample.getPackageMeasurements(packageName);
					if (packageMetrics == null) {
						csv.append(",,");
						continue;
					}
					Double cpu = packageMetrics.get(MonitorMetric.CPU);
					// A package present but lacking a metric prints 0.0 for that metric.
					if (cpu == null) cpu = 0.0;
					csv.append(cpu).append(",");
					Double mem = packageMetrics.get(MonitorMetric.MEMORY);
					if (mem == null) mem = 0.0;
					csv.append(mem).append(",");
				}

				if (testExists)
					csv.append(DeviceMonitorManager.getInstance().getTestStateAt(sample.getTime())).append(",");

				csv.append('\n');
			}
		}
		return csv.toString();
	}

	/**
	 * Returns a new list, so the caller can keep it while the history keeps changing; it starts
	 * with the last sample before from.
	 */
	public synchronized List<DeviceMonitorSample> getSamplesSince(Date from) {
		List<DeviceMonitorSample> res = new ArrayList<>();
		int startIndex = findSampleIndex(from); // start from requested date
		for (int i = startIndex; i < samples.size(); ++i)
			res.add(samples.get(i));
		return res;
	}
}
