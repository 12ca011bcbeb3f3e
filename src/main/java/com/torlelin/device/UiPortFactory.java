/*
 * Picks a handler factory from the device type. iOS-type emulators get the shared
 * EmulatorUiPortFactory. Other iOS, WP8, BB and Android devices each get a new factory that holds
 * this provider. Any other type gets a UilessPortFactory only in mac grid mode and otherwise fails
 * with InternalException. A null device or type throws UnsupportedOperationException, and
 * registerFactory ignores its arguments.
 */
package com.torlelin.device;

import com.torlelin.config.ProductConfig;
import com.torlelin.image.agent.InternalException;

import imagestudio.uiport.EmulatorUiPortFactory;

import org.apache.log4j.Logger;

public class UiPortFactory implements DeviceFactoryProvider
{
	private Logger _log = Logger.getLogger(UiPortFactory.class);

	@Override
	public void registerFactory(DeviceType type, DeviceHandlerFactory handlerFactory)
	{
	}

	@Override
	public DeviceHandlerFactory getFactory(Device deviceType)
	{
		if (null != deviceType && null != deviceType.getDeviceType()) {
			switch (deviceType.getDeviceType()) {
				case IOS:
				case IOS_APP:
					if (deviceType.isEmulator()) {
						return (EmulatorUiPortFactory.getInstance());
					}
					return (new GenericImageStudioFactory(this));
				case WP8:
					return (new Wp8ImageStudioFactory(this));
				case BB:
					return (new BbImageStudioFactory(this));
				case ANDROID:
					return (new AndroidPortProvider(this));
				default:
					if (ProductConfig.macGridMode == true) {
						return new UilessPortFactory(this);
					} else {
						throw new InternalException(null, "Failed to create UI port - unsupported device: " + deviceType, InternalException.INTERNAL_ERROR);
					}
			}
		} else {
			String msg = "Can't create UI port for null device or device without type!";
			_log.error(msg);
			throw new UnsupportedOperationException(msg);
		}
	}
}
