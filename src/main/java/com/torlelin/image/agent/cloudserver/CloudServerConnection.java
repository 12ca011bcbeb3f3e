package com.torlelin.image.agent.cloudserver;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * Connects to the cloud server over a STOMP websocket and keeps track of the message subscriptions.
 */
public class CloudServerConnection {
	static final Logger log = Logger.getLogger(CloudServerConnection.class);

	/**
	 * This is the single shared connection used by the agent.
	 */
	private static CloudServerConnection instance = new CloudServerConnection();

	// The session
	private StompSession session;

	// The headers of the last connection request
	private WebSocketHttpHeaders headers;

	// All of the message subscriptions, in order to recreate the subscriptions if the connection is disconnected
	private Map<String, MessageCallback> subscriptions = new HashMap<>();

	public static CloudServerConnection getInstance() {
		return instance;
	}

	/**
	 * Connects to the cloud server.
	 *
	 * @param host		    host of the cloud server
	 * @param port		    port of the cloud server
	 * @param userName	    user for basic authentication
	 * @param password	    password, or the bearer token when cloudLicense is set
	 * @param ssl		    whether or not the connection is over SSL
	 * @param defProjectName project id sent in the ProjectName header
	 * @param cloudLicense   whether bearer authentication is used instead of basic
	 */
	public synchronized void connect(String host, String port, String userName, String password, boolean ssl,
									 String defProjectName, boolean cloudLicense) {
		try {
			String url = (ssl ? "wss://" : "ws://") + host + ":" + port + "/cloudserver";

            List<Transport> transports = new ArrayList<>(1);
            transports.add(new WebSocketTransport(new StandardWebSocketClient()));
            SockJsClient sockJsClient = new SockJsClient(transports);

            WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);
            stompClient.setMessageConverter(new MappingJackson2MessageConverter());

            CloudSessionHandler sessionHandler =
					new CloudSessionHandler(this, url, host, port, userName, password, ssl, defProjectName, cloudLicense);

            headers = new WebSocketHttpHeaders();
			// With a cloud license the password is sent as a bearer token; otherwise it is Basic
			// credentials.
			headers.add("Authorization",
					(cloudLicense ? "Bearer " : "Basic ") + buildAuthHeaderValue(userName, password, cloudLicense));

			// The project header is sent only with Basic authentication and a non-empty project
			// name.
			if (!cloudLicense && defProjectName != null && !defProjectName.isEmpty()) {
				headers.add("ProjectName", "id:" + defProjectName);
			}

            // Waits up to 30 seconds for the handshake; on failure or timeout the error is only
            // logged and the previous session is kept.
            session = stompClient.connect(url, headers, sessionHandler).get(30, TimeUnit.SECONDS); 
		} catch (Exception ex) {
			log.error("Error connecting to websocket", ex);
		}
	}

	// Closes the connection
	public synchronized void disconnect() {
		if (isConnected()) session.disconnect();
		session = null;
		// Subscriptions are dropped on purpose here, so a later reconnect does not resubscribe
		// them.
		subscriptions = new HashMap<>();
		log.info("disconnected from websocket");
	}

	// Attempts to reconnect to the server
	final void reconnect(String host, String port, String userName, String password, boolean ssl, String defProjectName,
						 boolean cloudLicense) {
		// The reconnect runs only while the manager's connection counts as connected and this
		// session has dropped.
		if (CloudServerManager.getInstance().isConnectedToCloudServer() && !session.isConnected()) {
			log.info("Attempting to recover websocket connection");
			try {
				connect(host, port, userName, password, ssl, defProjectName, cloudLicense);

				// Resubscribe to any existing service
				subscriptions.forEach(this::subscribe);

				// Monitor the devices once more
				CloudServerMonitor.MONITOR.monitorCloudServerDevicesInfo();
			} catch (Exception ex) {
				log.error("Could not recover cloud monitor", ex);
			}
		}
	}

	// returns whether or not the connection is currently open
	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	// Subscribes for a message with information for all devices
	public void subscribeAll(MessageCallback callback) {
		subscribe(DeviceDestination.ALL_DEVICES.destination, callback);
	}

	// Subscribes for a message with information for the device with the given id
	public void subscribeDevice(String deviceId, MessageCallback callback) {
		subscribe(DeviceDestination.SINGLE_DEVICE.destination + deviceId, callback);
	}

	// Subscribes for messages given a destination.
	void subscribe(String destination, MessageCallback callback) {
		//Check if session has been initialized anywhere before we try using it
		if(session == null) throw new InternalException(null, "Websocket session has not been initialized", InternalException.INTERNAL_ERROR);

		// The map is keyed by destination, so subscribing twice to the same destination keeps only
		// the latest callback.
		subscriptions.put(destination, callback);
		session.subscribe(destination, new CloudFrameHandler(this, callback));
		log.info("Subscribed to " + destination);
	}

	private String buildAuthHeaderValue(String user, String password, boolean cloudLicense) {
		// A cloud license sends the password as a bearer token unchanged
		if (cloudLicense) {
			return password;
		} else {
			return encodeBasicAuth(user, password);
        }
	}

	private static String encodeBasicAuth(String user, String password) {
		String decoded = null;

		try {
			// The password is decrypted if possible; if decryption fails it is used as given.
			decoded = EncryptUtils.decrypt(password, "<ENCRYPTION_KEY>");
		} catch (Exception e) {
			decoded = password;
		}

		String authString = user + ":" + decoded;
		// The encoding uses the platform default charset for the user:password bytes.
		byte[] authEncBytes = Base64.getEncoder().encode(authString.getBytes());
		return new String(authEncBytes);
	}
}
