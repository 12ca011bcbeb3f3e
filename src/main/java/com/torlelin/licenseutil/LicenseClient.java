/*
 * Asks a licensing XML-RPC server for a user id and records the answer locally. requestUserId
 * reads the server URL and basic-auth credentials from LicenseStore, falling back to built-in
 * defaults when a stored value is missing or empty. It sends the caller's registration details
 * plus station data from LicenseHelper, then writes the returned unique_id back to LicenseStore.
 * Station data (interfaces, domain, OS user, disk id) is kept in static fields after first use, is
 * shared by every caller and is never refreshed here. getInstance lazily creates the one instance
 * it hands out.
 */
package com.torlelin.licenseutil;

import com.torlelin.imagestudio.LicenseHelper;
import com.torlelin.imagestudio.NetworkAdapterInfo;
import com.torlelin.imagestudio.StationInfo;
import com.torlelin.logging.Log4jConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class LicenseClient {
    private static LicenseClient instance = null;
    /**
     * Built on first use as a list of maps with "mac" and "ip" keys, which is the shape sent as
     * the interfaces parameter.
     */
    private static ArrayList<Object> interfaceCache = null;
    private static String domain = null;
    private static String diskId = null;
    private static String userName = null;
    private final Logger _log = Log4jConfig.getLogger(getClass());
    private XmlRpcClientConfigImpl clientConfig;
    private String defaultUsername = "YOUR_LICENSE_USERNAME";
    private String defaultPassword = "YOUR_LICENSE_PASSWORD";
    private String defaultUrl = "https://licensing.example:443/xmlrpc.php";

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LicenseClient getInstance() {

        if (instance == null)
            instance = new LicenseClient();
        return instance;
    }


    /**
     * A stored url that parses wins; an empty or malformed one is logged and replaced by
     * defaultUrl, and the exception propagates only when the default itself is malformed.
     */
    private URL getServerUrl() throws MalformedURLException {
        LicenseStore instance = LicenseStore.getInstance();

        URL serverUrl = null;
        String urlString = instance.readProperty("url");
        if (urlString != null && !urlString.isEmpty())
            try {
                serverUrl = new URL(urlString);
            } catch (MalformedURLException e) {
                _log.warn("Licensing: given URL " + urlString + " is malformed. Trying to use default URL " + defaultUrl);
            }

        if (serverUrl == null) {
            try {
                serverUrl = new URL(defaultUrl);
            } catch (MalformedURLException e) {
                _log.error("Licensing: default URL " + defaultUrl + " is malformed.");
                throw e;
            }
        }
        return serverUrl;

    }


    /**
     * The same value serves as the HTTP basic-auth user and as the username request parameter.
     */
    private String getLoginUser() {
        String username = LicenseStore.getInstance().readProperty("username");
        if (username == null || username.isEmpty())
            username = defaultUsername;
        return username;
    }

    private String password() {
        String password = LicenseStore.getInstance().readProperty("password");
        if (password == null || password.isEmpty())
            password = defaultPassword;
        return password;
    }

    public void acknowledge(String s) {
    }

    @SneakyThrows
    public HashMap<String, Object> requestUserId(String name, String email, String phone) {
        LicenseStore instance = LicenseStore.getInstance();
        HashMap<String, Object> res = null;
        HashMap<String, Object> params = new HashMap<>();
        URL urlString = null;
        try {
            urlString = getServerUrl();
        } catch (MalformedURLException e) {
            _log.error("Licensing: cannot monitor license.");
            throw e;
        }
        XmlRpcClient client = null;
        // createClient also replaces the clientConfig field, so each request builds a fresh
        // configuration.
        client = createClient(getLoginUser(), password(), urlString);
        params.put("username", getLoginUser());
        params.put("password", password());
        params.put("name", name);
        params.put("email", email);
        params.put("phone", phone);
        // Sent as null when no licenseType has been stored.
        params.put("license_type", instance.readProperty("licenseType"));
        params.put("interfaces", getNetworkInterfaces());
        params.put("domain", getDomain());
        params.put("osusername", getUsername());
        params.put("diskid", getDiskId());
        params.put("version", LicenseUtils.getLicenseHolder().getBuildNumber());

        try {
            // The result is cast to HashMap, so any other result type throws ClassCastException.
            res = (HashMap<String, Object>) client.execute("experitest.getUserId",
                    new Object[]{params});

            if (res != null) {
                try {
                    // String.valueOf turns a missing unique_id entry into the text "null", and
                    // that text is what gets stored.
                    instance.writeProperty("unique_id", String.valueOf(res.get("unique_id")));
                } catch (Exception e) {
                    _log.error("Licensing: failed saving unique id");
                    throw e;
                }
            }

        } catch (XmlRpcException e) {

            throw e;
        }


        client = null;
        return res;
    }

    private ArrayList<Object> getNetworkInterfaces() {
        // Collected once; later calls return the same list, so interface changes after the first
        // request are not reported.
        if (interfaceCache == null) {
            StationInfo interfaces = LicenseHelper.getStationInfo();
            interfaceCache = new ArrayList<>();
            for (NetworkAdapterInfo i : interfaces.getStations()) {
                Map<String, Object> interfaceJson = new HashMap<>();
                interfaceJson.put("mac", i.getMacAddress());
                interfaceJson.put("ip", i.getIp());

                interfaceCache.add(interfaceJson);
            }
        }
        return interfaceCache;

    }

    private String getDomain() {
        // Each station getter asks LicenseHelper only while its cached value is null, so a null
        // answer is requested again on the next call.
        if (domain == null)
            domain = LicenseHelper.getStationInfo().getDomain();
        return domain;
    }

    private String getUsername() {
        if (userName == null)
            userName = LicenseHelper.getStationInfo().getUser();
        return userName;
    }

    private String getDiskId() {
        if (diskId == null)
            diskId = LicenseHelper.getStationInfo().getDisk();
        return diskId;
    }

    private XmlRpcClient createClient(String username, String password, URL serverUrl) {
        clientConfig = new XmlRpcClientConfigImpl();
        // Extensions allow the library's non-standard value types; exceptions enabled means a
        // server-side exception is carried back and rethrown on this side.
        clientConfig.setEnabledForExtensions(true);
        clientConfig.setEnabledForExceptions(true);
        clientConfig.setServerURL(serverUrl);
        clientConfig.setBasicUserName(username);
        clientConfig.setBasicPassword(password);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(clientConfig);
        return client;
    }


}
