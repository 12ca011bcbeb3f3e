/*
 * Wraps a ChromeDebugClient for one forwarded Chrome debug connection and passes every tab
 * operation straight to it. The constructor optionally runs an adb forward from the local TCP port
 * to a device socket, creates the client, and registers a "chrome" entry with the PortForwarder
 * after removing any earlier one. close shuts the client and then removes the adb TCP forward for
 * the client's port.
 */
package com.torlelin.device.chrome;

import com.torlelin.device.adb.chrome.ChromeDebugClient;
import com.torlelin.device.adb.chrome.SocketChannelFactory;
import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.PortForward;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.logging.Log4jConfig;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides tab management functionality for a single Chrome Debug forwarded
 * connection.
 */
public class ChromeTabController implements ChromeClient {
	private final ChromeDebugClient client;
	public static Logger _log = Log4jConfig.getLogger(ChromeTabController.class);

	private final PortForwarder forwarder;
	private final AdbExecutor adbRunner;

	public ChromeTabController(String host, int port,
							   SocketChannelFactory chromePortSocketFactory,
							   long chromeCommandTimeout,
							   PortForwarder forwarder,
							   String socketName, boolean abstractSocket, AdbExecutor adbRunner) {
		this.adbRunner = adbRunner;

		// forward socket

		if(socketName != null){
			// For example, port 9222 with abstract socket "sock" runs "forward tcp:9222
			// localabstract:sock"; when abstractSocket is false the prefix becomes
			// localfilesystem. A null socket name skips this command.
			String res = adbRunner.execute("forward", "tcp:"+ port
					,(abstractSocket?"localabstract:":"localfilesystem:")+ socketName);
			_log.debug(res);
		}

		// initiate a ChromeDebugClient
		this.forwarder = forwarder;
		client = new ChromeDebugClient(host, port, chromePortSocketFactory,
				chromeCommandTimeout);


		forwardChromePort(port);
	}

	/**
	 * A failure to remove an earlier "chrome" entry is only logged, so the first registration
	 * still proceeds.
	 */
	private void forwardChromePort(int port) {
		String name = "chrome";

		try{
			forwarder.removeForward(name);
		}catch(Exception e){
			_log.info("cannot close Chrome port:");
		}

		PortForward forward = new PortForward();
		forward.local = port;
		// The entry has remotePort -1 and reserves the local port, and it is stored under the
		// fixed name that is removed first on each construction.
		forward.remotePort = -1;
		forward.name = name;
		forward.reserved = port;
		forwarder.putForward(name,forward);
	}

	@Override
	public void navigate(String url) {
		client.navigate(url);
	}

	@Override
	public String executeJavaScript(String script, long timeoutMillis) {
		return client.executeJavaScript(script, timeoutMillis);
	}

	@Override
	public boolean waitForPageToLoad(long timeoutMillis) {
		return client.waitForPageToLoad(timeoutMillis);
	}

	@Override
	public void close() {
		client.close();
		try {
			// adb errors here are logged as warnings rather than thrown.
			adbRunner.execute("forward" , "--remove" , "tcp:" + client.getPort());
		} catch (Exception e) {
			_log.warn("failed to remove chrome forwarding" , e);
		}
	}

	@Override
	public boolean isCurrentTabActive(int ttl) {
		return client.isCurrentTabActive(ttl);
	}

	@Override
	public String getActiveTabId() {
		return client.getActiveTabId();
	}

	@Override
	public List<String> getTabIdList() {
		return client.getTabIdList();
	}

	@Override
	public boolean switchToTab(String tabId) {
		return client.switchToTab(tabId);
	}
}
