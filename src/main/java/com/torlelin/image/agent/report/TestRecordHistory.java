/*
 * Keeps a newest-first list of test runs, capped at maxRecords, and persists it in
 * reports.properties in its directory as test.<index>.<field> keys. The constructor moves a
 * history file left in the storage directory into the base directory and then always reloads from
 * its own directory. addRecord prepends and trims the list, saveRecords rewrites the whole file,
 * and loadRecords rebuilds records from the keys.
 */
package com.torlelin.image.agent.report;

import com.torlelin.imagestudio.model.StudioConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class TestRecordHistory implements Iterable<TestRecord> {

	private static final Logger log = Logger.getLogger(TestRecordHistory.class);
	private static final String sizeLimitText = StudioConfiguration.getInstance2().getProperty("reports.q.size");
	/**
	 * Read from reports.q.size; a missing or non-numeric value gives 500.
	 */
	private static final int maxRecords = NumberUtils.toInt(sizeLimitText, 500);

	/**
	 * Index 0 is the newest record.
	 */
	private List<TestRecord> delegate = Collections.synchronizedList(new ArrayList<TestRecord>());

	private File directory;

	public TestRecordHistory(File directory) {
		this.directory = directory;
		// Move a history file left in the storage directory into the default report directory.
		try {
			// Migration runs only for the base directory, and only when it has no
			// reports.properties of its own.
			if (directory.equals(ReportSession.getBaseDirectory())) {
				File oldPropertyFile = new File(StudioConfiguration.getStorageDirectory(), "reports.properties");
				// Get the data from reports.properties file and insert it in the new reports
				// directory.
				if (oldPropertyFile.exists() && !new File(directory, "reports.properties").exists()) {
					// The directory is pointed at the old location just long enough for
					// loadRecords to read it; saveRecords then writes to the new one.
					this.directory = oldPropertyFile.getParentFile();
					loadRecords();
					// set the correct value to directory variable
					this.directory = directory;
					saveRecords();

					// check if we need to delete the old file
					if (!directory.equals(oldPropertyFile.getParent())) {
						oldPropertyFile.delete();
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to load information from report properties file", e);
		} finally {
			// Always reloads from the directory's own file; clearing first drops records that
			// migration loaded, so none appear twice.
			this.directory = directory;
			delegate.clear();
			loadRecords();
		}
	}

	/**
	 * Creates an empty file when missing, so the caller always gets a file.
	 */
	public File getPropertiesFile() {
		File propertiesFile = new File(directory, "reports.properties");

		if (!propertiesFile.exists()) {
			try {
				propertiesFile.getParentFile().mkdirs();
				propertiesFile.createNewFile();
			} catch (IOException e) {
				log.error(e);
			}
		}

		return propertiesFile;
	}

	public File getDirectory() {
		return directory;
	}

	public boolean addRecord(TestRecord record) {
		return insertRecord(record, true);
	}

	private boolean insertRecord(TestRecord record, boolean shouldLogEvent) {
		delegate.add(0, record);
		if (shouldLogEvent) {
			log.debug("Test added: " + record.name + " , " + record.location);
		}
		// Trims the oldest entry, e.g. with a limit of 500, a 501st record removes index 500.
		if (delegate.size() > maxRecords) {
			delegate.remove(maxRecords);
		}
		return true;
	}

	void saveRecords() {
		synchronized (TestRecordHistory.class) {
			Properties props = new Properties();
			for (TestRecord record : delegate) {
				// Keys use list position, so test.0 is the newest record.
				int index = delegate.indexOf(record);
				if (record.name == null || record.location == null) {
					continue;
				}
				props.setProperty("test." + index, record.name);
				props.setProperty("test." + index + ".location", record.location);
				// Start text is stored only without a startDate; otherwise loading rebuilds it
				// from startDate.
				if (record.startDate == 0) {
					props.setProperty("test." + index + ".start", record.startTimeText == null ? "" : record.startTimeText);
				}
				props.setProperty("test." + index + ".startDate", String.valueOf(record.startDate));
				props.setProperty("test." + index + ".time", record.time == null ? "" : record.time);
				props.setProperty("test." + index + ".status", String.valueOf(record.status));
				if (record.failedStep!=null) {
					props.setProperty("test." + index + ".failedStepName", String.valueOf(record.failedStep));
				}
				if (record.errorMessage!=null) {
					props.setProperty("test." + index + ".failedStepErrorMessage", String.valueOf(record.errorMessage));
				}
			}

			try {
				FileWriter writer = new FileWriter(getPropertiesFile());
				props.store(writer, null);
				writer.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	private void loadRecords() {
		synchronized (TestRecordHistory.class) {
			Properties props = new Properties();
			File propertiesFile = getPropertiesFile();
			if (!propertiesFile.isFile()) {
				return;
			}
			try {
				FileReader reader = new FileReader(propertiesFile);
				props.load(reader);
				reader.close();
			} catch (IOException e) {
				log.error(e);
			}
			Map<Integer, TestRecord> testRecords = new HashMap<Integer, TestRecord>();
			for (Map.Entry<Object, Object> entry : props.entrySet()) {
				TestRecord record;
				// A key such as test.3.location splits into test, 3 and location; the last part
				// picks the field, and a two-part key like test.3 falls through to the name.
				String[] split = entry.getKey().toString().split("\\.");
				if (split.length < 2) {
					continue;
				}
				int num = -1;
				try {
					num = Integer.parseInt(split[1]);
				} catch (NumberFormatException e) {
					log.error("Can't get test number from " + entry.getKey(), e);
					continue;
				}
				String value = entry.getValue().toString();
				if ("location".equals(split[split.length - 1])) {
					if (testRecords.containsKey(num)) {
						record = testRecords.get(num);
					} else {
						record = new TestRecord();
					}
					record.location = value;
				} else if ("status".equals(split[split.length - 1])) {
					if (testRecords.containsKey(num)) {
						record = testRecords.get(num);
					} else {
						record = new TestRecord();
					}
					try {
						record.status = Boolean.parseBoolean(value);
					} catch (Exception e) {
						log.error(e);
					}
				} else if ("start".equals(split[split.length - 1])) {
					if (testRecords.containsKey(num)) {
						record = testRecords.get(num);
					} else {
						record = new TestRecord();
					}
					// Properties come back in no fixed order, so a startDate read later still
					// overwrites this text.
					if (record.startDate == 0) {
						record.startTimeText = value;
					}
				} else if ("startDate".equals(split[split.length - 1])) {
					if (testRecords.containsKey(num)) {
						record = testRecords.get(num);
					} else {
						record = new TestRecord();
					}
					try {
						record.startDate = Long.parseLong(value);
						record.startTimeText = ReportWriter.runDateFormat.format(new Date(record.startDate));
					} catch (NumberFormatException e) {
						log.error("could not get the test startDate", e);
					}
				} else if ("time".equals(split[split.length - 1])) {
					if (testRecords.containsKey(num)) {
						record = testRecords.get(num);
					} else {
						record = new TestRecord();
					}
					record.time = value;
				}else if ("failedStepName".equals(split[split.length - 1])) {
					if (testRecords.containsKey(num)) {
						record = testRecords.get(num);
					} else {
						record = new TestRecord();
					}
					record.failedStep = value;
				}else if ("failedStepErrorMessage".equals(split[split.length - 1])) {
					if (testRecords.containsKey(num)) {
						record = testRecords.get(num);
					} else {
						record = new TestRecord();
					}
					record.errorMessage = value;
				} else {
					if (testRecords.containsKey(num)) {
						record = testRecords.get(num);
					} else {
						record = new TestRecord();
					}
					record.name = value;
				}
				testRecords.put(num, record);
			}

			int size = testRecords.size();
			// Inserting at the front from the highest index down leaves index 0 first, keeping
			// newest-first order; only indices from 0 up to the count of loaded records are read.
			for (int i = size; i >= 0; --i) {
				if (testRecords.containsKey(i)) {
					if (testRecords.get(i).isValid()) {
						insertRecord(testRecords.get(i), false);
					}
				}
			}
		}
	}

	/**
	 * Returns the live synchronised list, not a copy; iterating it, as with iterator(), requires
	 * holding the list's own lock.
	 */
	public List<TestRecord> getRecords() {
		return delegate;
	}

	@Override
	public Iterator<TestRecord> iterator() {
		return delegate.iterator();
	}

}
