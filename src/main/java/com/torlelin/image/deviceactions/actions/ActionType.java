package com.torlelin.image.deviceactions.actions;

/**
 * The kinds of device actions that are recorded, aggregated and analyzed.
 */
public enum ActionType {
	Unknown,
	MouseDown,
	MouseUp,
	MouseMove,
	MouseDrag,
	MouseClick,
	MouseMultiClick,
	MouseRightClick,
	LongMouseClick,
	MouseSwipe,
	LongMouseSwipe,
	RightSwipe,
	ScrollUp,
	ScrollDown,
	PinchIn,
	PinchOut,
	ButtonDown,
	ButtonUp,
	ButtonClick,
	ButtonMultiClick,
	LongButtonClick,
	ActionKey,
	KeyType,
	SendText,
	MaskUp,
	DoubleHome,
	RecentApps,
	Shake,
	PlayAudio,
	SimulateCapture,
	RebootDevice,
	LaunchURL,
	InstallApplication,
	UninstallApplication,
	ClearApplicationData
}
