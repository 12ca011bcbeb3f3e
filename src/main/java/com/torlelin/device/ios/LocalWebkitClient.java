/*
 * Drives the WebKit web inspector on an iOS device or simulator through native ExperideviceLibrary
 * calls made via JNA. The constructor enables development mode on physical devices and opens the
 * native connection, registering a WebinspectorMessageListener that carries replies back into the
 * reply field. Once connected, getSessions lists open tabs, connect(url, timeout) navigates one of
 * them, and request sends an escaped command and unwraps the evaluated value. close frees the
 * native handle, and the alive flag then makes request fail.
 */
package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.adb.chrome.Message;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.NativeLibraryPaths;
import com.google.gson.Gson;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class LocalWebkitClient implements ScreenSession {

    static final Logger _log = Logger.getLogger(LocalWebkitClient.class);

    private DeviceInfo deviceInfo;
    private ExperideviceLibrary.experi_webinspector_t connection;
    private boolean alive = false;
    /**
     * Package-visible field written by the message listener; stays null until a reply arrives.
     */
    String reply;
    /**
     * Held in a field so the callback stays strongly reachable while native code may invoke it; a
     * JNA callback that is garbage collected can no longer be called.
     */
    private WebinspectorMessageListener callback;
    public static final String DEFAULT_URL = "example.com";
    /**
     * Passed to the native create call as 1 only when the ios.debug.webinspector.connection
     * property equals true, ignoring case; read once when the class loads.
     */
    private static final int DEBUG_CONNECTION = "true".equalsIgnoreCase(StudioConfiguration.getInstance().getProperty("ios.debug.webinspector.connection")) ? 1 : 0;

    public LocalWebkitClient(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;

        // Emulators skip this step; on a physical device a failed setup stops construction before
        // any native connection is attempted.
        if (!deviceInfo.isEmulator() && !DeviceUtils.setupDevelopmentMode(deviceInfo.getSerialNumber())) {
            throw new IllegalStateException("Could not setup development mode on device " + deviceInfo.getSerialNumber());
        }
        connect();
    }

    public void checkWebinspectorEnabled() {
        Collection<IosProcess> processes = InstrumentsConnection.getConnection(deviceInfo.getSerialNumber()).getRunningProcesses();
        boolean found = false;
        for (IosProcess process : processes) {
            // Only a process named exactly webinspectord counts.
            if (process.name.equals("webinspectord")) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new RuntimeException("Webinspector seems to be disabled on the device.");
        }
    }

    private void connect() {
        PointerByReference pr = new PointerByReference();
        callback = new WebinspectorMessageListener(this);
        boolean emulator = deviceInfo.isEmulator();
        // The native call writes the new handle into pr; the emulator flag goes in as 1 or 0 and a
        // zero return means success.
        int result = ExperideviceLibrary.webinspector_create_with_sleep(deviceInfo.getSerialNumber(), DEBUG_CONNECTION, callback, emulator ? 1 : 0, pr, 0);

        if (result != 0) {
            // Throws the more specific disabled-webinspector error when webinspectord is absent;
            // otherwise the generic error below follows.
            checkWebinspectorEnabled();
            throw new RuntimeException("Could not create connection to Safari. Try restarting the device and/or running Safari manually.");
        }

        connection = new ExperideviceLibrary.experi_webinspector_t(pr.getValue());
        _log.info("Created webkit client for " + deviceInfo.getSerialNumber());
        alive = true;
    }

    @Override
    public void close() {
        // The alive check makes close idempotent, so the native handle is freed once and a second
        // call does nothing.
        if (alive) {
            alive = false;
            callback = null;
            _log.info("Closing webkit client for " + deviceInfo.getSerialNumber());
            ExperideviceLibrary.webinspector_free(connection);
        }
    }

    @Override
    public Map<Integer, Pair<String, String>> getSessions() {
        IntBuffer count = IntBuffer.allocate(1);
        PointerByReference pageList = new PointerByReference();
        // Fills pageList with an array of page-struct pointers and count with its length.
        ExperideviceLibrary.webinspector_list_tabs(connection, pageList, count);
        int numTabs = count.get(0);
        Pointer pointerList = pageList.getValue();
        Map<Integer, Pair<String, String>> result = new HashMap<Integer, Pair<String, String>>();
        if (numTabs > 0) {
            for (Pointer pageRef : pointerList.getPointerArray(0, numTabs)) {
                webinspector_page page = new webinspector_page(pageRef);
                page.read();
                // Pages lacking a title or URL are left out; keys are native page numbers, so a
                // repeated page number keeps the last one read.
                if (page.title != null && page.url != null) {
                    Pair<String, String> titleUrl = Pair.of(page.title.getString(0), page.url.getString(0));
                    result.put(page.page_num, titleUrl);
                }
            }
        }
        // Freed even when no tab was listed, after titles and URLs have been copied into Java
        // strings.
        ExperideviceLibrary.webinspector_free_tabs(pointerList, numTabs);
        return result;

    }


    @Override
    public void connect(final String url, int timeoutMsec) {
        int pageId = 0;
        Map<Integer, Pair<String, String>> tabs = getSessions();
        if (tabs.size() > 0) {
            // Navigates the tab with the lowest page number, e.g. tabs 3 and 7 give 3; with no
            // tabs, page 0 is used.
            pageId = Collections.min(tabs.keySet());
        }
        Integer openDocId = Integer.valueOf(pageId);
        int result;
        Integer intTimeout = Integer.valueOf(timeoutMsec);
        result = ExperideviceLibrary.webinspector_navigate(openDocId, url, connection, intTimeout);
        if (result != 0) {
            String errorMsg = "Could not navigate to " + url;
            _log.error(errorMsg + ", error code: " + result);
            throw new RuntimeException(errorMsg);
        }
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public String request(String text, Integer tabId, int timeoutMsec) {
        checkClosed();
        // Escaped for embedding in a JSON string, e.g. a double quote becomes \" and a newline \n.
        text = StringEscapeUtils.escapeJson(text);

        int result;
        Integer intTimeout = Integer.valueOf(timeoutMsec);
        // reply is cleared first because it arrives through the message listener and is read
        // back from this field after the call.
        reply = null;
        try {
            if (tabId == null) {
                // A null tabId uses the untargeted send call; otherwise the command goes to that
                // tab.
                result = ExperideviceLibrary.webinspector_send_command(text, connection, intTimeout);
            } else {
                result = ExperideviceLibrary.webinspector_send_command_to_tab(text, tabId, connection, intTimeout);
            }
        } catch (Throwable th) {
            _log.error(th.getMessage(), th);
            // Native failures are logged and rethrown wrapped in a RuntimeException.
            throw new RuntimeException(th);
        }

        if (result != 0) {
            String errorMsg = "Could not evaluate javascript expression.";
            _log.error(errorMsg + ", error code: " + result + ", additional info: " + reply);
            // Any reply is only logged here; callers see just CannotEvaluateJSException.
            throw new CannotEvaluateJSException(errorMsg);
        }

        String resultJson = reply;
        if (resultJson != null) {
            Gson gson = new Gson();
            // A thrown JavaScript error becomes a RuntimeException carrying its description;
            // otherwise the inner result's value is returned.
            Message message = gson.fromJson(resultJson, Message.class);

            if (message.getResult().isWasThrown()) {
                throw new RuntimeException(message.getResult().getResult().getDescription());
            } else {
                return message.getResult().getResult().getValue();
            }

        }

        // Reached only when no reply arrived, so the method returns null.
        return resultJson;

    }

    private void checkClosed() {
        if (!alive)
            throw new RuntimeException("Webkit client was already closed.");
    }


    /**
     * Manual check: connects to a fixed device, navigates to DEFAULT_URL, evaluates a sample
     * function expression and prints both the raw result and a reflection dump of it parsed as a
     * Message.
     */
    public static void main(String args[]) {
        NativeLibraryPaths.check();

        ScreenSession client = new LocalWebkitClient(new DeviceInfo("iphone", "e306fb3224fe2fbef2d1eb60118ee4ad7b7bf902", DeviceType.IOS_APP));

        client.connect(DEFAULT_URL, 10000);

        String result = client.request("function {var result = \"mirron\";" +
                "return  {key1:result, key2:'value2', children: [{one:'one'}, {two:'two'}]};}()", null, 10000);
        System.out.println(result);
        Gson gson = new Gson();
        try {
            String str = ToStringBuilder.reflectionToString(gson.fromJson(result, Message.class)).toString();
            System.out.println(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.close();
    }
}
