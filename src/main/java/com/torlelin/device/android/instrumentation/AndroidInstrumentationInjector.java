/*
 * Sends JSON commands to an instrumentation server over a socket and turns each one-line JSON
 * reply into a Result. Each public operation builds a Command, and most first call
 * reconnectIfNeeded. They then go through send, which adds a margin to the timeout and turns an
 * IOException into an InternalException after marking the connection lost. executeCommand holds a
 * lock while it writes one line and waits for a pooled task to read one reply line, so requests
 * and replies on the shared reader and writer stay paired. The subclass's init opens the socket,
 * calls openStreams and sets connected, and close tears down the socket, the streams and the port
 * forward.
 */
package com.torlelin.device.android.instrumentation;

import com.torlelin.device.android.InstrumentationClient;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.k.util.LogStopWatch;
import com.torlelin.utils.StringHolder;
import com.torlelin.utils.WaitHandle;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Lombok;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class AndroidInstrumentationInjector implements InstrumentationClient {

	protected static Logger _log = Logger.getLogger(AndroidInstrumentationInjector.class);
    
    /**
     * Forward name that closeForwarder removes and that the subclass uses to look up the forwarded
     * address.
     */
    final static public String NATIVE_TARGET = "native";

    protected Socket socket = null;
    protected BufferedReader reader = null;
    protected BufferedWriter writer = null;
    
    /**
     * Created lazily in executeCommand and never shut down here. A reader task left blocked by a
     * timed-out call holds a pool thread until the socket is closed.
     */
    private ExecutorService executor = null;
    /**
     * Non-fair lock that keeps one write/read pair on the streams at a time.
     */
    private Lock lock = new ReentrantLock(false);
    /**
     * Base read timeout in milliseconds, set by subclass constructors. send waits this long plus
     * 300 ms.
     */
    protected int timeout;

	/**
	 * Set true only by the subclass's init. It is cleared on I/O failure, on timeout and after
	 * exitInstrumentation, and reconnectIfNeeded checks it.
	 */
	protected boolean connected = false;
	
    protected PortForwarder forwarder = null;

    public AndroidInstrumentationInjector() {
    	
    }

    /**
     * Must run after socket is assigned. It replaces any earlier reader and writer with UTF-8
     * wrappers over the current socket.
     */
    protected void openStreams() throws IOException {
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
    }

    /**
     * Closes and re-inits only when the connection is marked lost. An IOException from
     * reconnecting is only logged, and the caller goes on to send anyway.
     */
    private void reconnectIfNeeded() {
        if (!connected) {
        	try {
        		// close() and init() may throw an IOException without declaring it
        		if (false) {
        			// The unreachable throw only makes the checked catch below legal Java; it
        			// never runs.
        			throw (IOException) null;
        		}
        		close();
        		init();
			} catch (IOException e) {
				_log.error("Could not to resume instrumentation connection", e);
			}
        }
    }

    @Override
    public String dump(boolean multiple) {
    	reconnectIfNeeded();
        Command cmd = new Command();
        cmd.setCommand("dump");
        if (multiple) {
        	// The "extended" parameter is added only when multiple views are requested.
        	cmd.setParameters(new String[]{"extended"});
        }
        String result = null;
        try {
        	Result res = send(cmd);
        	result = (res != null ? res.getMessage() : null);
        } catch (InternalException ie) {
        	// A failure status from the server and an I/O failure both land here, and the method
        	// then returns null.
        	_log.warn("No instrumented views found");
        }
        return result;
    }

    @Override
    public OperationResult performAction(String elementName, int x, int y, int width, int height, 
    		String action, String... params) {
    	reconnectIfNeeded();
        Command command = new Command();
        command.setCommand("operation");
        command.setOperation(action);
        command.setClassName(elementName);
        command.setX(x);
        command.setY(y);
        command.setW(width);
        command.setH(height);
        command.setParameters(params);
        try {
        	// If send yields no Result, getMessage throws, and that too is returned as an error
        	// OperationResult carrying the exception message.
        	return new OperationResult(send(command).getMessage(), false);
        } catch (Exception e) {
        	return new OperationResult(e.getMessage(), true);
        }
    }

	private Result send(final Command cmd) {
		try {
			// executeCommand may throw an IOException without declaring it
			if (false) {
				throw (IOException) null;
			}
			// For example, a timeout of 5000 gives a 5300 ms wait. Only a write failure surfaces
			// here, because a read failure stays inside the reader task.
			return executeCommand(cmd, timeout + 3 * 100);
		} catch (IOException e) {
			markDisconnected();
			throw new InternalException(e, "Unable to read write ", InternalException.OPERATION_FAILURE);
		}
	}

	protected Result executeCommand(final Command cmd, final int readTimeoutMillis) {
		if (cmd == null) {
			throw new InternalException(null, "Cannot send null command", InternalException.INTERNAL_ERROR);
		}
		
		// Serialization happens before taking the lock, so the lock covers only the stream
		// traffic.
		String json = new Gson().toJson(cmd);
		final StringHolder holder = new StringHolder();
		_log.trace("write json: " + json);
		// Held from the write until the wait ends, so a late reply cannot be read by the next
		// caller.
		lock.lock();
		try {
			writeLine(json);

	        if (executor == null) {
	        	// create the executor on first use 
	        	executor = Executors.newCachedThreadPool();
	        }
	        final WaitHandle waitHandle = new WaitHandle();
	        // Stays true until the reader task finishes, so it still being true after the wait
	        // means the read timed out.
	        final AtomicBoolean running = new AtomicBoolean(true);
	        final Future<?> future = executor.submit(new Runnable() {
	            @SuppressWarnings("synthetic-access")
				@Override
	            public void run() {
	                LogStopWatch stopWatch = new LogStopWatch(_log, Level.DEBUG);
	                stopWatch.start();
	                try {
	                    // readLine has no timeout of its own, which is why it runs on a pool
	                    // thread bounded by the wait below.
	                    String json = readLine();
	                    holder.set(json);
	                } catch (IOException e) {
						_log.warn("instrumentation reader exception - " + e.getMessage());
						// On a read error the holder stays unset, so the caller sees no reply
						// rather than an exception.
						markDisconnected();
					} finally {
	                    try {
	                    	running.set(false);
	                    	// Runs even after a failure, so the waiting thread wakes early instead
	                    	// of sitting out the full timeout.
	                    	waitHandle.resume();
	                    } catch (Throwable e) {
	                    	// ignore
	                    }
	                }
	            }
	        });
	        try {
	            // An interrupt is only logged, and the running check below still handles an
	            // unfinished read.
	            waitHandle.await(readTimeoutMillis);
	        } catch (InterruptedException e) {
	            _log.error("instrumentation read/write exception", e);
	        }
	        
	        // On timeout the holder stays empty, so the parse below sees no reply and no
	        // IOException is raised. The connection is marked lost and closed before the lock is
	        // released, so the blocked reader stops and the next call reconnects.
	        if (running.get()) {
	        	markDisconnected();
	        	close();
	        	// the operation timed out, try to cancel the blocking waiting for instrumentation response
		        executor.submit(new Runnable() {
		
		            @Override
		            public void run() {
		                // By this point the socket is already closed, and the interrupt asks the
		                // blocked task to stop.
		                future.cancel(true);
		            }
		        });
	        }
		} finally {
			lock.unlock();
		}
		
		// Parsing happens after unlocking, because the holder is local to this call.
		Result result = new Gson().fromJson(holder.toString(), Result.class);
		if (result != null && !result.isStatus()) {
			// A reply with a false status becomes an exception carrying the server's message and
			// cause type, while a missing reply returns null.
			throw new InternalException(null, result.getMessage(), result.getCauseType());
		}
		return result;
	}

    protected String readLine() throws IOException {
		return reader.readLine();
	}

	protected void writeLine(String json) {
		try {
			// The newline frames each message as one line, matching readLine on the reply side.
			// The flush sends it at once.
			writer.write(json + "\n");
			writer.flush();
		} catch (Throwable e) {
			// Rethrows the original exception without declaring it, which is how an IOException
			// reaches send's catch.
			throw Lombok.sneakyThrow(e);
		}
	}

	protected void markDisconnected() {
		connected = false;
	}

	/**
	 * Skips reconnectIfNeeded. After a successful send it marks the connection lost so the next
	 * call reconnects, and any failure is ignored.
	 */
	public void exitInstrumentation() {
        Command command = new Command();
        command.setCommand("exit");
        try {
        	send(command);
        	connected = false;
        } catch (Exception e) {
        	// ignore
        }
    }

    @Override
    public synchronized void close() {
        // The socket goes first: it stops a reader blocked in readLine, whose lock reader.close() waits for.
        try {
            if (socket != null) {
				socket.close();
			}
        } catch (Exception e) {
        	// ignore
        }
        try {
            if (reader != null) {
				reader.close();
			}
        } catch (Exception e) {
        	// ignore
        }
        try {
            if (writer != null) {
				writer.close();
			}
        } catch (Exception e) {
        	// ignore
        }
        // Runs after the streams close, and its own errors are only logged.
        closeForwarder();
    }

    private void closeForwarder() {
        try {
            // A null forwarder also ends up in the catch and is only logged.
            forwarder.removeForward(NATIVE_TARGET);
        } catch (Exception e) {
            _log.error("cannot close instrumentation forwarding", e);
        }
    }

    @Override
    public Result queryResult(String locator, String identifier, int index) {
    	reconnectIfNeeded();
    	Command command = new Command();
        command.setCommand("makevisable");
        command.setElementLocator(locator);
        // The command index is fixed at 0, and the caller's index travels as the second parameter
        // string. For example, identifier "ok" and index 2 give ["ok", "2"].
        command.setIndex(0);
        command.setParameters(new String[]{identifier, Integer.toString(index)});
        return send(command);
    }

    @Override
    public String callReflection(String parentElementLocator, int elementIndex, String identifierValue) {
    	reconnectIfNeeded();
    	Command command = new Command();
        command.setCommand("callreflection");
        command.setElementLocator(parentElementLocator);
        command.setIndex(elementIndex);
        command.setParameters(new String[]{identifierValue});
        Result result = send(command);
        if (!result.isStatus()) {
            throw new InternalException(null, "Element reflection fail", InternalException.OPERATION_FAILURE);
        }
        return result.getMessage();
    }

    @Override
    public double getInstrumentationVersion() {
    	reconnectIfNeeded();
    	Command command = new Command();
        command.setCommand("getinstrumentationversion");
        Result result = null;
        try {
        	// Calls executeCommand directly with a fixed 1000 ms, skipping send's margin and its
        	// disconnect marking.
        	result = executeCommand(command, 1000);
        } catch (Exception e) {
        	_log.warn("Can not get Instrumentation Version from the device", e);
        }
        double output = 0.0;
        if (result != null && result.isStatus()) {
            String msg;
            try {
                msg = result.getMessage();
                if (msg != null) {
                	String curVer = msg.trim();
                	String[] split = curVer.split("\\.");
                	// Only the first two dot-separated parts are kept, so " 12.4.1 " gives 12.4. A
                	// message without a dot throws here, the error is logged, and the result stays
                	// 0.0.
                	output = Double.valueOf(split[0] + "." + split[1]);
                }
                _log.debug("Instrumentation version = " + output);
            } catch (Exception e) {
            	_log.warn("Unable to parse instrumentation version " + result.getMessage().trim());
            }
        } else {
            _log.warn("Failed to get the instrumentation version ");
            // No reply, or an exception from executeCommand, gives -1.0, which differs from 0.0
            // for an unparsable version.
            output = -1.0;
        }
        return output;
    }

    @Override
    public String queryValue(String locator, String identifier, int index, String attributeName) {
    	reconnectIfNeeded();
    	Command command = new Command();
        command.setCommand("attribute");
        // Locator and identifier are joined, so "id" and "save" become "id=save".
        command.setElementLocator(locator + "=" + identifier);
        command.setParameters(new String[] {attributeName});
        command.setIndex(index);
        return send(command).getMessage();
    }

    @Override
    public void sendCommand(String locator, String identifier, int index) {
    	reconnectIfNeeded();
    	Command command = new Command();
        command.setCommand("nativeclick");
        command.setElementLocator(locator + "=" + identifier);
        command.setIndex(index);
        send(command);
    }

    @Override
    public void executeWithPayload(String locator, String identifier, int index, String keys) {
    	reconnectIfNeeded();
    	Command command = new Command();
        command.setCommand("sendkeys");
        command.setElementLocator(locator + "=" + identifier);
        command.setParameters(new String[] {keys});
        command.setIndex(index);
        send(command);
    }

    @Override
    public void setOrientation(boolean landscape) {
    	reconnectIfNeeded();
    	Command command = new Command();
        command.setCommand("apporientation");
        command.setParameters(new String[] {landscape ? "landscape" : "portrait"});
        send(command);
    }

    @Override
    public Result getInfo(String locator, String identifier) {
    	reconnectIfNeeded();
    	Command command = new Command();
        command.setCommand("identifyelements");
        command.setElementLocator(locator + "=" + identifier);
        if ("class".equals(locator) && "android.view.View".equals(identifier)) {
        	// For this one class-and-View pair, the command is sent with a null locator instead of
        	// "class=android.view.View".
        	command.setElementLocator(null);
        }
        return send(command);
    }

    @Override
    public Result fetchResult(String locator, String identifier, int index) {
    	reconnectIfNeeded();
    	Command command = new Command();
        command.setCommand("identifyelement");
        command.setElementLocator(locator + "=" + identifier);
        command.setIndex(index);
        Result res = send(command);
        // A missing or empty objects array counts as no match.
        if (res == null || res.getObjects() == null || res.getObjects().length == 0) {
            throw new InternalException(null, "Cannot identify element", InternalException.ELEMENT_IDENTIFICATION); 
        } 
        return res;
    }

    @Override
    public void setSecurityMode(String securityMode) {
        // Unlike most operations, this does not call reconnectIfNeeded first.
        Command command = new Command();
        command.setCommand("securityMode");
        command.setParameters(new String[]{securityMode});
        send(command);
    }

}
