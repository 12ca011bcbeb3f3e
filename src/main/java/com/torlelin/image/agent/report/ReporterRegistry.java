/*
 * Maps reporter type names to Reporter classes; the built-in types are registered in the static
 * block, and registerReporter can add or replace entries. createReporters splits a comma-separated
 * list, resolves each trimmed name, removes duplicate classes and builds each class through its
 * no-argument constructor. xml and html map to one class, so the list xml,html yields a single
 * instance.
 */
package com.torlelin.image.agent.report;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ReporterRegistry {
	private static Logger log = Logger.getLogger(ReporterRegistry.class);
	private static ReporterRegistry instance;

	/**
	 * The instance is created lazily with no synchronisation.
	 */
	public static ReporterRegistry getInstance() {
		if (ReporterRegistry.instance == null) {
			ReporterRegistry.instance = new ReporterRegistry();
		}
		return ReporterRegistry.instance;
	}

	private ReporterRegistry() {
	}

	private ConcurrentHashMap<String, Class<? extends Reporter>> reporters = new ConcurrentHashMap<>();

	static {
		getInstance().registerReporter("xml", ReportWriter.class);
		getInstance().registerReporter("old_xml", HtmlReport.class);
		getInstance().registerReporter("html", ReportWriter.class);
		getInstance().registerReporter("pdf", PdfReport.class);
		getInstance().registerReporter("dummy", NullReport.class);
		getInstance().registerReporter("properties", PropertiesReporter.class);
	}

	public Map<String, Class<? extends Reporter>> getReporterTypes() {
		return Collections.unmodifiableMap(reporters);
	}

	public void registerReporter(String type, Class<? extends Reporter> reporterClass) {
		reporters.put(type, reporterClass);
	}

	public List<Reporter> createReporters(String reporterNames) {
		List<Reporter> ret = new LinkedList<>();
		// Unknown names are logged and skipped rather than failing the whole list.
		String[] names = reporterNames.split(",");
		// Duplicate classes collapse here, and the result follows HashSet iteration order, not the
		// order of the input list.
		Set<Class<? extends Reporter>> reporterClasses = new HashSet<>();
		for (String name : names) {
			try {
				Class<? extends Reporter> reportClass = reporters.get(name.trim());
				if (reportClass == null) {
					throw new RuntimeException("Failed to find: " + reporterNames + " reporter");
				}
				if (!Reporter.class.isAssignableFrom(reportClass)) {
					throw new RuntimeException("Class " + reportClass.getClass().getName() + " is not a Reporter class");
				}
				reporterClasses.add(reportClass);
			} catch (Exception ex) {
				log.error(ex);
			}

		}
		// Throws only when no name resolves; construction failures are logged, so the returned
		// list can still be empty.
		if (reporterClasses.isEmpty()) {
			throw new RuntimeException("No suitable reporters available for the given string: " + reporterNames);
		}
		for (Class<? extends Reporter> rc : reporterClasses) {
			try {
				ret.add(rc.newInstance());
			} catch (Exception ex) {
				log.error(ex);
			}
		}
		return ret;
	}

}
