/*
 * Holds a web inspector connection to one device, opened through an agent service whose host and
 * port come from the device's host:port unique id. The constructor connects immediately and marks
 * the client alive. Tab listing, navigation and script requests each check first that the client
 * is still alive. close sends the inspector close only once.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class IosWebkitClient implements ScreenSession {
    private static final Logger _log = Logger.getLogger(IosWebkitClient.class);

    private DeviceInfo deviceInfo;
    private IosDevicesService service;

    private boolean alive = false;

    public IosWebkitClient(DeviceInfo d) {
        this.deviceInfo = d;
        createClient();
    }

    private void createClient() {
        service = null;
        try {
            String[] values = deviceInfo.getUniqueId().split(":");
            int port = Integer.parseInt(values[1]);
            service = AgentManagementClientFactory.createIosService(values[0], port, 30000, deviceInfo.isAgentSecured());
            service.createWebinspectorConnection(deviceInfo.getSerialNumber());
        } catch (Exception e) {
            _log.error("could not connect to device on " + deviceInfo.getUniqueId(), e);
            // On any failure the service client is closed and the error is rethrown naming the
            // device, so construction succeeds only with an open inspector connection.
            if (service != null) {
                AgentManagementClientFactory.closeClient(service);
            }
            throw new RuntimeException("Could not connect to device on " + deviceInfo.getUniqueId() + ": " + e.getMessage(), e);
        }
        _log.info("Created webkit client for " + this.deviceInfo.getSerialNumber());
        alive = true;
    }

    @Override
    public void close() {
        if (alive) {
            // alive is cleared before the remote call, so a second close does nothing even if the
            // first one throws.
            alive = false;
            _log.info("Closing webkit client for " + this.deviceInfo.getSerialNumber());
            service.webinspectorClose(deviceInfo.getSerialNumber());
        }
    }

    @Override
    public Map<Integer, Pair<String, String>> getSessions() {
        checkClosed();
        Map<Integer, String[]> map = service.webinspectorGetTabs(deviceInfo.getSerialNumber());
        Map<Integer, Pair<String, String>> ret = new HashMap<>();
        for (Map.Entry<Integer, String[]> e : map.entrySet()) {
            String[] v = e.getValue();
            // Keeps only entries holding exactly two strings, as a pair of the first and second;
            // other entries are dropped.
            if (v != null && v.length == 2) {
                ret.put(e.getKey(), Pair.of(v[0], v[1]));
            }
        }
        return ret;
    }

    @Override
    public void connect(String sessionId, int reqCloudAgentTimeout) {
        checkClosed();
        service.webinspectorNavigate(deviceInfo.getSerialNumber(), sessionId);
    }

    @Override
    public synchronized String request(String js, Integer sessionId, int reqCloudAgentTimeout) {
        checkClosed();
        String result = null;
        if (sessionId != null) {
            try {
                result = service.webinspectorRunJs(deviceInfo.getSerialNumber(), js, sessionId);
            } catch (Exception e) {
                // The cause is not attached, so callers see only CannotEvaluateJSException.
                throw new CannotEvaluateJSException("Could not evaluate javascript expression.");
            }
        } else {
            try {
                result = service.webinspectorRunJs(deviceInfo.getSerialNumber(), js);
            } catch (Exception e) {
                throw new CannotEvaluateJSException("Could not evaluate javascript expression.");
            }
        }
        return result;
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    private void checkClosed() {
        // Every remote operation except close goes through this check, so use after close fails
        // before reaching the service.
        if (!alive) throw new RuntimeException("Webkit client was already closed.");
    }
}
