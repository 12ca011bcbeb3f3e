package com.torlelin.node.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torlelin.utils.concurrent.TaskExecutor;

public class ExecNodeServer {
    static final Logger LOG = LoggerFactory.getLogger(ExecNodeServer.class);
    private ServerSocket serverSocket;
    int port;
    AtomicBoolean closed = new AtomicBoolean(false);
    private static ExecNodeServer instance = null;

    private ExecNodeServer(int port) {
        this.port = port;
        
    }

    public static void start(int port) {
        synchronized (ExecNodeServer.class) {
            if (instance != null) {
                stop();
            }
            instance = new ExecNodeServer(port); 
            instance.init();
        }
    }

    public static void stop() {
        synchronized (ExecNodeServer.class) {
            if (instance != null) {
                instance.close();
                instance = null;
            }
        }
    }

    private void init() {
        try {
            LOG.info("Starting exec node server on port " + port);
            // The node client connects from this machine alone, so the socket listens on loopback.
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());            
        } catch (IOException e) {
            close();
            throw new RuntimeException("Could not create server socket", e);
        }
        
        TaskExecutor.getInstance().submit("ExecNodeServer on " + port, new ExecNodeListener(this));
    }

    public boolean isClosed() {
        return closed.get();
    }

    final void listen() {
        while (!isClosed()) {
            try {
                Socket accept = serverSocket.accept();
                String msg = "Got connection from " + accept.getRemoteSocketAddress();
                LOG.info(msg);
                if (!closed.get()) {
                    TaskExecutor.getInstance().submit(Thread.currentThread().getName() + "<-" + accept.getRemoteSocketAddress(), new ClientHandler(this, accept));
                }
            } catch (IOException e) {
                LOG.warn("could not accept connection", e);
            }
        }
    }

    private void close() {
        synchronized (ExecNodeServer.class) {
            LOG.info("Closing ExecNodeServer on " + port);
            closed.set(true);
            IOUtils.closeQuietly(serverSocket);
        }
    }
}
