/*
 * Thread that measures latency and throughput to a cloud agent on one channel and leaves a text
 * summary for getResult. It times one getVersion call and takes half of it as the one-way time,
 * then makes four sendTestData calls, checking for cancellation after each progress step. Only
 * channel 0 reports progress steps 0 to 4. getResult stays null until run completes, and it stays
 * null if the run is cancelled.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.utils.ProgressListener;

import java.util.concurrent.TimeUnit;

class LatencyProbe extends Thread {
	int channel = -1;
	CloudAgentClient client;
	ProgressListener progress;
	String result = null;
	
	public LatencyProbe(final CloudAgentClient aClient, int aChannel, final ProgressListener progressListener) {
		client = aClient;
		channel = aChannel;
		progress = progressListener;
	}
	
	public void run() {
		final long beforePing = System.nanoTime();
		client.getAgentManagementService().getVersion();
		final long afterPing = System.nanoTime();

		final long pingDuration = afterPing - beforePing;
		final long oneTransmission = pingDuration / 2;
		
		long spentNanos = 0;
		long bytesSent = 0;
		
		if (channel == 0) {
			progress.setProgressStat(0);
		}

		if (progress.isCancled())return;
		byte[] b = client.getAgentManagementService().sendTestData(1000000);
		// Counts the length of each returned array, not the requested size.
		bytesSent += b.length;
		if (channel == 0) {
			progress.setProgressStat(1);
		}
		if (progress.isCancled())return;
		b = client.getAgentManagementService().sendTestData(1000000);
		bytesSent += b.length;
		if (channel == 0) {
			progress.setProgressStat(2);
		}
		if (progress.isCancled())return;
		b = client.getAgentManagementService().sendTestData(1000000);
		bytesSent += b.length;
		if (channel == 0) {
			progress.setProgressStat(3);
		}
		if (progress.isCancled())return;
		b = client.getAgentManagementService().sendTestData(1000000);
		bytesSent += b.length;
		// Timing runs from afterPing plus seven one-way times; with a 20 ms ping that start is
		// afterPing plus 70 ms.
		spentNanos = (System.nanoTime() - (afterPing + 7 * oneTransmission));
		if (channel == 0) {
			progress.setProgressStat(4);
		}
		if (progress.isCancled())return;
		
		final long latencyMs = TimeUnit.NANOSECONDS.toMillis(oneTransmission);
		final long spentSec = TimeUnit.NANOSECONDS.toSeconds(spentNanos);
		// Whole seconds only: for 4,000,000 bytes over 2.6 s, spentSec is 2 and bandwidth is
		// 2,000,000, reported as 2000 KB/sec; under one second the raw byte count is used.
		final long bandwidth = spentSec == 0 ? bytesSent : bytesSent / spentSec;

		result = String.format("Channel: %d latency: %d ms, bandwidth: %d KB/sec.", channel,  latencyMs, bandwidth / 1000);
	}
	
	public String getResult() {
		return result;
	}
}
