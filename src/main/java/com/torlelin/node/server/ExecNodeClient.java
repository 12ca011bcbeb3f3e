package com.torlelin.node.server;

import com.torlelin.node.server.operations.data.Command;
import com.torlelin.node.server.operations.data.InitDeviceProperties;
import com.torlelin.node.server.operations.data.OrientationCommandProperties;
import com.torlelin.node.server.operations.data.RebootDeviceProperties;
import com.torlelin.node.server.operations.data.Response;
import com.torlelin.node.server.operations.data.ScreenCaptureProperties;
import com.google.gson.Gson;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ExecNodeClient {
    private static Logger _log = Logger.getLogger(ExecNodeClient.class);
    private int serverPort;
    private String host = "127.0.0.1";
    private Socket socket;
    private final Gson gson;

    /**
     * open runs before gson is assigned; open does not use gson.
     */
    public ExecNodeClient(int serverPort) {
        this.serverPort = serverPort;
        open();
        gson = new Gson();
    }

    @SneakyThrows
    private synchronized void open() {
        if (socket != null) {
            this.close();
        }
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, serverPort), 60000);
        _log.info("Created ExecNodeClient to port " + serverPort);
    }

    public synchronized void close() {
        _log.info("Closing ExecNodeClient to port " + serverPort);
        IOUtils.closeQuietly(socket);
    }

    private int readInt() throws IOException {
        byte[] intBytes = new byte[4];
        readFully(intBytes);
        return (intBytes[3] & 0xFF) + ((intBytes[2] & 0xFF) << 8) + ((intBytes[1] & 0xFF) << 16) + (intBytes[0] << 24);
    }

    private void writeInt(int chunkSize) throws IOException {
        OutputStream outputStream = socket.getOutputStream();
        outputStream.write((chunkSize >>> 24) & 0xFF);
        outputStream.write((chunkSize >>> 16) & 0xFF);
        outputStream.write((chunkSize >>> 8) & 0xFF);
        outputStream.write((chunkSize >>> 0) & 0xFF);
    }

    private void readFully(byte[] buffer) throws IOException {
        int start = 0;
        while (start < buffer.length) {
            int readCount = socket.getInputStream().read(buffer, start, buffer.length - start);
            if (readCount < 0) {
                throw new EOFException();
            }
            start += readCount;
        }
    }


    @SneakyThrows
    public synchronized Response sendCommand(Command command, int timeout) {
        try {
            writeCommand(command);
            int oldSorTimeout = socket.getSoTimeout();
            try {
                if (timeout > 1) {
                    socket.setSoTimeout(timeout);
                }
                String responseAsStr = readMessage();
                return gson.fromJson(responseAsStr, Response.class);
            } finally {
                // avoiding connection close...
                if (isSocketOpen()) {
                    socket.setSoTimeout(oldSorTimeout);
                }
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    @SneakyThrows
    public synchronized void submitCommand(Command command) {
        try {
            // With mainThread false the server acknowledges before running, so the 1000 ms wait
            // covers only that acknowledgement.
            command.setMainThread(false);
            writeCommand(command);
            int oldSorTimeout = socket.getSoTimeout();
            try {
                socket.setSoTimeout(1000);
                String responseAsStr = readMessage();
                Response response = gson.fromJson(responseAsStr, Response.class);
                if (!response.isStatus()) {
                    _log.warn("Error in submitting command " + command + " : " + response.getMessage());
                }
            } finally {
                // avoiding connection close...
                if (isSocketOpen()) {
                    socket.setSoTimeout(oldSorTimeout);
                }
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * Copies the field to a local so the three checks see the same socket.
     */
    public boolean isSocketOpen() {
        Socket ls = socket;
        return ls != null && ls.isConnected() && !ls.isClosed();
    }

    private String readMessage() throws IOException {
        int messageSize = readInt();
        // The whole reply is allocated at the size the length prefix states.
        byte[] responseBytes = new byte[messageSize];
        readFully(responseBytes);
        return new String(responseBytes);
    }

    @SneakyThrows
    private void writeCommand(Command command) {
        byte[] bytes = gson.toJson(command).getBytes();
        writeInt(bytes.length);
        socket.getOutputStream().write(bytes);
    }


    /**
     * Demo sequence against port 7900. Init waits up to 120000 ms, the orientation query is sent
     * with a very long timeout, and the reboot waits 125000 ms around its 120000 ms device
     * timeout.
     */
    public static void main(String[] args) {
        ExecNodeClient client;
        try {
            client = new ExecNodeClient(7900);
        } catch (Exception e) {
            // the IOException reaches here undeclared; anything else is passed on
            if (!(e instanceof IOException)) {
                throw e;
            }
            System.err.println("Could not create client");
            e.printStackTrace();
            return;
        }
        try {
            client.sendCommand(new InitDeviceProperties(), 120000);
        } catch (Exception e) {
            System.err.println("Could not init device");
            e.printStackTrace();
            return;
        }
        try {
            Response response = client.sendCommand(new OrientationCommandProperties().setQuery(true), 9999999);
            System.out.println(response.isStatus() + " : " + response.getMessage());

            client.submitCommand(new ScreenCaptureProperties().setQuality(80));
            System.out.println("sent screen props");

            client.sendCommand(new RebootDeviceProperties().setTimeout(120000), 125000);
        } catch (Exception e) {
            // the IOException reaches here undeclared; anything else is passed on
            if (!(e instanceof IOException)) {
                throw e;
            }
            System.err.println("Could not get orientation");
            System.err.println("Could not get orientation");
            e.printStackTrace();
        }

    }


}
