/*
 * Provides a NativeHttpClient that carries HTTP over a socket opened to the device through usbmux,
 * or over normal networking when no socket is available. open picks the socket by port and
 * connection type. init builds the Apache client lazily and wires the socket in through
 * UsbSocketFactory and NoOpConnManager. postCommand, postForm and execute all hold one lock, the
 * socket itself when present, so only one exchange uses the socket at a time.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.logging.Log4jConfig;

import java.net.Socket;
import java.net.URI;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.log4j.Logger;

public class UsbHttpClient  extends AbstractHttpCommandClient implements NativeHttpClient {

	
	private static Logger _log = Log4jConfig.getLogger(UsbHttpClient.class);
	Socket socket;
	/**
	 * The socket when one is present, otherwise a private object; every request path synchronizes
	 * on it.
	 */
	private final Object lock ;
	private UsbHttpClient(final Socket socket) {
		this.socket = socket;
		if(socket != null){
			lock = socket;
		} else {
			lock  = new Object();
		}
	}
	
	public void close() {
		IOUtils.closeQuietly(socket);
	}

	/**
	 * Static and synchronized, so opens from all threads run one at a time. Any failure is
	 * rethrown as RuntimeException, and PortNotFoundOnDeviceException is rethrown without the
	 * warning log.
	 */
	public synchronized static UsbHttpClient open(final IosUsbmuxDevice usbmuxd, BridgePort port,final String connectionType){
		UsbHttpClient client = null;
		if(usbmuxd!=null){
			try {
				Socket innerSocket = null;
				if("usb".equals(connectionType)){
					// The INSTRUMENTATION port gets its socket from openBridge; any other port
					// takes the socket from getBridgeSocket.
					if(port.equals(BridgePort.INSTRUMENTATION)){
						innerSocket = usbmuxd.openBridge(port,false);
					} else {
						innerSocket = usbmuxd.getBridgeSocket(port);
					}
					client = new UsbHttpClient(innerSocket);
				}
			} catch (Exception e) {
				if(!(e instanceof PortNotFoundOnDeviceException)){
					_log.warn("Exception caught", e);
				}
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		// A null usbmuxd or a connection type other than "usb" yields a client with no socket,
		// which init backs with a default client.
		if(client == null){
			client = new UsbHttpClient(null);
		}
		return client;
	}

	@Override
	public synchronized void init(){
		if(httpClient==null){
			BasicHttpParams params = new BasicHttpParams();
			// 2 s to connect and 60 s to read.
			HttpConnectionParams.setConnectionTimeout(params, 2*1000);
			HttpConnectionParams.setSoTimeout(params, 1*60*1000);
			if(socket!=null){
				// All requests are routed over the single usbmux socket; the manager's no-op close
				// and shutdown keep it from being closed between requests.
				ClientConnectionManager cm = new NoOpConnManager();
				UsbSocketFactory factory = new UsbSocketFactory(this);
				// Registering the factory for plain http on port 80 sends every http request down
				// the usbmux socket, whatever host the URI names.
				Scheme sch = new Scheme("http", 80, factory);
				cm.getSchemeRegistry().register(sch);
				httpClient = new DefaultHttpClient(cm,params);
			} else {
				httpClient = new DefaultHttpClient(params);
			}
		}
		
	}

	public String postCommand(URI uri,MapCommand cmd) {
		synchronized (lock ) {
			return super.postCommand(uri, cmd);
		}
	}
	public String postForm(String uri,String str) {
		synchronized (lock) {
			return super.postForm(uri, str);
		}
	}
	
	@Override
	@SneakyThrows
	public HttpResponse execute(final HttpUriRequest request){
		// init runs under the instance monitor before the request lock is taken.
		init();
		HttpResponse result = null;
		synchronized (lock) {
			result = httpClient.execute(request);
		}
		return result;
	}
}
