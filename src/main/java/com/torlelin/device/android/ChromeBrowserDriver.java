/*
 * Drives Chrome on an Android device through Selenium's ChromeDriver, using a device serial and
 * the path to a chromedriver executable. The constructor opens the session, and close() quits it
 * and clears the field, so later calls on the same instance fail. startService and
 * killDriverProcess are static helpers: one starts a driver service on a free port, the other
 * kills leftover driver processes by image name.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CommandRunner;
import com.torlelin.utils.OperatingSystemUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

public class ChromeBrowserDriver implements BrowserDriver {
    private static Logger _log = Logger.getLogger(ChromeBrowserDriver.class);

    private ChromeDriver driver;

    public ChromeBrowserDriver(String serial, String exePath) {
        try {
        	_log.info("init chrome driver for device " + serial);
        	// The executable path is set in a JVM-wide system property, so it also applies to
        	// every ChromeDriver created later in the process.
        	System.setProperty("webdriver.chrome.driver", exePath);
        	ChromeOptions options = new ChromeOptions();
        	options.setExperimentalOptions("androidPackage", "com.android.chrome");
        	options.setExperimentalOptions("androidDeviceSerial", serial);
        	driver = new ChromeDriver(options);
        } catch (Throwable t) {
        	// If the ChromeDriver constructor threw, driver is still null and close() does
        	// nothing; the original throwable is then rethrown.
        	close();
        	throw t;
        }
    }

    public static ChromeDriverService startService(String exePath) {
    	_log.info("create and start chrome driver service");
    	ChromeDriverService service = null;
    	try{
	    	service = new ChromeDriverService.Builder().usingDriverExecutable(new File(exePath)).usingAnyFreePort()
					.build();
	    	service.start();
    	} catch (Exception e){
    		String error = "Unable to start chrome driver service";
    		_log.error(error, e);
    		// The original exception is only logged and is not attached as the cause.
    		throw new InternalException(null, error, InternalException.OPERATION_FAILURE);
    	}
		return service;
    }

    public static void killDriverProcess() {
		// On macOS this uses killall; on every other system it runs the Windows taskkill command.
		if (OperatingSystemUtil.isOsx()) {
			CommandRunner.execute(null, "killall", "-v", "experi_chromedriver");
		} else {
			CommandRunner.execute(null, "taskkill", "/F", "/im", "experi_chromedriver.exe");
		}
    }

    @Override
    public void close() {
    	if (driver != null) {
    		driver.quit();
    		driver = null;
    	}
    }

    @Override
    public String executeScript(String script, long timeout) {
    	driver.manage().timeouts().setScriptTimeout(timeout, TimeUnit.MILLISECONDS);
    	// The script must assign a variable named result. For example "var result = 1+1;" becomes
    	// "var result = 1+1; return result;" and the method returns "2" as JSON.
    	Object o = driver.executeScript(script + " return result;");
		return new Gson().toJson(o);
	}

    @Override
    public void navigate(String url) {
    	driver.navigate().to(url);
    }

    @Override
	public void get(String url) {
	    driver.get(url);
    }

    @Override
    public String getActiveTabId() {
        return driver.getWindowHandle();
    }

    @Override
    public List<String> getTabIdList() {
        // Copies the driver's handle set into a new list, in the order the set iterates.
        return new ArrayList<>(driver.getWindowHandles());
    }

    @Override
    public boolean switchToTab(String tabHandle) {
        // A failed switch is logged and returned as false instead of being thrown.
        try {
            driver.switchTo().window(tabHandle);
            return true;
        } catch (Exception e) {
            _log.error("Chrome driver failed to switch to tab " + tabHandle);
            return false;
        }
    }
}
