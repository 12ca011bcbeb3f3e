/*
 * Mutable holder for the settings of one recording session: the dynamic and instrumented flags,
 * the target URL and application, the continuing and outside-app flags, and the device. Each field
 * has a plain getter and setter, and toString prints them one per line.
 */
package com.torlelin.recorder;

public class RecordingState {
	/**
	 * Dynamic starts true; every other flag starts false and every reference starts null.
	 */
	private boolean dynamic = true;
	private boolean instrumented = false;
	private String url = null;
	private String application = null;
	private boolean continuing = false;
	private boolean outsideApp = false;
	/**
	 * Typed as Object, so callers must cast it to whatever device type they stored.
	 */
	private Object device = null;

public boolean isDynamic(){
	return dynamic;
}
public void setDynamic(boolean dynamic){
	this.dynamic = dynamic;
}
public boolean isInstrumented() {
	return instrumented;
}
public void setInstrumented(boolean instrumented) {
	this.instrumented = instrumented;
}
public String getUrl(){
	return url;
}
public void setUrl(String s){
	url = s;
}
public String getApplication(){
	return application;
}
public void setApplication(String s){
	application = s;
}
public boolean isContinue(){
	return continuing;
}
public void setContinuing(boolean c){
	continuing = c;
}
public Object getDevice() {
	return device;
}
public void setDevice(Object device) {
	this.device = device;
}

@Override
public String toString() {
	// Builds one "label: value" line per setting; null references print as "null".
	StringBuffer sb = new StringBuffer();
	sb.append("Dyanamic: ");
	sb.append(isDynamic());sb.append('\n');
	sb.append("Device: ");
	sb.append(getDevice());sb.append('\n');
	sb.append("Application: ");
	sb.append(getApplication());sb.append('\n');
	sb.append("URL: ");
	sb.append(getUrl());sb.append('\n');
	sb.append("Is Continue: ");
	sb.append(isContinue());sb.append('\n');
	sb.append("Instrumented: ");
	sb.append(isInstrumented());sb.append('\n');
	sb.append("Outsid app: ");
	sb.append(isOutsideApp());sb.append('\n');
	return sb.toString();
}
public boolean isOutsideApp() {
	return outsideApp;
}
public void setOutsideApp(boolean outsideApp) {
	this.outsideApp = outsideApp;
}

}
