/*
 * Collects iOS device syslog into a log buffer on a background thread started by the constructor.
 * A remote device is read through an IosDevicesService client, a local one through its automation
 * factory; the thread watches the stop flag set by close and appends fetched messages to this
 * buffer. parseLogLines turns raw text into LogMessage objects, one per non-empty line.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.ios.IosAutomationFactory;
import com.torlelin.imagestudio.LogMessage;
import com.torlelin.imagestudio.LogMessageBuilder;
import com.torlelin.imagestudio.devicelog.LogBuffer;
import com.torlelin.utils.CachedPattern;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class IosLogCollector extends LogBuffer {
    final static Logger _log = Logger.getLogger(IosLogCollector.class);

    /**
     * Groups: 1 time, 2 device name, 3 process name, 4 process id, 5 severity, 6 message. Example:
     * Feb 03 13:45:52 iPhone SpringBoard[58] <Notice>: hi gives 13:45:52, iPhone, SpringBoard, 58,
     * Notice and " hi" with its leading space kept.
     */
    private static final String logLinePattern =
            /*   1*/    //feb 03 13:45:52
                    "\\w\\w\\w\\s+\\d+\\s+" +
                            //time
                            "(\\d+\\:\\d+\\:\\d+)" + /* 1 *///13:55:59
                            "\\s+" +
                            //device name
                            "(\\S+)" + /* 2 */
                            "\\s+" +
                            //process name
                            "(\\w+)" + // 3
                            //process id
                            "\\[(\\d+)\\]" + /* 4 */
                            "\\s+" +
                            "\\<(\\w+)\\>\\:" + /* 5 */
                            "(.*)" + /* 6 */  // message
                            "";
    private static final CachedPattern logPattern = CachedPattern.of(logLinePattern);

    boolean isRunning = false;
    private final AbstractIosDevice device;
    boolean stop = false;
    private Thread thread = null;
    IosAutomationFactory automationFactory = null;
    IosDevicesService remoteService = null;


    public IosLogCollector(int index, AbstractIosDevice device) {
        super(device, index);
        if (device.getDeviceInfo().isRemote()) {
            // The remote address must be host:port; the part after the colon is parsed as the
            // port.
            String[]st = device.getDeviceInfo().getRemoteAddress().split(":");
            remoteService = AgentManagementClientFactory.createIosService(st[0],Integer.parseInt(st[1]) ,30000,device.getDeviceInfo().isAgentSecured());
        } else {
            automationFactory = IosAutomationFactory.getOrCreate(device.getDeviceInfo().getSerialNumber(), device.isEmulator());
        }
        this.device = device;
        isRunning = true;
        // Started last, because the thread reads remoteService, automationFactory and the flags
        // assigned above.
        thread = new IosLogThread(this, "iOS log collection", device);
        thread.start();
    }

    @Override
    public void close() {
        isRunning = false;
        stop = true;
        try {
            // Waits at most 2000 ms for the thread to see stop; an interrupt ends the wait
            // silently.
            thread.join(2000);
        } catch (InterruptedException ignore) {
        }
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    static Iterable<LogMessage> parseLogLines(String logs) {
        List<LogMessage> ret = new LinkedList<>();
        if (logs != null && !logs.isEmpty()) {
            String[] lines = logs.split("\n");
            LogMessage logPart = null;
            LogMessageBuilder builder = LogMessageBuilder.create();
            for (String line : lines) {
                if (line.isEmpty()) continue;
                Matcher matcher = logPattern.matcher(line);
                // A non-matching line becomes a message holding the whole line and the severity of
                // the last matched line, or the fresh builder's value before any match.
                if (matcher.matches()) {
                    builder.withTime(matcher.group(1))
                            .withDeviceName(matcher.group(2))
                            .withProcessName(matcher.group(3))
                            .withProcessId(matcher.group(4))
                            .withSeverity(matcher.group(5))
                            .withMessage(matcher.group(6));
                    logPart = builder.build();
                } else {
                    // no match to pattern, keep the line as a message with the last seen severity
                    logPart = new LogMessage(line, builder.getLastSeverity());
                }
                if (logPart != null) {
                    ret.add(logPart);
                }
            }
        }
        return ret;
    }

}
