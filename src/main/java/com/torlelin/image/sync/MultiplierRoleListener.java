/*
 * Callback told which device now holds which multiplier role.
 */
package com.torlelin.image.sync;

import com.torlelin.device.AbstractDevice;

public interface MultiplierRoleListener {
	public void onRoleChanged(AbstractDevice device , RollMode roleMode);
}
