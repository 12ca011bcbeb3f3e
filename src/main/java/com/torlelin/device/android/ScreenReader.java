/*
 * Daemon thread that receives the UiAutomator screen stream from its owner's socket. Each frame is
 * a 4-byte big-endian length, a JSON header decoded to ScreenDraw, and optional image payloads.
 * For every header it acknowledges the frame index, reads the payloads, and updates the owner's
 * app, activity, orientation and data state. It then passes the frame to frameReader and logs
 * bandwidth about every two minutes. The loop runs until owner.stopped is set; any exception is
 * logged, handed to handleReaderError and ends the thread.
 */
package com.torlelin.device.android;

import com.torlelin.utils.concurrent.Disconnectable;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

class ScreenReader extends Thread implements Disconnectable {

	public ScreenReader(UiAutomatorScreenClient owner) {
		
		super();
		this.owner = owner;
		setName("ScreenReader thread " + owner.device);
		setDaemon(true);
	}

	final UiAutomatorScreenClient owner;
	
	@Override
	public void run() {
		
		while (isRunning()) {
			try {
				DataInputStream dis = new DataInputStream(owner.socket.getInputStream());

				long startMeasureTime = System.currentTimeMillis();
				int totalReceivedBytes = 0;
				int numOfFrames = 0;

				while (isRunning()) {

					// DataInputStream.readInt reads the header length as four big-endian bytes.
					int numOfChars = dis.readInt();
					byte[] buffer = readBytes(dis, numOfChars);
					int numOfReadBytes = numOfChars;

					// Decodes with the platform default charset.
					String screenDraw = new String(buffer, 0, numOfChars);
					Gson gson = new Gson();
					ScreenDraw newDraw = gson.fromJson(screenDraw, ScreenDraw.class);
					// Acknowledges the frame index as a "screen_accept" feedback line before
					// reading any of the frame's image bytes.
					ScreenFeedback feedback = new ScreenFeedback();
					feedback.setType("screen_accept");
					feedback.setValue(String.valueOf(newDraw.getIndex()));
					screenDraw = gson.toJson(feedback);
					
					owner.out.write((screenDraw + "\n").getBytes());
					owner.out.flush();

					if ((newDraw.doesBearsScreenShot()) ) {
						// A reset frame carries one payload sized by the reset instruction.
						// Otherwise each instruction not marked same carries its own payload, read
						// in array order, so the order must match the sender's.
						if (newDraw.isReset()) {
							UiAutomatorScreenClient._log.trace("uiautomator reset");
							int length = newDraw.getResetInstraction().getSize();
							byte[] data = readBytes(dis, length);
							numOfReadBytes = length;
							totalReceivedBytes += numOfReadBytes;
							newDraw.getResetInstraction().setData(data);
						} else {
							for (int i = 0; i < newDraw.getInstractions().length; i++) {
								if (!newDraw.getInstractions()[i].isSame()) {
									int length = newDraw.getInstractions()[i].getSize();
									byte[] data = readBytes(dis, length);
									numOfReadBytes = length;
									totalReceivedBytes += numOfReadBytes;
									newDraw.getInstractions()[i].setData(data);
								}
							}
						}
					}
					owner.currentAppRef.set(newDraw.getCurrentApp());
					owner.currentActivityRef.set(newDraw.getActivity());
					owner.restrictActivityRef.set(newDraw.getRestrictActivity());
					// The orientation notifier is called only when the value changes.
					if (newDraw.getOrientation() != owner.orientation) {
						owner.orientation = newDraw.getOrientation();
						owner.orientationNotifier.setOrientation(owner.orientation);
					}
					if (owner.deviceHandler != null) owner.deviceHandler.onValue(newDraw.getData());
					long curMeasureTime = System.currentTimeMillis();

					totalReceivedBytes += numOfReadBytes;
					numOfFrames++;

					if (curMeasureTime - startMeasureTime > 2 * 60 * 1000L) // every 2 minutes
					{
						// Divides the byte count by 120,000, e.g. 24,000,000 bytes gives 200 KB
						// per second.
						long totalKB = totalReceivedBytes / (120 * 1000);
						UiAutomatorScreenClient._log.info(owner.device + ": total screenSize (120 sec): " + totalKB + " KB / S");

						owner.device.setFramesCount(numOfFrames);
						
						try
						{
							owner.device.setBandwidth(totalKB);
							owner.deviceInfo.logWarning("Bandwidth (KB/Sec)", "Success", Integer.toString((int)totalKB));
						} catch (Exception t)
						{
							owner.deviceInfo.logException("Bandwidth (KB/Sec)", "Failure", t);
							// Rethrowing reaches the outer catch, which stops the reader.
							throw t;
						}

						owner.device.setLastBandwidthTime(System.currentTimeMillis());

						startMeasureTime = System.currentTimeMillis();
						totalReceivedBytes = 0;
						numOfFrames = 0;
					}						
					
					owner.frameReader.submitDraw(newDraw);
					
					owner.deviceInfo.logDetails("Get Device Image", "Success");					
				}
			} catch (Exception e) {				
				owner.deviceInfo.logException("Get Device Image", "Failure", e);
				owner.handleReaderError(e);
				return;
			}
		}
		
		owner.closeSocket();
	}

	@Override
	public void disconnect() {
		// Setting stopped first ends the loops, and closing the socket makes a blocked read throw
		// instead of waiting.
		stopAndClose(); 
	}
	
	@Override
	public boolean isRunning() {
		return !owner.stopped.get();
	}

	private void stopAndClose() {
		owner.stopped.set(true);
		owner.closeSocket();
	}

	// reads exactly length bytes, growing the result only as data arrives
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid length: " + length);
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
