/*
 * Contract for a client that talks to instrumentation running with the app. It covers setup and
 * teardown through init and close, UI dumps, actions returning OperationResult, and queries
 * returning Result or strings. It also sends commands, some with a payload, and adjusts
 * orientation and security mode.
 */
package com.torlelin.device.android;

import com.torlelin.device.android.instrumentation.Result;
import com.torlelin.image.OperationResult;

public interface InstrumentationClient {

	public String dump(boolean dumpAll);

	public void init();

	public OperationResult performAction(String cmd, int iX, int iY, int iDx, int iDy, String data, String... parm);

	public void close();

	public Result queryResult(String cmd, String data, int elementIndex);

	public String callReflection(String data, int timeout, String n_timeout);

	public double getInstrumentationVersion();

	public String queryValue(String cmd, String data, int elementIndex, String defaulValue);

	public void sendCommand(String cmd, String data, int value);

	public void executeWithPayload(String cmd, String data, int timeout, String payload);

	public void setOrientation(boolean setLandscape);

	public Result getInfo(String cmd, String data);

	public Result fetchResult(String cmd, String data, int timeout);

	public void setSecurityMode(String mode);
}
