/*
 * Holds one step of a touch chain as an action name plus string options, and dispatches it to the
 * performer for that name chosen by device type. Option readers parse numbers as doubles and
 * truncate to int, so a value such as 12.7 reads as 12. Action names not matched by any check are
 * ignored by perform, and a wait with missing, zero or negative ms does nothing.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;

import java.util.Map;
import java.util.Optional;

class TouchAction  {
	/**
	 * Keys read here include element, x, y, ms and duration.
	 */
	public Map<String, String> options;
	public String action;

	public String getElementId() {
		Optional<String> opt = getOption("element");
		// An action without element yields the empty string, not null.
		return opt.isPresent() ? opt.get() : "";
	}

	public boolean isLongPress() {
		return "longPress".equals(action);
	}

	public boolean isRelease() {
		return "release".equals(action);
	}

	public boolean isMoveTo() {
		return "moveTo".equals(action);
	}

	public boolean isTap() {
		return "tap".equals(action);
	}

	public boolean isWait() {
		return "wait".equals(action);
	}

	public boolean isElement() {
		return getOption("element").isPresent();
	}

    public boolean isPress() {
        return "press".equals(action);
    }

    public void performDefault(DeviceType deviceType, ControllerInterface controller, CommandFactory commandFactory){
        // Index 0 addresses the first finger on iOS; Android performers ignore it.
        perform(deviceType, controller, commandFactory, 0);
    }

    public void perform(DeviceType deviceType, ControllerInterface controller, CommandFactory commandFactory, int index){
        // Android gets the single-touch performers; any other device type gets the multi-touch
        // ones.
        TouchStrategy strategy = TouchStrategy.fromDeviceType(deviceType);

        if (isLongPress()){
            strategy.longPress.perform(controller, this, commandFactory, index);
        } else if (isMoveTo()){
            strategy.moveTo.perform(controller, this, commandFactory, index);
        } else if (isRelease()){
            strategy.release.accept(controller, index);
        } else if (isWait()){
            get("ms").filter(duration -> duration > 0)
                    .ifPresent(duration -> strategy.wait.accept(controller, duration.intValue(), index));
        } else if (isPress()){
            strategy.press.perform(controller, this, commandFactory, index);
        } else if (isTap()){
            strategy.tap.perform(controller, this, commandFactory, index);
        }
    }

    public Optional<String> getOption(String name) {
        return Optional.ofNullable(options.get(name));
    }

    public Optional<TouchPoint> getPoint(){
		Optional<Integer> x = getIntOption("x");
		Optional<Integer> y = getIntOption("y");
		if (x.isPresent() && y.isPresent()){
			return Optional.of(new TouchPoint(x.get(), y.get()));
		} else {
			return Optional.empty();
		}
	}

	public int getInt(String name) {
		// Throws NullPointerException when the option is missing, unlike getIntOption; for example
		// "3.9" gives 3.
		return Double.valueOf(Double.parseDouble(options.get(name))).intValue();
	}

	public Optional<Double> get(String name) {
        return Optional.ofNullable(options.get(name)).map(Double::parseDouble);
	}

	public int getDuration(int def) {
		Optional<Integer> value = getIntOption("duration");
		return value.isPresent() ? value.get() : def;
	}

	public Optional<Integer> getIntOption(String name) {
		if (!options.containsKey(name)) {
			return Optional.empty();
		} else {
			// Truncation goes toward zero, so "-2.5" gives -2.
			return Optional.of(Double.valueOf(Double.parseDouble(options.get(name).toString())).intValue());
		}
	}
}
