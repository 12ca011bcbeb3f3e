/*
 * Detects Windows desktop sync applications in two ways. isInstalled matches display names under
 * the machine-wide uninstall registry key, and findInstalledApps checks for each SyncManagerApp
 * folder under both Program Files directories.
 */
package com.torlelin.device.android;

import com.torlelin.utils.RegistryAccess;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WindowsAppFinder {
	private static final int HKEY_LOCAL_MACHINE = 0x80000002;

	public static boolean isInstalled(String... names) throws IllegalAccessException, InvocationTargetException {
		List<String> subKeys = RegistryAccess.readStringSubKeys(HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\");

		for (String subKey : subKeys) {
			for (String name : names) {
				// Reads DisplayName once per name per subkey. A null value never matches, because
				// name.equals(null) is false.
				if (name.equals(RegistryAccess.readString(HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + subKey, "DisplayName"))) {
					return true;
				}
			}
		}
	    return false;
	}

	public static SyncManagerApp[] findInstalledApps() {
		// LinkedHashSet keeps the order of first discovery and holds an app only once, even when
		// it is found under both folders.
		Set<SyncManagerApp> set = new LinkedHashSet<>();
		
		String programFiles = System.getenv("ProgramFiles");
		String programFiles2 = System.getenv("ProgramFiles(x86)");
		
		ArrayList<String> list = new ArrayList<>();
		// Either variable may be unset, and any missing one is skipped.
		if (programFiles != null) {
			list.add(programFiles);
		}
		if (programFiles2 != null) {
			list.add(programFiles2);
		}
		
		for (String folder : list) {
			for (SyncManagerApp app : SyncManagerApp.values()) {
				File file = new File(folder + "\\" + app.getPath());
				if (file.exists()) {
					set.add(app);
				}
			}
		}
		
		return set.toArray(new SyncManagerApp[0]);
	}
}
