/*
 * Keeps a license alive by pinging a license server with usage data and acting on the action code
 * each reply carries. init loads a user id, sends a first ping that retries until it succeeds, and
 * fixes the feature manager to concurrent mode with two agents. It then starts the session tracker
 * and schedules a ping every five minutes on the LicenseApi executor. Replies can show a message,
 * restart the agent, stop the periodic checks or exit the process. Repeated periodic failures are
 * turned into a synthetic shutdown reply.
 */
package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.image.agent.AgentManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.ThreadUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import net.padlocksoftware.license.LicenseStatus;

import org.apache.log4j.Logger;

public class CommunityLicense implements LicenseInfoSource {
    private static final Logger log = Log4jConfig.getLogger(CommunityLicense.class);
    private static final int ACTION_NONE = 0;
    private static final int ACTION_SHOW_MESSAGE = 1;
    private static final int ACTION_SHUTDOWN = 2;
    private static final int ACTION_EXIT = 3;
    private static final int ACTION_START_AGENT = 4;
    private static final int ACTION_UNKNOWN = 5;
    /**
     * Has the same value as ACTION_SHUTDOWN, so an error reply built from it goes through the
     * shutdown branch of handleResponse.
     */
    private static final int ACTION_ERROR = 2;
    private static final String PATH = "/pings";
    private static final String USER_ID_KEY = "userid";
    /**
     * Counts consecutive periodic ping failures. It starts at -1 and is reset to 0 by every
     * successful request.
     */
    private int failureCount = -1;
    /**
     * Read by AppiumLicense.createLicense to choose OK or EXIT.
     */
    private LicenseStatus status = LicenseStatus.Invalid;
    private String sessionID;
    private String userId = null;

    public CommunityLicense() {
        super();
    }

    public void init() {
        loadUserId();
        sessionID = SessionTracker.getInstance().getSessionID();
        // The launch ping loops until the server answers, so init does not continue past this line
        // without a reply.
        String str = pingServer(true);
        handleResponse(str);
        if (this.status != LicenseStatus.Valid) {
            throw new InternalException(null, "No License", InternalException.INTERNAL_ERROR);
        }
        FeatureLicenseManager.getInstance().setConcurrentMode(true);
        FeatureLicenseManager.getInstance().setAgentCount(2);
        SessionTracker.getInstance().start(userId);
        // The first periodic ping runs 5 minutes after init and then every 5 minutes. Each run
        // also refreshes the session tracker.
        LicenseApi.getExecutor().scheduleAtFixedRate(() -> {
            handleResponse(pingServer(false));
            SessionTracker.getInstance().update();
        }, 5L, 5L, TimeUnit.MINUTES);
    }

    /**
     * @param uiLaunch send in case of ui launch and not in case of a periodic check
     */
    private String pingServer(boolean uiLaunch) {
        String strJson = buildPingPayload(uiLaunch);
        String respond = null;
        boolean waitingForUiException;
        // The loop repeats only for a launch ping. A periodic ping makes at most one request per
        // call.
        do {
            waitingForUiException = false;
            try {
                respond = LicenseApi.sendRequest("POST", PATH, strJson);
                failureCount = 0;
                break;
            } catch (Exception e) {
                log.error("Failed to receive respond from license server", e);
                if (uiLaunch) {
                    // keep trying to connect to the server until the message is accepted
                    ReporterFacade.isFlagged();
                    waitingForUiException = true;
                } else {
                    failureCount++;
                    // Starting from 0 after a success, the first failure raises the count to 1 and
                    // returns null, which handleResponse ignores. A second consecutive failure
                    // raises it to 2 and produces the error reply.
                    if (failureCount > 1) {
                        return buildErrorResponse(ACTION_ERROR, "Connection to license server failed. Please check you connection");
                    }
                }
            }
        } while (waitingForUiException);
        return respond;
    }

