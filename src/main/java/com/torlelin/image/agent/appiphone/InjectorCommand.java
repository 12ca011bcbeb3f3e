package com.torlelin.image.agent.appiphone;

/**
 * Commands of the framed byte protocol that IosInjector writes to the instrumentation socket on
 * the device; the first header byte carries getValue().
 */
public enum InjectorCommand {
	TouchBegin(1),
	TouchEnd(2),
	TouchMove(3),
	KeySend(4),
	HomeDown(5),
	HomeUp(6),
	LockDown(7),
	LockUp(8),
	Disconnect(9),
	LongClick(10),
	OpenApplication(11),
	GetVersion(12),
	GetOrientation(13),
	GetDump(14),
	SetCaptureMode(15),
	SetQuality(16),
	SetFrameRate(17),
	RequestScreenUpdate(18),
	RequestDeltaUpdate(19),
	RequestMonitorData(20),
	RequestMonitorApplicationState(21),
	ForceTouchBegin(22),
	ForceTouchMove(23);

	private final int value;

	InjectorCommand(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
