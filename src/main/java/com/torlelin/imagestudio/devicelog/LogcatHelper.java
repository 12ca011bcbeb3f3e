/*
 * Picks the logger implementation for an Android device and turns ddmlib logcat messages into
 * LogMessage entries.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.imagestudio.LogMessage;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.logging.Log4jConfig;

import org.apache.log4j.Logger;

public class LogcatHelper {
    public static Logger _log = Log4jConfig.getLogger(LogcatHelper.class);

    /**
     * The id argument becomes the buffer capacity. The remote socket logger is chosen only when
     * the device is remote, its agent resolves to a client and that client reports
     * isVersionAbove10. Every other case, including an unresolved agent, gets the local ddmlib
     * logger.
     */
    public static LogBuffer createLogger(int id, AbstractAndroidDevice device, String tag) {
        boolean isRemote = device.getDeviceInfo().isRemote();
        boolean useNewLogger = false;
        if (isRemote) {
            CloudAgentClient agentClient = AbstractAndroidDevice.resolveAgent(device.getDeviceInfo());
            if (agentClient != null) {
                if (agentClient.isVersionAbove10()) {
                    useNewLogger = true;
                }
            }
        }

        if (useNewLogger) {
            return new RemoteAndroidDeviceLogger(device, id, tag);
        } else {
            return new AndroidDeviceLogger(device, id, tag);
        }
    }

    public static LogMessage formatMessage(LogCatMessage m) {
        StringBuffer formattedMessage = new StringBuffer();
        // Builds text of the form timestamp: L/tag(pid):message, where L is the priority letter.
        // The numeric priority becomes the severity that LogBuffer's '>D' to '>E' thresholds
        // compare against.
        formattedMessage.append(m.getTimestamp())
                .append(": ").append(m.getLogLevel().getPriorityLetter())
                .append("/").append(m.getTag())
                .append("(").append(m.getPid())
                .append("):").append(m.getMessage());

        LogMessage logMessage = new LogMessage(formattedMessage.toString(), m.getLogLevel().getPriority());
        // Echoes to the application log only when the project setting is on; the entry is returned
        // either way.
        if (StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.PRINT_DEVICE_LOG_INTO_APP_LOG)) {
            _log.info(logMessage);
        }
        return logMessage;
    }

}
