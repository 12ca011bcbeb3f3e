/*
 * Reads serialized LogLine objects from the agent socket until the owner starts closing. Each one
 * is rebuilt as a ddmlib LogCatMessage and passed to the owner's handleMessage. Class resolution
 * admits only LogLine, its nested classes, classes directly in java.lang, and arrays of those or
 * of primitives. A null object closes the socket and ends the loop, and an I/O error also ends it.
 * Other exceptions are logged and reading continues.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.Log;
import com.android.ddmlib.logcat.LogCatHeader;
import com.android.ddmlib.logcat.LogCatMessage;
import com.android.ddmlib.logcat.LogCatTimestamp;
import com.torlelin.cloudagent.api.LogLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

public class RemoteLogReaderThread extends Thread {

    protected Socket socket;
    final RemoteAndroidDeviceLogger owner;

    public RemoteLogReaderThread(RemoteAndroidDeviceLogger owner, Socket socket) {
        super();
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public void run() {
        Object object = null;
        while (!owner.closing.get()) {
            try {
                // A new ObjectInputStream is built for each object, so a fresh stream header is
                // read each time before the object.
                ObjectInputStream inputStream = createInputStream(
                        socket.getInputStream());
                object = inputStream.readObject();
                if (object != null) {
                    LogLine logLine = (LogLine) object;
                    // Level, pid, tid and timestamp are parsed from the LogLine's string fields. A
                    // parse failure here is caught by the generic handler below, and only that
                    // line is skipped.
                    LogCatHeader catHeader = new LogCatHeader(
                            Log.LogLevel.getByString(logLine.severityLevel),
                            Integer.valueOf(logLine.pid), Integer.valueOf(logLine.tid), logLine.appName, logLine.tag,
                            LogCatTimestamp.fromString(logLine.timeStamp));

                    LogCatMessage message = new LogCatMessage(catHeader,
                            String.valueOf(logLine.getMessage()));

                    owner.handleMessage(message);
                } else {
                    socket.close();
                    break;
                }
            } catch (IOException e) {
                // InvalidClassException from the class check is an IOException, so a rejected
                // class ends the thread just as a socket error does.
                if (owner.closing.get())
                    break;
                owner._log.error("Logger reader exception", e);
                try {
                    socket.close();
                } catch (IOException ex) {
                }
                return;
            } catch (Exception e) {
                // Non-I/O failures, such as a wrong cast, skip only the current object.
                owner._log.error("Exception caught", e);
            }
        }
    }

    private static ObjectInputStream createInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isAcceptedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in log stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    private static boolean isAcceptedClass(String name) {
        String element = name;
        while (element.startsWith("[")) {
            element = element.substring(1);
        }
        if (element.length() != name.length()) {
            if (element.length() == 1) {
                return true;
            }
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            }
        }
        String logLineName = LogLine.class.getName();
        if (element.equals(logLineName) || element.startsWith(logLineName + "$")) {
            return true;
        }
        return element.startsWith("java.lang.") && element.indexOf('.', "java.lang.".length()) < 0;
    }
}