    /**
     * Produces the same JSON shape as a server reply, {"action":..,"content":..}, so
     * handleResponse can process it unchanged.
     */
    private String buildErrorResponse(int action, String content) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("action", action);
        map.put("content", content);
        Gson gson = new Gson();
        return gson.toJson(map);
    }

    private void handleResponse(String response) {
        log.trace("License server ping response received: " + response);
        // Status is set to Valid before parsing, so a null reply, meaning a tolerated periodic
        // failure, leaves the license valid.
        status = LicenseStatus.Valid;
        if (response == null) {
            return;
        }
        JsonParser parser = new JsonParser();
        // A reply that is not a JSON object, or that lacks "action" or "content", throws here,
        // with status already set to Valid.
        JsonObject obj = parser.parse(response).getAsJsonObject();
        int action = obj.get("action").getAsInt();
        String content = obj.get("content").getAsString();
        if (action == ACTION_SHOW_MESSAGE) {
            SwingUtilities.invokeLater(() -> ReporterFacade.logConditional(false, content));
        }
        // The agent is restarted only when not connected to a cloud server. Recording is resumed
        // and the agent started on the Swing event thread.
        if (action == ACTION_START_AGENT) {
            if (!CloudServerController.CONTROLLER.isConnectedToCloudServer()) {
                //restart the agent
                if (AgentManager.getInstance().isRunning()) {
                    AgentManager.getInstance().stopWebServer();
                }
                SwingUtilities.invokeLater(() -> {
                    ReporterFacade.resumeRecording();
                    AgentManager.getInstance().startAgent();
                });
            }
        }
        if (action == ACTION_SHUTDOWN) {
            if (AgentManager.getInstance().isRunning()) {
                AgentManager.getInstance().stopWebServer();
            }
            // Shutting down the shared executor stops all further periodic pings. The process
            // itself keeps running.
            LicenseApi.shutdownExecutor();
            ReporterFacade.logConditional(true, content);
		}
		if (action == ACTION_EXIT) {
			if (AgentManager.getInstance().isRunning()) {
				AgentManager.getInstance().stopWebServer();
			}
			// close() stops the executor and the session tracker before the exit with code 1.
			close();
			System.exit(1);
		}
	}

    /**
     * Runs a single non-launch ping on the shared executor. It uses the same failure counting as
     * the scheduled pings.
     */
    protected void pingAsync() {
        LicenseApi.getExecutor().execute(() -> handleResponse(pingServer(false)));
    }

    /**
     * Both shared singletons are stopped. LicenseApi.shutdownExecutor also ends the scheduled
     * pings started by init.
     */
    public void close() {
        LicenseApi.shutdownExecutor();
        SessionTracker.getInstance().stop();
    }

    public boolean isLicensed() {
        return true;
    }

    public Properties getProperties() {
        return null;
    }

    public long getExpiryTime() {
        return -1;
    }

    public String getLicenseName() {
        return "Community License";
    }

    public boolean isExpired() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public int getMaxDevices() {
        return 5;
    }

    public LicenseStatus getStatus() {
        return status;
    }

    public void loadFromFile(File license) {
    }

    public int getUsedDevices() {
        return 2;
    }

    public String getLicenseType() {
        return null;
    }

    public String getLicenseKey() {
        return null;
    }

    public void apply(CloudServerLicenseInfo newStatus) {

    }

    /**
     * Builds the JSON ping body from the session tracker's counters, the app version, the system
     * time zone, the session and user ids, and the cloud login state.
     */
    private String buildPingPayload(boolean uiLaunch) {
        SessionTracker tracker = SessionTracker.getInstance();
        HashMap<String, Object> map = new HashMap<>();
        map.put("msgType", 1);
        map.put("packages", tracker.getPackageInfos());
        map.put("testsRunning", tracker.getEventCount());
        map.put("uiInteraction", tracker.isUserActive());
        map.put("uiLaunch", uiLaunch);
        map.put("version", LicenseBase.getInstance().getVersion());
        // ZoneOffset.toString gives values such as "+02:00", so the field becomes "UTC+02:00". A
        // zero offset prints as "Z", giving "UTCZ".
        map.put("timeZone", "UTC" + ZoneId.systemDefault().getRules().getOffset(Instant.now()));
        map.put("sessionId", sessionID);
        map.put("userId", userId);
        boolean isLoggedIn = false;
        String userName = "";
        try {
            if (CloudServerManager.getInstance().hasStoredConfiguration()) {
                isLoggedIn = CloudServerController.CONTROLLER.isConnectedToCloudServer();
                if (uiLaunch) {
                    //for ui launch we wait a little to get the cloud connection status
                    int attempts = 20;
                    // With a stored cloud configuration, a launch ping polls the connection state
                    // up to 20 times, one second apart. That delays the first ping by at most
                    // about 20 seconds.
                    while (!isLoggedIn && attempts-- > 0) {
                        ThreadUtils.sleep(1000L);
	                    isLoggedIn = CloudServerController.CONTROLLER.isConnectedToCloudServer();
                    }
                }
                if (isLoggedIn) {
                    CloudServerUserInfo cloudServerUserInfo = CloudServerController.CONTROLLER.getCloudServerUserInfo();
                    if (cloudServerUserInfo != null) {
                        userName = cloudServerUserInfo.getUsername();
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error retrieving cloud data", e);
        }
        map.put("loggedIntoCloud", isLoggedIn);
        map.put("cloudUserName", userName);
        Gson gson = new Gson();
        return gson.toJson(map);
    }

    /**
     * Takes the first line of the "userid" file in the application base dir. A missing file, an
     * empty file (readLine returns null) or a read error falls back to LicenseApi.getMachineId().
     */
    private void loadUserId() {
        File userIdFile = new File(StudioConfiguration.getApplicationBaseDir(), USER_ID_KEY);
        if (userIdFile.exists()) {
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(userIdFile))) {
                userId = bufferedReader.readLine();
            } catch (IOException e) {
                log.error("Failed to load userID. Will generate new ID", e);
            }
        }
        if (userId == null) {
            userId = LicenseApi.getMachineId();
        }
    }
}
