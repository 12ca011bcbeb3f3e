/*
 * Additional capability key strings beyond the standard Appium names, package-private and used by
 * AppiumCapability entries, DeviceIdentity and DeviceQueryBuilder.
 */
package com.torlelin.image.agent.appium;

interface ExtraCapabilityNames {
        /**
         * The only key that DeviceQueryBuilder.formatQueryTerm writes without quotes.
         */
        String PLATFORM_VERSION_NUMBER = "platformVersionNumber";
        String DEVICE_MANUFACTURE = "deviceManufacture";
        String DEVICE_MODEL = "deviceModel";
        String DEVICE_LOCATION = "deviceLocation";
        String DEVICE_QUERY = "deviceQuery";
        String DEVICE_CATEGORY = "deviceCategory";
        String DEVICE_WITH_AUDIO = "deviceWithAudio";
        String INSTRUMENT_APP = "instrumentApp";
        String REPORT_FORMAT = "reportFormat";
        String REPORT_DIRECTORY = "reportDirectory";
        String TEST_NAME = "testName";
        String PROJECT_BASE_DIRECTORY = "projectBaseDirectory";
        String USERNAME = "username";
        String PASSWORD = "password";
        String PROJECT_NAME = "projectName";
        String RESERVATION_DURATION = "reservationDuration";
        String WAIT_FOR_DEVICE_TIMEOUT = "waitForDeviceTimeout";
        String USE_REMOTE_GRID = "useRemoteGrid";
        String CONSOLE_LOG = "consoleLog";

        /**
         * DeviceQueryBuilder strips an "adb:" or "ios_app:" prefix from this value before putting
         * it in the query.
         */
        String ST_DEVICE_NAME = "stDeviceName";
        String NV_PROFILE = "nvProfile";
        String DONT_GO_HOME_ON_QUIT = "dontGoHomeOnQuit";
        String DONT_STOP_APP_ON_RESET = "dontStopAppOnReset";
}
