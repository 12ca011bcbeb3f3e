/*
 * Receives version maps and change notices from the application manager, which calls
 * updateVersions before notifyApplicationChanged.
 */
package com.torlelin.imagestudio.app;

import java.util.List;
import java.util.Map;

public interface ApplicationTableController {

    void notifyApplicationChanged();

    void updateVersions(Map<String, List<AppItem>> versions);

	void onApplicationAdded(AppItem importedApplication);
}
