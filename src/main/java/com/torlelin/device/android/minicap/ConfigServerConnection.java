package com.torlelin.device.android.minicap;

import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.concurrent.Disconnectable;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * A class that maintains a socket-connection to a minicap client and exchanges
 * messages in both directions.
 * 
 * An internal lock object prevents concurrent access to the streams.
 *
 */
class ConfigServerConnection implements ResponseReader, Disconnectable, Closeable {
	/**
	 * Set only once, by disconnect; after that every task is refused.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private final Object lock;
	private final MinicapConnection endpoint;
	private Socket socket;
	private DataOutputStream out;
	DataInputStream in;

	/**
	 * @param endpoint - the connection to minicap's config-server providing the socket
	 * @param lock - a handle of a lock to be synchronized on to prevent mixing messages from different threads
	 */
	public ConfigServerConnection(MinicapConnection endpoint, Object lock) {
		this.lock = lock;
		this.endpoint = endpoint;
		// A null socket skips stream setup and closes the connection at once.
		this.socket = endpoint.getSocket();

		if(socket != null) {
			try {
				out = new DataOutputStream(socket.getOutputStream());
				in = new DataInputStream(socket.getInputStream());
				// Returning here is the only path that leaves the connection open; every failure
				// falls through to the close below.
				return;
			} catch(UnknownHostException e) {
				MinicapClient.LOG.errorLazy(() -> "Could not reach :" + endpoint, e);
			} catch(IOException e) {
				MinicapClient.LOG.errorLazy(() -> "Could not open streams for communicating with :" + endpoint, e);
			} catch(Throwable e) {
				MinicapClient.LOG.errorLazy(() -> "An unknown error while opening streams for communicating with :" + endpoint, e);
			}
		}

		disconnect();
	}

	@Override
	public boolean isRunning() {
		return !closed.get();
	}

	@Override
	public void disconnect() {
		// compareAndSet makes the close happen only once when several threads lose the connection
		// together.
		if(closed.compareAndSet(false, true)) {
			in = CommonFuncs.closeQuietly(in, MinicapClient.LOG);
			out = CommonFuncs.closeQuietly(out, MinicapClient.LOG);
			socket = CommonFuncs.closeQuietly(socket, MinicapClient.LOG);
		}
	}

	@Override
	public void close() {
		disconnect();
	}

	/**
	 * Executes on this object a task involving exchanges with the config-server
	 * while holding the lock. The connection is closed if the task does not succeed.
	 * 
	 * @param task - the job to be performed when the lock is acquired
	 * @param taskName - the name of the task used for formatting a message in case of a failure
	 * @return true if the task succeeded 
	 */
	public boolean executeTask(ServerTask task, Supplier<String> taskName) {
		// Checked before taking the lock so a closed connection refuses tasks without waiting on
		// other threads.
		if (!isRunning())
			return false;
		synchronized(lock) {
			try {
				// A task that returns false or throws closes the connection, since the stream may
				// then hold a half-read message.
				final boolean success = task.execute(out, in, this);
				if(success)
					return success;
			} catch (Throwable e){
				MinicapClient.LOG.errorLazy(() -> "Execution of task '" + taskName.get() + "' has caused an error", e);
			}
			disconnect();
			return false;
		}

	}
	@Override
	public Triple<MinicapFrame, Long, ConfigStatus> readResponse(DataInputStream in, BufferReader reader) {
		try {
			// The first byte chooses the kind of response; any byte other than data or list start
			// is read as a status.
			final int messageType = in.read();
			if(messageType == MessageType.MSG_RESPONSE_DATA.getType()) {
				final Pair<MinicapFrame, Long> data = reader.readDat(in);
				return Triple.of(data.getLeft(), data.getRight(), null);
			} else if(messageType == MessageType.MSG_RESPONSE_LIST_START.getType()) {
				final Pair<MinicapFrame, Long> data = reader.readList(in);
				return Triple.of(data.getLeft(), data.getRight(),  null);
			} else {
				// Starts as E_NOT_GIVEN; the status reader always overwrites it with the code it
				// reads, so the default only shows if reading fails before that.
				final MutableObject<ConfigStatus> status = new MutableObject<ConfigStatus>(ConfigStatus.E_NOT_GIVEN);
				readStatusInto(in, status);
				return Triple.of((MinicapFrame)null, -1L, status.getValue());
			}
		} catch (IOException e) {
			MinicapClient.LOG.errorLazy(() -> "Could not fully read a response from minicap's config-server (" + endpoint + ')', e);
			// Any read failure yields no frame and a sequence number of -1.
			return Triple.of((MinicapFrame)null, -1L, ConfigStatus.E_EXCEPITON_IN_READING);
		}
	}
	
	@Override
	public boolean readStatus(DataInputStream in) {
		try {
			final int messageType = in.read();
			// Only a status message is accepted here; any other type is logged and counted as
			// failure without reading its body.
			if(messageType == MessageType.MSG_RESPONSE_STATUS.getType()) {
				return readStatusInto(in, new MutableObject<ConfigStatus>());
			} else {
				MinicapClient.LOG.warnLazy(() -> "Unexpected response from minicap's config-server (" + endpoint + "): " + MessageType.dispatch(messageType));
			}
		} catch(IOException e) {
			MinicapClient.LOG.warnLazy(() -> "Could not fully read a response from minicap's config-server (" + endpoint + ')');
		}
		
		return false;
	}
	
	private boolean readStatusInto(DataInputStream in, MutableObject<ConfigStatus> status) {
		try {
			// Code and message length are one byte each, so the message is at most 255 bytes.
			final int code = in.read();
			final int msgLength = in.read();

			status.setValue(ConfigStatus.dispatch(code));
			// E_NOT_MODIFIED counts as success as well as E_NO_ERROR; in those cases any message
			// bytes are read and discarded.
			if(status.getValue() == ConfigStatus.E_NO_ERROR || status.getValue() == ConfigStatus.E_NOT_MODIFIED) {
				if(msgLength > 0)
					in.readFully(new byte[msgLength]);
				return true;
			} else if(msgLength > 0) {
				// The error text is read in full so the stream stays aligned for the next message.
				final byte msg[] = new byte[msgLength];
				in.readFully(msg);
				MinicapClient.LOG.warnLazy(() -> "minicap's config-server (" + endpoint + ") failed with error code=" + status.getValue() + ": " + new String(msg));
			} else {
				MinicapClient.LOG.warnLazy(() -> "minicap's config-server (" + endpoint + ") failed with error code=" + status.getValue()
						+ " without returning a descriptive message");
			}
		} catch (IOException e) {
			MinicapClient.LOG.warnLazy(() -> "Could not fully read a response from minicap's config-server (" + endpoint + ')');
		}		
		return false;
	}
}
