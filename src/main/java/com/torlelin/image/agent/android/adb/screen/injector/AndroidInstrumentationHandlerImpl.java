/*
 * Adapts an InstrumentationClient to the InstrumentationBridge interface for an Android app. The
 * constructor picks the client by device location and cloud agent version, and every later call
 * forwards to that client, logging results at debug level. Element lookups return WebElement
 * wrappers that keep the lookup method, path and position. Their clicks, key input and attribute
 * reads go back through the client to the same element, while their state getters return values
 * captured at lookup. After closeInstrumentation clears the client, only isInstrumentationMode and
 * closeInstrumentation can be called without a NullPointerException.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.InstrumentationClient;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.instrumentation.ObjInfo;
import com.torlelin.device.android.instrumentation.Result;
import com.torlelin.device.android.instrumentation.SocketInstrumentationConnection;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class AndroidInstrumentationHandlerImpl implements InstrumentationBridge {
	
	private static Logger _log = Logger.getLogger(AndroidInstrumentationHandlerImpl.class);
	
	/**
	 * Set by every constructor branch that does not throw, and cleared only by
	 * closeInstrumentation.
	 */
	InstrumentationClient instrumentation = null;
	
	/**
	 * A remote device gets an agent-backed client when resolveAgent returns an agent reporting
	 * version 11 or later. A missing or older agent logs a warning and falls back to a socket
	 * connection built with getSocketFactory, and a local device gets a plain socket connection.
	 * An IOException from any branch is logged and rethrown as InternalException with
	 * OPERATION_FAILURE, so no handler without a client is returned.
	 */
	@SuppressWarnings("deprecation")
	public AndroidInstrumentationHandlerImpl(AdbExecutor adb, PortForwarder portForwarder, final String app, final String pack, final DeviceInfo deviceInfo, final int localPort, String securityMode, Boolean secured) {
		try {
			if (deviceInfo.isRemote()) {
				CloudAgentClient agentClient = AbstractAndroidDevice.resolveAgent(deviceInfo);
				if (agentClient != null && agentClient.isVersionAtLeast11()) {
					instrumentation = new AgentDeviceClient(deviceInfo, app, pack, localPort, securityMode, secured);
				} else {
					_log.warn("The cloud agent version is older than expected");
					instrumentation = new SocketInstrumentationConnection(adb, portForwarder, app, pack, localPort, getSocketFactory(deviceInfo), securityMode, secured);
				}
			} else {
				instrumentation = new SocketInstrumentationConnection(adb, portForwarder, app, pack, localPort, securityMode, secured);
			}
		} catch (IOException err) {
			String msg = "Failed to init application connectivity";
			_log.warn(msg, err);
			throw new InternalException(null, msg, InternalException.OPERATION_FAILURE);
		}
		
	}
	
	/**
	 * For a remote device whose registered agent is before version 8.0, returns a factory aimed at
	 * the agent's remote port on the host taken from the text before the first colon of the unique
	 * id, so "hostA:5555" gives "hostA". Every other case gets the JVM default SocketFactory.
	 */
	@Deprecated
	private SocketFactory getSocketFactory(DeviceInfo deviceInfo) {
		if (deviceInfo.isRemote()) {
			CloudAgentClient agent = AgentRegistry.getInstance().findAgent(deviceInfo.getUniqueId());
			if (agent.isVersionBefore8_0()) {
				return new AgentTargetedSocketFactory(deviceInfo.getUniqueId().split(":")[0], agent.getRemotePort(), deviceInfo.isAgentSecured());	
			}
		}
		
		return SocketFactory.getDefault();
	}

	@Override
	public boolean isInstrumentationMode() {
		return this.instrumentation != null;
	}

	/**
	 * A failure in close is only logged; the field is still cleared, so a second call does
	 * nothing.
	 */
	@Override
	public void closeInstrumentation() {
		if (instrumentation!=null) {
			try {
				instrumentation.close();
			} catch (Exception e) {
				_log.warn("Failed to close instrumentation", e);
			}
			instrumentation =null;
		}
	}
	
	/**
	 * Returns an empty list when getInfo yields null or no objects. Otherwise each ObjInfo becomes
	 * one WebElement tagged with its array position, so three objects give elements with index 0,
	 * 1 and 2, all bound to the same method and path.
	 */
	@Override
	public List<Object> identifyElements(final String method, final String path) {
		Result result = instrumentation.getInfo(method,path);
		if (result != null) {
			logResult(result.getMessage());
		}
		ArrayList<Object> list = new ArrayList<Object>();
		if (result != null && result.getObjects() != null) {
			for(int i=0;i<result.getObjects().length;i++) {
				// An anonymous class can only capture a final or effectively final local, and each
				// element needs its own position rather than the loop variable.
				final int index = i;
				final ObjInfo info = result.getObjects()[i];
				list.add(new WebElement() {
					@Override
					public  void submit() {
					}


					// Only the first CharSequence is sent, through executeWithPayload; null or
					// empty arguments send nothing.
					@Override
					public void sendKeys(CharSequence... keysToSend) {
						if (keysToSend != null && keysToSend.length > 0) {
							instrumentation.executeWithPayload(method, path,index, keysToSend[0].toString());
						}
					}
					
					// The state getters read the ObjInfo snapshot taken at lookup and do not query
					// the device again.
					@Override
					public boolean isSelected() {
						return info.isSelected();
					}
					
					@Override
					public boolean isEnabled() {
						return info.isEnabled();
					}
					
					@Override
					public boolean isDisplayed() {
						return info.isDispayed();
					}
					
					@Override
					public String getText() {
						return info.getText();
					}
					
					@Override
					public String getTagName() {
						return null;
					}
					
					@Override
					public Dimension getSize() {
						return new Dimension(info.getW(),info.getH());
					}
					
					@Override
					public Point getLocation() {
						return new Point(info.getX(),info.getY());
					}
					
					// Returns the ObjInfo id whatever property name is passed.
					@Override
					public String getCssValue(String arg0) {
						return info.getId();
					}
					
					// Unlike the getters above, this asks the client for the named attribute at
					// call time and logs the answer.
					@Override
					public String getAttribute(String attr) {
						String result = instrumentation.queryValue(method, path, index, attr);
						logResult(result);
						return result;
					}
					@Override
					public List<WebElement> findElements(By arg0) {
						throw new InternalException(null,"Method not supported",InternalException.INTERNAL_ERROR);
					}
					
					@Override
					public WebElement findElement(By arg0) {
						throw new InternalException(null,"Method not supported",InternalException.INTERNAL_ERROR);
					}
					
					@Override
					public void click() {
						instrumentation.sendCommand(method, path, index);
					}
					
					
					
					// Clearing is sent as an empty string, which passes the length check in
					// sendKeys as a one-element array.
					@Override
					public void clear() {
						this.sendKeys("");
					}
				});
				
			}
		}
		return list;
	}
	
	/**
	 * Package-private and final so both element wrappers can call it; a null message is logged as
	 * the text "null".
	 */
	final void logResult(String message) {
		_log.debug("instrumentation result: "+message);
		
	}
	
	/**
	 * Asks the client for one position and wraps only the first returned object, returning null
	 * when the result or its object array is null or empty. The wrapper's actions use the index
	 * argument, not 0, so they reach the element the caller asked for.
	 */
	@Override
	public Object identifyElement(final String method, final String path, final int index) {
		Result result = instrumentation.fetchResult(method,path,index);
		if (result != null) {
			logResult(result.getMessage());
		}
		if (result == null || result.getObjects() == null || result.getObjects().length == 0) {
			return null;
		}
		final ObjInfo info = result.getObjects()[0];
		// Behaves the same as the wrappers built in identifyElements.
		return new WebElement() {
			@Override
			public void submit() {
			}


			@Override
			public void sendKeys(CharSequence... keysToSend) {
				if (keysToSend != null && keysToSend.length > 0) {
					instrumentation.executeWithPayload(method, path,index, keysToSend[0].toString());
				}
			}
			
			@Override
			public boolean isSelected() {
				return info.isSelected();
			}
			
			@Override
			public boolean isEnabled() {
				return info.isEnabled();
			}
			
			@Override
			public boolean isDisplayed() {
				return info.isDispayed();
			}
			
			@Override
			public String getText() {
				return info.getText();
			}
			
			@Override
			public String getTagName() {
				return null;
			}
			
			@Override
			public Dimension getSize() {
				return new Dimension(info.getW(),info.getH());
			}
			
			@Override
			public Point getLocation() {
				return new Point(info.getX(),info.getY());
			}
			
			@Override
			public String getCssValue(String arg0) {
				return info.getId();
			}
			
			@Override
			public String getAttribute(String arg0) {
				String result = instrumentation.queryValue(method, path, index, arg0);
				logResult(result);
				return result;
			}
			@Override
			public List<WebElement> findElements(By arg0) {
				throw new InternalException(null,"Method not supported",InternalException.INTERNAL_ERROR);
			}
			
			@Override
			public WebElement findElement(By arg0) {
				throw new InternalException(null,"Method not supported",InternalException.INTERNAL_ERROR);
			}
			
			@Override
			public void click() {
				instrumentation.sendCommand(method, path, index);
			}
			
			@Override
			public void clear() {
				this.sendKeys("");				
			}
		};
	}

	@Override
	public void setOrientation(boolean keepApp) {
		instrumentation.setOrientation(keepApp);
	}
	
	@Override
	public String callReflection(String request, int index, String name) {
		String info = instrumentation.callReflection(request,index,name);
		logResult(info);
		return info;
	}

	/**
	 * Passes straight to queryResult and may return null; only a non-null result's message is
	 * logged.
	 */
	@Override
	public Result makeElementVisable(String src, String data, int index) {
		final Result result = instrumentation.queryResult(src,data,index);
		if (result != null) {
			logResult(result.getMessage());
		}
		return result;
	}


	@Override
	public String dump(boolean source) {
		String result = instrumentation.dump(source);
		logResult(result);
		return result;
	}

	/**
	 * sendTest and getProperty differ only in the action name given to performAction, SEND_TEXT
	 * here and GET_PROPERTY below; all other arguments pass through unchanged.
	 */
	@Override
	public OperationResult sendTest(String typeSelector, int timeout, int index,
			int subIndex, int timeout_in_milli, String type_methodsignature) {
		OperationResult result = instrumentation.performAction(typeSelector, timeout, index, subIndex, timeout_in_milli, "SEND_TEXT", type_methodsignature);
		if (result != null) {
			logResult(result.getResult());
		}
		return result;
	}

	/**
	 * The version number is also logged as text through logResult.
	 */
	@Override
	public double getInstrumentationVersion() {
		double result = instrumentation.getInstrumentationVersion();
		logResult(String.valueOf(result));
		return result;
	}
	
	@Override
	public OperationResult getProperty(String typeSelector, int timeout,
			int index, int subIndex, int timeout_in_milli,
			String type_methodsignature) {
		OperationResult result = instrumentation.performAction(typeSelector, timeout, index, subIndex, timeout_in_milli, "GET_PROPERTY", type_methodsignature);
		if (result != null) {
			logResult(result.getResult());
		}
		return result;
	}

	@Override
	public void init() {
		instrumentation.init();
	}
	
	@Override
	public void setSecurityMode(String securityMode) {
		instrumentation.setSecurityMode(securityMode);
	}
}
