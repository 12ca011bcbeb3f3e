/*
 * Sends one JSON command per line over a TCP socket and reads one reply line, using a background
 * ReaderTask so the caller does not block on the read forever. The constructor connects at once,
 * using the given SocketFactory or a plain Socket when it is null. sendCommand holds a lock from
 * the write until the reply wait ends, so concurrent callers cannot interleave their requests and
 * replies. A reply still pending after the wait gets its read cancelled through CancelTask.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.StringHolder;
import com.torlelin.utils.WaitHandle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class InstrumentationSocket {

    InetSocketAddress address;
    private SocketFactory socketFactory;
    private Socket socket = null;
    /**
     * Package-private so ReaderTask can read the reply line directly from it.
     */
    BufferedReader reader = null;
    private BufferedWriter writer = null;
    private ExecutorService executor = null;
    private Lock lock = new ReentrantLock(false);
    
    public InstrumentationSocket(InetSocketAddress address, SocketFactory socketFactory) {
        this.address = address;
        this.socketFactory = socketFactory;
        init();
    }

    /**
     * Any failure, checked or not, is rethrown unchanged through rethrow, so callers see the
     * original IOException even though init declares none.
     */
    private void init() {

    	try {
	  		InetAddress inetAddress = address.getAddress();
			
			_log.info("init socket to the address " + inetAddress);
			
			if (socketFactory != null) {
	              socket = socketFactory.createSocket(inetAddress, address.getPort());
			} else {
	              socket = new Socket(inetAddress, address.getPort());
		    }
	
		    reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		    writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
    	}
    	catch (Throwable t) {
    		throw rethrow(t);
    	}
    }
    
    private String sendCommand(String json) {
		if (json == null)
			throw new InternalException(null, "Cannot send null command", InternalException.INTERNAL_ERROR);
		
		StringHolder sh = new StringHolder();
		try {
			_log.debug("write json: " + json);
	
			lock.lock();
			try {

				writer.write(json + "\n");
				writer.flush();
	
				// The pool is created lazily on first send and reused for every later ReaderTask
				// and CancelTask.
				if (executor == null)
					executor = Executors.newCachedThreadPool();
	
				WaitHandle handle = new WaitHandle();
				AtomicBoolean running = new AtomicBoolean(true);
				Future task = executor.submit(new ReaderTask(this, sh, running, handle));
				
				try {
					// Waits on the handle with 4000L until ReaderTask resumes it or the wait ends;
					// the reply is whatever the holder contains at that point.
					handle.await(4000L);
				} catch (InterruptedException ie) {
					_log.error("Keyboard didn't response. Timeout", ie);
				}
	
				// running is still true only if ReaderTask has not finished its read, so the
				// cancel is submitted only then.
				if(running.get())
					executor.submit(new CancelTask(this, task));
			}
			finally {
				lock.unlock();
			}
	
			_log.debug("read result: " + sh.toString());
	
			return sh.toString();
			
		} catch (IOException e) {
			throw new InternalException(e, "Unable to read write ", InternalException.OPERATION_FAILURE);
		}
	}

	public void close() {
		
		try {
			if (socket != null) 
				socket.close();
		} catch (Exception e) {
		}
	}

	static Logger _log = Logger.getLogger(InstrumentationSocket.class);
	
	/**
	 * Sends {"text": text} and reads the "result" field of the JSON reply; Boolean.valueOf yields
	 * true only for "true", ignoring case, and false for any other value.
	 */
	public boolean sendText(String text) {
		
		JSONObject json = new JSONObject();
		json.put("text", text);
		
		String response = sendCommand(json.toString());
		if(response == null) return false;
		
		JSONObject resultJson = new JSONObject(response);
		String result =  resultJson.getString("result");
		
		return Boolean.valueOf(result);
	}

	// throws any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
