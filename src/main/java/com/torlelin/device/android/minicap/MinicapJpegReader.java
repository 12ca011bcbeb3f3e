/*
 * Reads one list-form screenshot message from the config-server into its MinicapFrame. After the
 * mode byte, readRegions consumes list nodes until the end marker, adding each strip to the frame;
 * the first strip triggers prepare on a copy of the client's latest draw, and when that returns
 * APPLY every strip is drawn by a task on the shared TaskExecutor. readList then waits on those
 * tasks, finishes the frame and reads a length-prefixed decimal number returned alongside the
 * frame.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ScreenDraw;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Responsible for reading a single JPEG frame from minicap
 *
 */
class MinicapJpegReader implements BufferReader {
	private List<Future<?> > futures;
	final MinicapClient controller;
	final MinicapFrame frame;

	MinicapJpegReader(MinicapFrame frame, MinicapClient controller) {
		this.frame = frame;
		this.controller = controller;
		futures = new LinkedList<Future<?> >();
	}
	
	@Override
	public Pair<MinicapFrame, Long> readDat(DataInputStream in) throws IOException {
		final String msg = "MinicapJpegStaticReader.readDat() should never be called! (device#" + controller.deviceId + ')';
		MinicapClient.LOG.fatal(msg);
		throw new IOException(msg);
	}
	
	@Override
	@SneakyThrows
	public Pair<MinicapFrame, Long> readList(DataInputStream in) {
		// The byte after the list-start marker selects the ScreenMode; a value with no mapping
		// gives UNKNOWN, which prepare handles like region mode.
		final int readType = in.read();
		frame.setMode(readType);
		final boolean success = readRegions(in, PrepareResult.NOT_STARTED_YET);
		if(!success)
			return Pair.of((MinicapFrame)null, 0L);

		try {
			// Every strip task must complete before finish publishes the image; an exception here
			// is only logged and ends the waiting.
			for(Future<?> f : futures) {
				f.get();
			}
		} catch (InterruptedException e) {
			MinicapClient.LOG.errorLazy(() -> "Reading a part of a JPEG of device " + controller.deviceId + " has been interrupted", e);
		} catch (ExecutionException e) {
			MinicapClient.LOG.errorLazy(() -> "Reading a part of a JPEG of device " + controller.deviceId + " has caused an exception", e);
		}

		frame.finish(frame.canApply);
		
		// The trailer is one length byte followed by that many ASCII digits, e.g. 3 then "123"
		// gives 123.
		final int numLength = in.read();
		final byte[] numBuffer = new byte[numLength];
		in.readFully(numBuffer);
		return Pair.of(frame, Long.parseLong(new String(numBuffer)));
	}
	
	private boolean readRegions(DataInputStream in, PrepareResult state) throws IOException {
		while (true) {
			final int messageType = in.read();
			if (messageType == MessageType.MSG_RESPONSE_LIST_END.getType())
				return true;
			if (messageType != MessageType.MSG_RESPONSE_LIST_NODE_DATA.getType()) {
				MinicapClient.LOG.warnLazy(() -> "Unexpected response type " + MessageType.dispatch(messageType) + " while reading a part of a JPEG of device " + controller.deviceId);
				return false;
			}

			final int upperLeft = MinicapClient.readShortUnsigned(in);
			if (upperLeft < 0) {
				MinicapClient.LOG.warnLazy(() -> "Illegal upper row#" + upperLeft + " of a modified part of a JPEG of device " + controller.deviceId);
				return false;
			}
			final int msgLength = MinicapClient.readShortUnsigned(in);
			// A zero length is rejected as well as a negative one, so every stored strip has at
			// least one byte.
			if(msgLength <= 0) {
				MinicapClient.LOG.warnLazy(() -> "Illegal buffer length=" + msgLength + " while reading a part of a JPEG of device " + controller.deviceId);
				return false;
			}
			final byte[] buffer = new byte[msgLength];
			in.readFully(buffer);
			final Pair<byte[], Integer> region = frame.addRegion(upperLeft, buffer);

			// the frame is prepared when the first region arrives
			if(state == PrepareResult.NOT_STARTED_YET) {
				final ScreenDraw newDraw = controller.copyLatestDraw();
				state = frame.prepare(newDraw);
			}
			if(state == PrepareResult.APPLY) {
				final String taskName = "Update minicap screenshot of " + controller.deviceId + " from row #" + upperLeft;
				final Future<?> future = TaskExecutor.getInstance().submit(taskName, () -> frame.applyRegion(region));
				futures.add(future);
			}
		}
	}
}
